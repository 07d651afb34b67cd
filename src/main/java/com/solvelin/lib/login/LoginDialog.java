/*
 * A dialog fragment with username and password fields plus web, Facebook and Google+ sign-in
 * buttons. onCreateView wires each button to onClick, which checks input and network. It then
 * starts a type 2 login through LoginManager or hands the login off to the hosting LoginActivity.
 * setArguments picks up account_name so that onActivityCreated can prefill the username.
 * notifyOnDismiss decides whether closing the dialog reports onDismissed to the listener, and it
 * is cleared before a login is handed off.
 */
package com.solvelin.lib.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.lib.widget.LoginButton;
import com.solvelin.resources.ColorRes;
import com.solvelin.resources.IdRes;
import com.solvelin.res.LayoutRes;
import com.solvelin.res.StringRes;

public class LoginDialog extends DialogFragment implements View.OnClickListener
{
	private Activity activity;
	/**
	 * Both are set in onAttach, which the fragment lifecycle runs before onCreate reads context
	 * for the preferences.
	 */
	private Context context;

	private EditText usernameField;
	private EditText passwordField;
	private Button loginButton;

	private Button socialButton;

	private SignInButton googleButton;
	private LoginButton facebookButton;

	private LinearLayout root;

	/**
	 * While true, closing the dialog is reported through onDismissed; the login paths in onClick
	 * set it to false first.
	 */
	private boolean notifyOnDismiss = true;
	private DismissListener listener;

	public void setListener(DismissListener listener)
	{
		this.listener = listener;
	}

	private String accountName;

	private SharedPreferences prefs;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// A null name focuses the username field, an empty name changes nothing, and a non-empty
		// name is filled in with focus moved to the password.
		if (accountName != null)
		{
			if (!accountName.equals(""))
			{
				// Username is available. Set username edit to this text.
				usernameField.setText(accountName);
				passwordField.requestFocus();
			}
		}
		else
		{
			usernameField.requestFocus();
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;
		context = activity;
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == IdRes.LoginBtn)
		{
			// Login button clicked. Invoke login request.
			final String username = usernameField.getText().toString().trim();
			final String password = passwordField.getText().toString().trim();

			// Both fields are trimmed first. The checks run in order (empty username, empty
			// password, no network), and each shows one toast and keeps the dialog open.
			if (username.length() == 0)
			{
				Toast.makeText(context, StringRes.toast_enter_username, Toast.LENGTH_SHORT).show();
			}
			else if (password.length() == 0)
			{
				Toast.makeText(context, StringRes.toast_enter_password, Toast.LENGTH_SHORT).show();
			}
			else if (NetworkUtils.isNetworkAvailable(context) == false)
			{
				Toast.makeText(context, StringRes.toast_no_network, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Only when all input data is prepared, dismiss dialog.
				notifyOnDismiss = false;
				// The flag is cleared before dismiss so that onDismiss does not report a plain
				// close for a login that is starting.
				dismiss();

				LoginManager manager = LoginManager.getInstance(getActivity().getApplicationContext());
				manager.notifyLoginStarted();

				// The value from manager.md5 is sent, not the typed password. When loginUrl is
				// missing nothing is sent, although the dialog is already closed.
				String md5pwd = manager.md5(password);
				String loginUrl = ((AppConfig) getActivity().getApplication()).loginUrl;

				if (loginUrl != null)
				{
					manager.login(2, loginUrl, username, md5pwd);
				}
			}
		}
		else if (id == IdRes.SocialLoginBtn)
		{
			// Cleared even when offline, so closing the dialog after the no-network toast is not
			// reported to the listener.
			notifyOnDismiss = false;
			if (NetworkUtils.isNetworkAvailable(context) == false)
			{
				Toast.makeText(context, StringRes.toast_no_network, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Only a LoginActivity host can open the web login; on any other host the tap only
				// clears the flag.
				if (activity instanceof LoginActivity)
				{
					((LoginActivity) activity).showWebLoginFromConfig();
				}
			}
		}
		else if (id == IdRes.fb_sign_in_button)
		{
			// As with the web button, the flag is cleared before the network check.
			// startSocialLogin then closes the dialog shown under the Login tag and adds the
			// Facebook fragment.
			notifyOnDismiss = false;
			if (NetworkUtils.isNetworkAvailable(context) == false)
			{
				Toast.makeText(context, StringRes.toast_no_network, Toast.LENGTH_SHORT).show();
			}
			else
			{
				((LoginActivity) activity).startSocialLogin("facebook");
			}
		}
		else if (id == IdRes.gp_sign_in_button)
		{
			// The same flow as Facebook, with type googleplus.
			notifyOnDismiss = false;
			if (NetworkUtils.isNetworkAvailable(context) == false)
			{
				Toast.makeText(context, StringRes.toast_no_network, Toast.LENGTH_SHORT).show();
			}
			else
			{
				((LoginActivity) activity).startSocialLogin("googleplus");
			}
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = context.getSharedPreferences("solvelin_cfg", Context.MODE_PRIVATE);

		// Picks the theme by API level. Below 11 it uses a light panel with the normal style, 11
		// to 13 the Holo no-action-bar dialog, and 14 and above the device default equivalent, all
		// but the first without a title.
		if (Build.VERSION.SDK_INT < 11)
		{
			setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_Panel);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		int count = 0;

		View root = inflater.inflate(LayoutRes.dlg_fragment_login_layout, container, false);
		// The local root is the inflated view and the returned value; this.root is the inner
		// layout, used here only for the black background below API 11.
		this.root = (LinearLayout) root.findViewById(IdRes.LoginDlgLayout);

		if (Build.VERSION.SDK_INT < 11)
		{
			this.root.setBackgroundColor(getResources().getColor(ColorRes.black));
		}

		usernameField = (EditText) root.findViewById(IdRes.LoginUsernameEdit);
		passwordField = (EditText) root.findViewById(IdRes.LoginPasswordEdit);
		loginButton = (Button) root.findViewById(IdRes.LoginBtn);
		loginButton.setOnClickListener(this);

		socialButton = (Button) root.findViewById(IdRes.SocialLoginBtn);
		socialButton.setOnClickListener(this);
		// Wired to onClick but hidden when the view is created.
		socialButton.setVisibility(View.GONE);

		facebookButton = (LoginButton) root.findViewById(IdRes.fb_sign_in_button);
		googleButton = (SignInButton) root.findViewById(IdRes.gp_sign_in_button);

		/* Set string Google+ */
		count = googleButton.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View childAt = googleButton.getChildAt(i);
			if (childAt instanceof android.widget.TextView)
			{
				((TextView) childAt).setText(StringRes.text_google_login_reg);
				break;
			}
		}

		facebookButton.setOnClickListener(this);
		googleButton.setOnClickListener(this);

		return root;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);

		// onDismissed fires only while the flag is still true, that is, when no login was handed
		// off.
		if (listener != null && notifyOnDismiss)
		{
			notifyOnDismiss = true;
			listener.onDismissed();
		}
	}

	@Override
	public void setArguments(Bundle args)
	{
		super.setArguments(args);
		// When account_name is absent, accountName stays null and onActivityCreated focuses the
		// username field.
		if (args != null)
		{
			accountName = args.getString("account_name");
		}
	}
}
