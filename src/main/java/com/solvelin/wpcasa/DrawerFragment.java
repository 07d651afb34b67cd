/*
 * Builds the navigation drawer menu: a first row for register/login or the user's profile, an
 * optional bookmarks row and a downloads row, shown through CatAdapter. The host activity must
 * implement DrawerItemListener. onAttach stores it as context, onCreate builds the rows from app
 * settings and onCreateView binds them; clicks then pass the row id to the host. showRegisterItem
 * and setUserName rewrite row 0 and need onCreate and onCreateView to have run.
 */
package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvelin.image.MemoryUtils;
import com.solvelin.wpcasa.lib.CatMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DrawerFragment extends Fragment implements AdapterView.OnItemClickListener {
	protected String packageName = "com.solvelin.wpcasa";
	protected String cacheFolder = "WpcasaCache/cat_rss";
	protected String defaultCatId;
	protected boolean showBookmarks;
	protected boolean showDownloads;
	
	private ListView drawerList;	
	private CatAdapter menuAdapter;
	private Context context;
	private File cacheDir;
	private String localeName = Locale.US.toString();
	private List menuItems;
	private DrawerItemListener itemListener;
	
    public void showRegisterItem() {
    	((CatMessage)menuItems.get(0)).setTitle(getString(R.string.menu_reg_login));
    	menuAdapter.notifyDataSetChanged();
	}

	/**
	 * A null or empty name shows the generic profile title instead.
	 */
	public void setUserName(String fullName) {
		CatMessage userCat = ((CatMessage)menuItems.get(0));
		if(fullName != null && !fullName.equals("") ) {
			userCat.setTitle(fullName);
		}
		else{
			userCat.setTitle(getString(R.string.menu_profile));
		}
		menuAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		// Keeps the activity as context; onCreate runs after this and depends on it.
		super.onAttach(activity);
		
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		defaultCatId = WpcasaApp.getInstance(context).rootCatId;
		showBookmarks = WpcasaApp.getInstance(context).bookmarksEnabled;
		showDownloads = WpcasaApp.getInstance(context).avatarEnabled;
		cacheDir = new File(MemoryUtils.getCacheDir(context), cacheFolder);
		localeName = "" + getResources().getConfiguration().locale;	
		// The cast fails unless the host activity implements DrawerItemListener.
		itemListener = (DrawerItemListener)context;
		
		getResources();
        
        // The login row is always at index 0 and the downloads row is always added; the bookmarks
        // row appears only when avatarEnabled, held in showDownloads, is on.
        menuItems = new ArrayList();
        
        CatMessage item = new CatMessage();
		item.setMessageId("register_login");
		item.setTitle(getString(R.string.menu_reg_login));
		item.setIconResId(R.drawable.ic_menu_login);
		menuItems.add(item);
        
        if(showDownloads) {
        	item = new CatMessage();
    		item.setMessageId("mybookmarks");
    		item.setTitle(getString(R.string.cat_by_bookmark));
    		item.setStarred(true);
    		item.setIconResId(R.drawable.ic_bookmark);
    		menuItems.add(item);
        }
        
        item = new CatMessage();
		item.setMessageId("mydownloads");
		item.setTitle(getString(R.string.menu_my_downloads));
		item.setIconResId(R.drawable.btn_action_download);
		menuItems.add(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_drawer_layout, null);

        
        drawerList = (ListView)rootView.findViewById(R.id.left_drawer);
        menuAdapter = new CatAdapter(
        		context, 
                R.layout.drawer_list_item, 
                menuItems);
        drawerList.setAdapter(menuAdapter);
        drawerList.setOnItemClickListener(this);
        menuAdapter.notifyDataSetChanged();
        
        
		return rootView;
	}
	
	@Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
		// position indexes menuItems directly, because the adapter shows that same list.
		String messageId = ((CatMessage)menuItems.get(position)).getMessageId();
    	if(itemListener != null) {
    		itemListener.onMenuItemSelected(messageId);
        }
    }
	
}
