/*
 * Lists the download folder once in onCreate, sorts it newest first and shows it in a grid whose
 * adapter reads this activity's files list directly. A tap passes the tapped file's URI to any app
 * that views images.
 */
package com.solvelin.wpcasa.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The user's downloaded wallpapers: the image files the preview's download writes into
 * <external storage>/<storage folder>/download/, newest first; a tap opens one in an image viewer.
 */
public class MyDownloadActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * Shared with DownloadAdapter: grid positions index into this list both there and in
	 * onItemClick, so the two must see the same order.
	 */
	ArrayList<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mydownload);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.menu_my_downloads);

		File dir = new File(Environment.getExternalStorageDirectory() + "/"
				+ WpcasaApp.getInstance(this).storageFolderName + "/download/");
		// listFiles gives null when the folder does not exist or cannot be read; the list then
		// stays empty and the empty view shows instead. Every entry in the folder is taken, with
		// no filtering by type.
		File[] list = dir.listFiles();
		if (list != null) {
			files.addAll(Arrays.asList(list));
			Collections.sort(files, new LastModifiedComparator());
		}

		GridView grid = (GridView) findViewById(R.id.download_gridview);
		grid.setAdapter(new DownloadAdapter(this));
		grid.setOnItemClickListener(this);
		grid.setEmptyView(findViewById(R.id.download_empty));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(files.get(position)), "image/*");
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
