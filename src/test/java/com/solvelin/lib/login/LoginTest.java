/*
 * Drives LoginActivity under Robolectric against a stub server started as a proxy, which answers
 * the photo site's login, check and web login requests for two known members, alice as 1001 and
 * bob as 1002. Each test starts from a cleared LoginManager and cleared social sign-ins, builds
 * the activity, acts on its dialogs or JS bridge, then waits with settle until background work has
 * landed. Server state is read back through the check URL and the saved preferences.
 */
package com.solvelin.lib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.solvelin.lib.util.NetworkUtils;
import com.solvelin.resources.IdRes;
import com.solvelin.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Asked with this process's cookies, the check answers "1" while a session is live and "0"
     * after logout, which the tests use to read the server's view of the login.
     */
    private static final String CHECK_URL = "http://api.photo-site.example/user/check_login";
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.startAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshProcess() throws Exception {
        // LoginManager is a process-wide singleton holding the cookie store: each test is a new process.
        Field instance = LoginManager.class.getDeclaredField("instance");
        // The singleton field is reset by reflection so the next getInstance builds a fresh
        // manager with no cookies.
        instance.setAccessible(true);
        instance.set(null, null);
        // Clears the token and account the social sign-in classes hand out, so a test sees only
        // the ones it sets itself.
        Session.setSignedInToken(null);
        GoogleAuthUtil.setSignedIn(null, null);
    }

    /**
     * Polls up to 1200 times at 25 ms, about 30 s, idling the main looper each turn; the last idle
     * runs callbacks posted just after the condition turned true. A timeout is silent and leaves
     * the asserts to fail.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    private static LoginActivity start() {
        // setup drives the activity through create, start and resume, so its start-up login has
        // already begun on return.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("solvelin_cfg", Context.MODE_PRIVATE);
    }

    /** A returning member: the saved name and md5 password log in when the screen starts. */
    private static LoginActivity startSaved(String name, String password, boolean isLogin) throws Exception {
        // login_state 1 with a saved name and md5 password makes the activity log in on start;
        // account_id is emptied so the wait below can tell when a login writes one.
        prefs().edit().putInt("login_state", 1).putBoolean("is_login", isLogin).putString("account_name", name)
                .putString("password", LoginManager.getInstance(RuntimeEnvironment.getApplication()).md5(password))
                .putString("account_id", "").commit();
        LoginActivity activity = start();
        // Ends when a login has stored an account id or a failed one has set login_state back to
        // 0.
        settle(() -> !prefs().getString("account_id", "").isEmpty() || prefs().getInt("login_state", 1) == 0);
        return activity;
    }

    private static View dialogView(LoginActivity activity, String tag) {
        // Idles first so pending fragment transactions are committed before the lookup; null means
        // no fragment carries the tag.
        ShadowLooper.idleMainLooper();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getView();
    }

    private static void enter(View dialog, String name, String password) {
        ((EditText) dialog.findViewById(IdRes.LoginUsernameEdit)).setText(name);
        ((EditText) dialog.findViewById(IdRes.LoginPasswordEdit)).setText(password);
        dialog.findViewById(IdRes.LoginBtn).performClick();
    }

    @Test
    public void passwordLoginDialog() throws Exception {
        LoginActivity activity = start();
        activity.showLoginDialog();
        enter(dialogView(activity, "Login"), "alice", "wonderland");
        settle(activity::isLoggedIn);

        assertTrue(activity.isLoggedIn());
        assertEquals(1, activity.getLoginState());
        assertEquals("1001", activity.getAccountId());
        assertEquals(activity.getPreferences().getString("password", ""), LoginManager.getInstance(activity).md5("wonderland"));
        // A finished login leaves no waiting dialog behind.
        assertNull(dialogView(activity, "Waiting"));
        // The session cookie from the login is shared with NetworkUtils, so the check answers "1".
        assertEquals("1", NetworkUtils.downloadString(CHECK_URL));
    }

    @Test
    public void loginDialogRejectsMissingInputWrongPasswordAndNoNetwork() throws Exception {
        LoginActivity activity = start();
        activity.showLoginDialog();
        View dialog = dialogView(activity, "Login");
        // An empty name and a password of one space are both caught at once with a toast and no
        // request, so no settle is needed.
        enter(dialog, "", "wonderland");
        assertEquals("Please enter your user name", ShadowToast.getTextOfLatestToast());
        enter(dialog, "alice", " ");
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());

        enter(dialog, "alice", "wrong");
        // A wrong password is judged by the server, so the test waits for its toast.
        settle(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isLoggedIn());
        View again = dialogView(activity, "Login");
        // The login dialog comes back with the name already filled in.
        assertEquals("alice", ((TextView) again.findViewById(IdRes.LoginUsernameEdit)).getText().toString());

        // Without an active network the click stops at the toast, before any request.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enter(again, "alice", "wonderland");
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isLoggedIn());
    }

    @Test
    public void autoLoginOnStart() throws Exception {
        LoginActivity activity = startSaved("alice", "wonderland", false);
        assertTrue(activity.isLoggedIn());
        assertEquals("1001", activity.getAccountId());

        // A saved password the server no longer takes logs the member out.
        activity = startSaved("alice", "old password", false);
        assertFalse(activity.isLoggedIn());
        assertEquals(0, activity.getLoginState());
        // The failed login also clears the saved account name to an empty string.
        assertEquals("", prefs().getString("account_name", null));
    }

    @Test
    public void sessionRefreshOnStartLogsInAgainWhenTheSessionIsGone() throws Exception {
        // Saved as logged in, but this new process holds no session cookie: the check fails, so it logs in again.
        LoginActivity activity = startSaved("alice", "wonderland", true);
        assertEquals("1001", activity.getAccountId());
        assertEquals("1", NetworkUtils.downloadString(CHECK_URL));
    }

    @Test
    public void logout() throws Exception {
        LoginActivity activity = startSaved("alice", "wonderland", false);
        // The settle waits until the server itself has dropped the session.
        activity.logout(true);
        settle(() -> "0".equals(NetworkUtils.downloadString(CHECK_URL)));

        assertEquals("0", NetworkUtils.downloadString(CHECK_URL));
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isLoggedIn());
        assertEquals(0, activity.getLoginState());
    }

    @Test
    public void memberInfoDialogShowsTheMemberAndLogsOut() throws Exception {
        LoginActivity activity = startSaved("alice", "wonderland", false);
        activity.showLoginDialog();
        // With a member logged in, showLoginDialog opens the info dialog under "LoginInfo" instead
        // of the login form.
        View info = dialogView(activity, "LoginInfo");
        assertNull(dialogView(activity, "Login"));
        assertEquals("Logged in as alice", ((TextView) info.findViewById(IdRes.MemberNameTextView)).getText().toString());

        info.findViewById(IdRes.MemberLogoutBtn).performClick();
        settle(() -> "0".equals(NetworkUtils.downloadString(CHECK_URL)));
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isLoggedIn());
        // Logging out from the info dialog dismisses it, so the next showLoginDialog opens the
        // form again.
        assertNull(dialogView(activity, "LoginInfo"));
        activity.showLoginDialog();
        assertNotNull(dialogView(activity, "Login"));
    }

    @Test
    public void googleTokenOfNoMemberOpensTheWebLoginWhichLogsInThroughItsJsBridge() throws Exception {
        GoogleAuthUtil.setSignedIn("stranger@example.com", "g-token-stranger");
        LoginActivity activity = start();
        activity.showLoginDialog();
        dialogView(activity, "Login").findViewById(IdRes.gp_sign_in_button).performClick();
        // A Google token that matches no member makes the activity open the web login dialog; the
        // wait ends once it is shown.
        settle(() -> dialogView(activity, "WebLogin") != null);
        WebView web = (WebView) dialogView(activity, "WebLogin").findViewById(IdRes.LoginWebview);
        String page = shadowOf(web).getLastLoadedUrl();
        // The page address ends with the device locale.
        assertEquals("http://www.photo-site.example/login/mobiapp/" + activity.getResources().getConfiguration().locale, page);

        // What the page does in the WebView: post the form, keep its cookies, call the bridge.
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("username=alice&password=wonderland".getBytes());
        }
        assertTrue(new String(post.getInputStream().readAllBytes()).contains("Solvelin.loginSuccess(1)"));
        List<String> cookies = new ArrayList<String>(post.getHeaderFields().get("Set-Cookie"));
        Collections.reverse(cookies); // the JVM lists them last first; the WebView keeps them as sent
        for (String cookie : cookies) {
            android.webkit.CookieManager.getInstance().setCookie("http://www.photo-site.example", cookie);
        }
        ((LoginJsBridge) shadowOf(web).getJavascriptInterface("Solvelin")).loginSuccess(1);
        settle(activity::isLoggedIn);

        assertEquals("1001", activity.getAccountId());
        assertNull(dialogView(activity, "WebLogin"));
    }

    @Test
    public void webLoginKeepsOtherSitesOutOfItsView() throws Exception {
        LoginActivity activity = start();
        activity.showWebLogin("http://www.photo-site.example/login/mobiapp");
        WebView web = (WebView) dialogView(activity, "WebLogin").findViewById(IdRes.LoginWebview);
        // A link on the same site stays in the web view and is loaded there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.photo-site.example/login/help");
        assertEquals("http://www.photo-site.example/login/help", shadowOf(web).getLastLoadedUrl());

        // A link to another site opens in the browser, away from the page's JS bridge.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page");
        assertEquals("http://www.photo-site.example/login/help", shadowOf(web).getLastLoadedUrl());
        // The other site's link went out as an ACTION_VIEW intent instead.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/page", browser.getDataString());
    }

    @Test
    public void cookieLoginTakesTheLastCookieAndSkipsWhenNoneAreStored() throws Exception {
        LoginActivity activity = start();
        // With no cookie stored for the site the call does not log in, checked at once since
        // nothing is awaited.
        new LoginJsBridge(activity).loginSuccess(1); // no cookies stored for the domain
        assertFalse(activity.isLoggedIn());

        android.webkit.CookieManager.getInstance().setCookie("http://www.photo-site.example", "uname=alice");
        // With a name cookie and an md5 password cookie stored, the same call logs in as member
        // 1001.
        android.webkit.CookieManager.getInstance().setCookie("http://www.photo-site.example",
                "unum=" + LoginManager.getInstance(activity).md5("wonderland"));
        new LoginJsBridge(activity).loginSuccess(1);
        settle(activity::isLoggedIn);
        assertEquals("1001", activity.getAccountId());
    }

    @Test
    public void sessionCheckPassesOverAPageAndReadsAnAnswerWithALineEnd() throws Exception {
        prefs().edit().putString("account_name", "alice")
                .putString("password", LoginManager.getInstance(RuntimeEnvironment.getApplication()).md5("wonderland")).commit();
        LoginActivity activity = start();
        // An answer that is neither "0" nor "1", such as an error page, does not log the saved
        // member in.
        new LoginCheckTask(LoginManager.getInstance(activity)).onLoginResult("<html>Service unavailable</html>");
        assertFalse(activity.isLoggedIn());

        // "0": the session is gone, so the saved member logs in again.
        new LoginCheckTask(LoginManager.getInstance(activity)).onLoginResult("0\n");
        // The line end after "0" still counts as "0", so the re-login runs and settle sees it.
        settle(activity::isLoggedIn);
        assertEquals("1001", activity.getAccountId());
    }

    @Test
    public void md5KeepsLeadingZeros() {
        // The expected digest starts with a zero: a hex conversion that dropped leading zeros
        // would give 31 characters and fail here.
        assertEquals("0d107d09f5bbe40cade3de5c71e9e9b7", LoginManager.getInstance(RuntimeEnvironment.getApplication()).md5("letmein"));
    }

    @Test
    public void downloadStringGivesNullWhenTheConnectionDropsMidBody() throws Exception {
        // Port 0 picks a free loopback port; the thread takes one connection, reads the request
        // headers up to their empty line, sends a chunked header and one four-byte chunk, then
        // closes without the closing chunk.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) { }
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nhalf\r\n".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            // A body cut off mid-stream must come back as null, not as the partial "half".
            assertNull(NetworkUtils.downloadString("http://127.0.0.1:" + listener.getLocalPort() + "/body"));
        }
    }

    @Test
    public void facebookLogin() throws Exception {
        Session.setSignedInToken("fb-token-alice");
        LoginActivity activity = start();
        activity.showLoginDialog();
        dialogView(activity, "Login").findViewById(IdRes.fb_sign_in_button).performClick();
        settle(activity::isLoggedIn);
        assertEquals("1001", activity.getAccountId());
        assertEquals("alice", activity.getPreferences().getString("account_name", ""));

        // A token the server knows no member for goes to the web login page.
        activity.logout(false);
        Session.setSignedInToken("fb-token-stranger");
        activity.startSocialLogin("facebook");
        settle(() -> dialogView(activity, "WebLogin") != null);
        assertNotNull(dialogView(activity, "WebLogin"));
        assertFalse(activity.isLoggedIn());
    }

    @Test
    public void googlePlusLogin() throws Exception {
        GoogleAuthUtil.setSignedIn("bob@example.com", "g-token-bob");
        LoginActivity activity = start();
        activity.showLoginDialog();
        View dialog = dialogView(activity, "Login");
        // The button's first child is its label view.
        assertEquals("Log in with Google+", ((TextView) ((android.view.ViewGroup) dialog.findViewById(IdRes.gp_sign_in_button)).getChildAt(0)).getText().toString());
        dialog.findViewById(IdRes.gp_sign_in_button).performClick();
        settle(activity::isLoggedIn);
        assertEquals("1002", activity.getAccountId());
        assertEquals("bob", activity.getPreferences().getString("account_name", ""));
    }

    @Test
    public void alertDialogFragmentInputAndListDialogs() throws Exception {
        LoginActivity activity = start();
        List<String> calls = new ArrayList<String>();
        AuthListener listener = new AuthListener() {
            public void onResult(String tag, String text) { calls.add("result " + tag + " " + text); }
            public void onNegativeClick(String tag) { calls.add("negative " + tag); }
            public void onPositiveClick(String tag) { calls.add("positive " + tag); }
            public void onItemChosen(String tag, int which, String result) { calls.add("item " + tag + " " + which + " " + result); }
            public void onNeutralClick(String tag) { calls.add("neutral " + tag); }
        };
        // With this setup the OK button stays off for zero and one characters and turns on at two,
        // as the asserts below show.
        AlertDialogFragment input = AlertDialogFragment.newInputInstance("name", "Title", "hint", "", false, 1, 256, 2);
        input.setListener(listener);
        input.show(activity.getSupportFragmentManager(), "name");
        ShadowLooper.idleMainLooper();
        View ok = ((AlertDialog) input.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        input.editText.setText("a");
        assertFalse(ok.isEnabled());
        input.editText.setText("ab");
        assertTrue(ok.isEnabled());
        // The OK click reports the text through onResult, not onPositiveClick, as the final list
        // of calls shows.
        ok.performClick();

        AlertDialogFragment list = AlertDialogFragment.newListInstance("pick", "Title", new String[] {"x", "y"}, true);
        list.setListener(listener);
        list.show(activity.getSupportFragmentManager(), "pick");
        ShadowLooper.idleMainLooper();
        ((AlertDialog) list.getDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        // Only the input's result and the list's choice are recorded, in that order; no button
        // callback fired.
        assertEquals("[result name ab, item pick 1 y]", calls.toString());
    }
}
