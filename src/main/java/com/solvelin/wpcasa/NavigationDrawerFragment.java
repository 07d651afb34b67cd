/*
 * Shows the navigation drawer menu and reports the key of a tapped row to the host activity when
 * the activity implements DrawerItemListener. onCreate builds the items list, with a bookmarks row
 * only when app rating is enabled and a logout row only when logged in. onLogin and onLogout
 * rename the first row and add or remove the trailing logout row. The login state and username
 * survive recreation through the saved bundle.
 */
package com.solvelin.wpcasa;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	private ListView listView;
	
	private DrawerAdapter adapter;
	List<DrawerItem> items;
	private DrawerItemListener listener;
	private Context context;
	private boolean loggedIn = false;
	private String username = "";
	
	public static NavigationDrawerFragment newInstance() {
		return new NavigationDrawerFragment();
	}

	public void onLogin(String user) {
		// An empty or null user name leaves the menu unchanged.
		if(!TextUtils.isEmpty(user)) {
			username =  user;
			loggedIn = true;
			// Index 0 is the register/login row built first in onCreate; its title becomes the
			// user name.
			DrawerItem item = items.get(0);
			item.setTitle(user);
			int lastPos = adapter.getCount() - 1;
			// The logout row is appended only when the last row is not already logout, so repeated
			// logins add it once.
			if(lastPos > 0) {
				item = items.get(lastPos);
				String key = item.getKey();
				if(!key.equals("logout")) {
					item = new DrawerItem("logout", R.drawable.ic_menu_logout, getString(R.string.dlg_text_logout));
					items.add(item);
				}
			}
			// notifyDataSetInvalidated makes the list rebuild its rows from items.
			adapter.notifyDataSetInvalidated();
		}
	}

	public void onLogout() {
		username = "";
		loggedIn = false;
		DrawerItem item = items.get(0);
		item.setTitle(getString(R.string.menu_reg_login));

		// This expects items to be non-empty, and only a trailing logout row is removed.
		final int lastPos = items.size() - 1;
		item = items.get(lastPos);
		String key = item.getKey();
		if(key.equals("logout"))
			items.remove(item);
		adapter.notifyDataSetInvalidated();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drawer_layout, null);

		listView = (ListView) view.findViewById(R.id.left_drawer);
		// context is set in onAttach, which runs before onCreateView.
		adapter = new DrawerAdapter(this, context, R.layout.drawer_list_item);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		adapter.notifyDataSetChanged();
		
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		// A host that does not implement DrawerItemListener leaves listener null, and taps are
		// then ignored.
		if(activity instanceof DrawerItemListener)
			listener = (DrawerItemListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WpcasaApp app = WpcasaApp.getInstance(getActivity());
		
		if(savedInstanceState != null) {
			loggedIn = savedInstanceState.getBoolean("is_show_member_menu");
			// username is saved only while logged in, so it is read back only then.
			if(loggedIn)
				username = savedInstanceState.getString("username");
		}
		
		items = new ArrayList<DrawerItem>();
		// Row order fixes positions, and index 0 is the login row that onLogin and onLogout
		// retitle.
		String title= (loggedIn) ? username : getString(R.string.menu_reg_login);
		items.add(new DrawerItem("register_login", R.drawable.ic_menu_login, title));
		items.add(new DrawerItem("myuploads", R.drawable.ic_action_upload, getString(R.string.cat_by_upload)));
		if(app.appRatingEnabled)
			items.add(new DrawerItem("mybookmarks", R.drawable.ic_bookmark, getString(R.string.cat_by_bookmark)));
		items.add(new DrawerItem("mydownloads", R.drawable.btn_action_download, getString(R.string.menu_my_downloads)));
		items.add(new DrawerItem("mycomment", R.drawable.ic_action_chat, getString(R.string.title_my_comment)));
		if(loggedIn)
			items.add(new DrawerItem("logout", R.drawable.ic_menu_logout, getString(R.string.dlg_text_logout)));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DrawerItem item = items.get(position);
		if(listener != null)
			listener.onMenuItemSelected(item.getKey());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_show_member_menu", loggedIn);
		if(loggedIn)
			outState.putString("username", username);
	}
}
