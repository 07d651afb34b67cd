/*
 * Keeps login state in the solvelin_cfg preferences and drives LoginManager and the login dialogs.
 * login_state (0 or 1) is set to 1 only when saveLoginData stores an account, and is_login marks a
 * live session. onCreate uses both flags to refresh the session or log in again with stored
 * values, and onSaveInstanceState carries is_login across recreation. LoginManager and the web
 * login bridge report back through onMessage, whose message number picks a handler. Each handler
 * dismisses dialogs by tag (Login, Waiting, WebLogin), shows toasts and updates the stored fields.
 * Login calls pass type 1 for stored credentials and type 3 for cookie values.
 */
package com.solvelin.lib.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.res.StringRes;

public class LoginActivity extends ActionBarActivity implements DismissListener, LoginListener
{
	/**
	 * Opened in onCreate; every method here that reads or writes login state goes through it, so
	 * none of them may run before onCreate.
	 */
	private SharedPreferences prefs;

	/**
	 * Shared instance from getInstance; this activity registers as its listener, so login results
	 * come back through onMessage.
	 */
	private LoginManager loginManager;

	/**
	 * Set by startSocialLogin to the fragment it adds, and null until then; kept so
	 * onActivityResult can hand results to it.
	 */
	private com.solvelin.lib.login2.BaseLoginFragment socialProvider;

