/*
 * A dialog fragment that shows the stored account_name with logout and close buttons. onCreate
 * gets the shared LoginManager, the solvelin_cfg preferences and one editor. On logout, onClick
 * calls the server logout when AppConfig has a URL, blanks the credentials, resets login_state and
 * is_login, commits, shows a toast and dismisses.
 */
package com.solvelin.lib.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.resources.ColorRes;
import com.solvelin.resources.IdRes;
import com.solvelin.res.LayoutRes;
import com.solvelin.res.StringRes;

@SuppressLint("InlinedApi")
public class MemberInfoDialog extends DialogFragment implements View.OnClickListener
{
	private TextView nameText;
	private Button logoutButton;
	private Button closeButton;

	private SharedPreferences prefs;
	/**
	 * Created once in onCreate; logout puts all five values on it and writes them with a single
	 * commit.
	 */
	private SharedPreferences.Editor editor;

	private LinearLayout root;
	private LoginManager manager;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == IdRes.MemberLogoutBtn)
		{
			String logoutUrl = ((AppConfig) getActivity().getApplication()).logoutUrl;

			if (logoutUrl != null)
			{
				manager.logout(logoutUrl);
			}

			editor.putString("account_name", "");
			editor.putString("account_id", "");
			editor.putString("password", "");
			editor.putInt("login_state", 0);
			editor.putBoolean("is_login", false);

			editor.commit();

			Toast.makeText(getActivity(), StringRes.toast_logout, Toast.LENGTH_SHORT).show();
			dismiss();
		}
		else if (id == IdRes.MemberInfoCloseBtn)
		{
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		manager = LoginManager.getInstance(getActivity().getApplicationContext());
		prefs = getActivity().getSharedPreferences("solvelin_cfg", Context.MODE_PRIVATE);

		editor = prefs.edit();

		// The same API split as LoginDialog, except that below 11 it uses Theme_Panel with no
		// title.
		if (Build.VERSION.SDK_INT < 11)
		{
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Panel);
		}
		else if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 14)
		{
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);
		}
		else if (Build.VERSION.SDK_INT >= 14)
		{
			setStyle(DialogFragment.STYLE_NO_TITLE,
					android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with a null parent, so no container applies the layout's root layout
		// parameters.
		View root = inflater.inflate(LayoutRes.dlg_fragment_logininfo_layout, null, false);
		this.root = (LinearLayout) root.findViewById(IdRes.MemberInfoLayout);

		if (Build.VERSION.SDK_INT < 11)
		{
			this.root.setBackgroundColor(getResources().getColor(ColorRes.black));
		}

		nameText = (TextView) root.findViewById(IdRes.MemberNameTextView);
		String accountName = prefs.getString("account_name", "");
		// dlg_text_membername is used as a format string with the name as its argument; an empty
		// name is shown when none is stored.
		nameText.setText(String.format(getActivity().getString(StringRes.dlg_text_membername), accountName));

		logoutButton = (Button) root.findViewById(IdRes.MemberLogoutBtn);
		closeButton = (Button) root.findViewById(IdRes.MemberInfoCloseBtn);

		logoutButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		return root;
	}
}
