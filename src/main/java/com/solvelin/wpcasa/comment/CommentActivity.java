/*
 * Picks a title and a feed URL for the list type named in the intent, then hands both to a
 * ProfileGridFragment that pages through the feed and opens items in BookmarkPreviewActivity.
 */
package com.solvelin.wpcasa.comment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.solvelin.lib.login.LoginActivity;
import com.solvelin.wpcasa.AppSettings;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.WpcasaApp;
import com.solvelin.wpcasa.bookmark.BookmarkPreviewActivity;
import com.solvelin.wpcasa.profile.ProfileGridFragment;

/**
 * The comment and community lists, chosen by "selected_grid_cat" with WallpaperDataManager's list
 * types: 3 my comments, 4 latest comments, 5 community uploads, 6 users' bookmarks, 8 community
 * crops. Each is a paged ProfileGridFragment on that type's feed.
 */
public class CommentActivity extends LoginActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		WpcasaApp app = WpcasaApp.getInstance(this);
		// Category exclusions apply only under root category "0"; any other root sends an empty
		// exclude_cat_ids value.
		String excludes = app.rootCatId.equals("0") ? AppSettings.getSearchExcludes(
				PreferenceManager.getDefaultSharedPreferences(this)) : "";
		// A missing extra, and any type other than 4, 5, 6 or 8 (7 included), falls to the final
		// branch and shows the user's own comments.
		int type = getIntent().getIntExtra("selected_grid_cat", 3);
		int title;
		String url;
		// "%1s" stays in the URL as the page slot that the grid fills for each page.
		if (type == 4) {
			title = R.string.title_latest_comment;
			// String.format does not rescan its arguments, so with rootCatId "12" and no excludes
			// this gives "...page=%1s&Rootcatid=12&exclude_cat_ids=".
			url = String.format("http://cdn.gallery.example/community/get_comment?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
					"%1s", app.rootCatId, excludes);
		} else if (type == 5) {
			title = R.string.title_community_upload;
			url = String.format("http://cdn.gallery.example/community/get_item?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
					"%1s", app.rootCatId, excludes);
		} else if (type == 6) {
			title = R.string.cat_by_users_bookmarks;
			url = String.format("http://cdn.gallery.example/community/get_bookmark?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
					"%1s", app.rootCatId, excludes);
		} else if (type == 8) {
			title = R.string.title_community_crop;
			url = String.format("http://api.gallery.example/community/get_crop?page=%s&Rootcatid=%s&exclude_cat_ids=%s",
					"%1s", app.rootCatId, excludes);
		} else {
			title = R.string.title_my_comment;
			// This feed takes no exclusions, and the page slot is written straight into the
			// literal.
			url = "http://api.gallery.example/user/get_comment?page=%1s&Rootcatid=" + app.rootCatId;
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(title);

		// After a recreation the fragment manager restores the grid under "comment_grid", so
		// adding it again would put a second grid in the container.
		if (savedInstanceState == null) {
			ProfileGridFragment fragment = new ProfileGridFragment();
			Bundle args = new Bundle();
			args.putString("tab_title", getString(title));
			args.putString("api_url", url);
			args.putString("preview_class", BookmarkPreviewActivity.class.getName());
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.empty, fragment, "comment_grid").commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow just closes this screen and returns to whatever started it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