	@Override
	public void onDismissed()
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (socialProvider != null)
		{
			// Results for requests started by the social fragment arrive at the activity, so they
			// are passed on here.
			socialProvider.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("Login");
		// Backing out of a visible login dialog resets login_state to 0 and is_login to false, so
		// the next onCreate will not try to log in automatically.
		if (dialog != null && dialog.isVisible())
		{
			dialog.dismiss();
			prefs.edit().putInt("login_state", 0).commit();
			prefs.edit().putBoolean("is_login", false).commit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("solvelin_cfg", MODE_PRIVATE);

		// Restore state for this activity
		if (savedInstanceState != null)
		{
			// Writes the saved is_login back to the preferences, over the stored value, before the
			// login_state check below reads it.
			boolean isLogin = savedInstanceState.getBoolean("IsLogin");
			prefs.edit().putBoolean("is_login", isLogin).commit();
		}

		initLoginManager();

		// With login_state 1 and is_login true, the session is refreshed; with is_login false, the
		// stored account name and password are used to log in again.
		if (getLoginState() == 1)
		{
			if (isLoggedIn())
			{
				refreshSession();
			}
			else
			{
				autoLogin();
			}
		}
	}

	private void initLoginManager()
	{
		loginManager = LoginManager.getInstance(getApplicationContext()

		);
		// Registered before any login call below so that its results reach onMessage.
		loginManager.setListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/* Called after onStop() when the current activity is being re-displayed to
	 * the user (the user has navigated back to it). */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Registers again on return so that LoginManager reports to this instance, in case
		// setListener was given another listener in the meantime.
		loginManager.setListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore is_login after recreation.
		outState.putBoolean("IsLogin", prefs.getBoolean("is_login", false));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Copies the four account fields only when loginData is non-null, but always sets login_state
	 * to 1 and is_login to true; a null bundle still counts as logged in, with the earlier stored
	 * fields kept.
	 */
	private void saveLoginData(Bundle loginData)
	{
		if (loginData != null)
		{
			prefs.edit().putString("account_id", loginData.getString("account_id")).commit();
			prefs.edit().putString("account_name", loginData.getString("account_name")).commit();
			prefs.edit().putString("password", loginData.getString("password")).commit();
			prefs.edit().putString("servertime", loginData.getString("servertime")).commit();
		}

		prefs.edit().putInt("login_state", 1).commit();
		prefs.edit().putBoolean("is_login", true).commit();
	}

	private void dismissWaitingDialog()
	{
		DialogFragment dlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("Waiting");
		if (dlg != null)
		{
			// dismissAllowingStateLoss does not throw when the activity has already saved its
			// state, as plain dismiss would.
			dlg.dismissAllowingStateLoss();
		}
	}

	protected void onLoginResult(int loginResult)
	{
		// A login_result of 0 starts another auto login from the stored credentials; any other
		// value is ignored.
		if (loginResult == 0)
		{
			autoLogin();
		}
	}

	protected void onLoginSuccess(Bundle loginData)
	{
		// Message 1 arrives here with the response bundle; saveLoginData stores the account fields
		// from it.
		dismissWaitingDialog();

		saveLoginData(loginData);
	}

	protected void onLoginCancelled()
	{
	}

	protected void onLoginFailed(Bundle result)
	{
		dismissWaitingDialog();

		Toast.makeText(getApplicationContext(), StringRes.toast_login_incorrect, Toast.LENGTH_SHORT).show();
		// A login_type of 2 reopens the Login dialog with the failed bundle as its arguments, so
		// LoginDialog prefills account_name. Any other type clears the stored credentials and
		// state, so no auto login follows.
		if (result.getInt("login_type") == 2)
		{
			// Show login dialog again, prefilled from the failed attempt
			LoginDialog dlg = new LoginDialog();
			dlg.setListener(this);
			dlg.setArguments(result);
			dlg.show(getSupportFragmentManager(), "Login");
		}
		else
		{
			prefs.edit().putString("account_name", "").commit();
			prefs.edit().putString("account_id", "").commit();
			prefs.edit().putString("password", "").commit();
			prefs.edit().putInt("login_state", 0).commit();
			prefs.edit().putBoolean("is_login", false).commit();
		}
	}

	protected void onLoginBusy()
	{
		dismissWaitingDialog();

		// Only is_login is cleared here; login_state and the credentials stay, so a later onCreate
		// with login_state 1 still calls autoLogin.
		prefs.edit().putBoolean("is_login", false).commit();

		Toast.makeText(getApplicationContext(), StringRes.toast_login_busy, Toast.LENGTH_SHORT).show();
	}

	public void logout(boolean showToast)
	{
		// The server logout is sent only when AppConfig supplies a URL; the local credentials and
		// state are cleared either way.
		String logoutUrl = ((AppConfig) getApplication()).logoutUrl;

		if (logoutUrl != null)
		{
			loginManager.logout(logoutUrl);
		}

		prefs.edit().putString("account_name", "").commit();
		prefs.edit().putString("account_id", "").commit();
		prefs.edit().putString("password", "").commit();
		prefs.edit().putInt("login_state", 0).commit();
		prefs.edit().putBoolean("is_login", false).commit();

		if (showToast) Toast.makeText(this, StringRes.toast_logout, Toast.LENGTH_SHORT).show();
	}

	protected void onCookieLogin(int loginResult)
	{
		// Both login dialogs are closed before the cookies are read, whatever the cookie outcome.
		DialogFragment loginDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("Login");
		if (loginDlg != null)
		{
			loginDlg.dismiss();
		}

		DialogFragment webLoginDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("WebLogin");
		if (webLoginDlg != null)
		{
			webLoginDlg.dismiss();
		}

		String cookieDomain = ((AppConfig) getApplication()).cookieDomain;
		// A loginResult of 2 reads cookies from altCookieDomain; any other value uses
		// cookieDomain.
		if (loginResult == 2)
		{
			cookieDomain = ((AppConfig) getApplication()).altCookieDomain;
		}

		if (cookieDomain != null)
		{
			// getCookie gives null when none are stored; a ";" closes the last cookie as the others
			// are closed, and a cookie that is not there leaves its value null
			String cookies = CookieManager.getInstance().getCookie(cookieDomain);
			cookies = cookies == null ? "" : cookies + ";";
			// Example: cookies "a=1; uname=bob; unum=42" become "a=1; uname=bob; unum=42;", so
			// uname captures "bob" and unum captures "42".
			String uname = cookies.matches(".*uname=(.[^=]*);.*") ? cookies.replaceAll(".*uname=(.[^=]*);.*", "$1") : null;
			String unum = cookies.matches(".*unum=(.[^=]*);.*") ? cookies.replaceAll(".*unum=(.[^=]*);.*", "$1") : null;

			if (uname != null && unum != null)
			{
				// Session cookies are removed only after uname and unum have been copied out, and
				// then the pair is sent as a type 3 login.
				CookieManager.getInstance().removeSessionCookie();
				String loginUrl = ((AppConfig) getApplication()).loginUrl;
				if (loginUrl != null)
				{
					loginManager.login(3, loginUrl, uname, unum);
				}
			}
		}
	}

	@Override
	public void onMessage(Bundle data)
	{
		// Each message number goes to one handler, and unknown numbers are ignored. Cases 4 and 6
		// also read login_result, and case 8 reads arg_web_reg_url.
		int message = data.getInt("message");
		switch (message)
		{
			case 1:
			{
				onLoginSuccess(data);
			}
				break;
			case 2:
			{
				onLoginBusy();
			}
				break;
			case 3:
			{
				onLoginFailed(data);
			}
				break;
			case 4:
			{
				int loginResult = data.getInt("login_result");
				onLoginResult(loginResult);
			}
				break;
			case 5:
			{
				onLoginCancelled();
			}
				break;
			case 6:
			{
				int loginResult = data.getInt("login_result");
				onCookieLogin(loginResult);
			}
				break;
			case 7:
			{
				showWaitingDialog();
			}
				break;
			case 8:
			{
				String arg = data.getString("arg_web_reg_url");
				showWebLogin(arg);
			}
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing when offline, when AppConfig has no loginUrl, or when either the stored
	 * account_name or password is empty. Otherwise it logs in as type 1 with the stored values.
	 */
	public void autoLogin()
	{
		if (NetworkUtils.isNetworkAvailable(this))
		{
			String loginUrl = ((AppConfig) getApplication()).loginUrl;
			String accountName = prefs.getString("account_name", "");
			String password = prefs.getString("password", "");

			if (loginUrl != null && !accountName.equals("") && !password.equals(""))
			{
				loginManager.login(1, loginUrl, accountName, password);
			}
		}
	}

	public void setLoggedIn(boolean isLogin)
	{
		prefs.edit().putBoolean("is_login", isLogin).commit();
	}

	/**
	 * Asks LoginManager to check the session at refreshUrl; skipped when offline or when no URL is
	 * configured.
	 */
	public void refreshSession()
	{
		if (NetworkUtils.isNetworkAvailable(this))
		{
			String refreshUrl = ((AppConfig) getApplication()).refreshUrl;

			if (refreshUrl != null)
			{
				loginManager.checkLogin(refreshUrl);
			}
		}
	}

	/**
	 * When already logged in, member info is shown instead; only otherwise is a new Login dialog
	 * opened, with this activity listening for its dismissal.
	 */
	public void showLoginDialog()
	{
		if (showMemberInfoIfLoggedIn() == false)
		{
			LoginDialog dlg = new LoginDialog();
			dlg.setListener(this);
			dlg.show(getSupportFragmentManager(), "Login");
		}
	}

	/**
	 * Returns true and adds a MemberInfoDialog only when login_state is 1 and is_login is true.
	 * commitAllowingStateLoss lets the add go through even after the state has been saved.
	 */
	public boolean showMemberInfoIfLoggedIn()
	{
		boolean result = true;

		if (getLoginState() == 1 && isLoggedIn())
		{
			MemberInfoDialog dlg = new MemberInfoDialog();
			getSupportFragmentManager().beginTransaction().add(dlg, "LoginInfo").commitAllowingStateLoss();
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * Any open Login dialog is closed first, even for an unknown type, which then returns without
	 * replacing socialProvider. The new fragment is added with the type string as its tag.
	 */
	protected void startSocialLogin(String type)
	{
		DialogFragment dlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("Login");
		if (dlg != null)
		{
			dlg.dismiss();
		}

		if (type.equals("facebook"))
		{
			socialProvider = new com.solvelin.lib.login2.FacebookLoginFragment();
		}
		else if (type.equals("googleplus"))
		{
			socialProvider = new com.solvelin.lib.login2.GooglePlusLoginFragment();
		}
		else
		{
			return;
		}

		getSupportFragmentManager().beginTransaction().add(socialProvider, type).commit();
	}

	protected void showWebLoginFromConfig()
	{
		WebLoginDialog dlg = new WebLoginDialog();
		dlg.setListener(this);

		// When AppConfig has no webLoginUrl, the dialog is built but never shown.
		String url = ((AppConfig) getApplication()).webLoginUrl;

		if (url != null)
		{
			Bundle args = new Bundle();
			args.putString("WebLoginUrl", url);
			dlg.setArguments(args);
			dlg.show(getSupportFragmentManager(), "WebLogin");
		}
	}

	/**
	 * Unlike showWebLoginFromConfig, this adds the dialog with commitAllowingStateLoss. It always
	 * dismisses the Waiting dialog, even when url is null and nothing is shown.
	 */
	protected void showWebLogin(String url)
	{
		WebLoginDialog dlg = new WebLoginDialog();
		dlg.setListener(this);

		if (url != null)
		{
			Bundle args = new Bundle();
			args.putString("WebLoginUrl", url);
			dlg.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(dlg, "WebLogin").commitAllowingStateLoss();
		}

		dismissWaitingDialog();
	}

	public void showWaitingDialog()
	{
		// Replaces any Login dialog with a message dialog under the Waiting tag;
		// dismissWaitingDialog later finds it by that tag.
		DialogFragment dlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("Login");
		if (dlg != null)
		{
			dlg.dismiss();
		}

		String title = getString(StringRes.text_login_logining);
		dlg = AlertDialogFragment.newMessageInstance("Waiting", title, false);
		dlg.show(getSupportFragmentManager(), "Waiting");
	}

	public String getAccountId()
	{
		// Returns "0" when no id has been stored.
		return prefs.getString("account_id", "0");
	}

	public int getLoginState()
	{
		return prefs.getInt("login_state", 0);
	}

	public boolean isLoggedIn()
	{
		return prefs.getBoolean("is_login", false);
	}

	public SharedPreferences getPreferences()
	{
		return prefs;
	}
}
