/*
 * Drives WpcasaActivity and its fragments under Robolectric against one StubServer per class,
 * whose port each setUp writes into http.proxyPort. setUp also clears the LoginManager singleton,
 * resets BillingHelper and makes AsyncTasks run inline, so every test starts from the same state
 * and a single main-looper idle finishes any load. launch seeds the filter preference, starts the
 * activity with the launcher intent and idles. The helpers then reach state through fragment tags
 * (list, dialog), the queue of started intents and menu clicks, idling after each action. Tests
 * that need other server answers start a further StubServer with one route changed and stop it in
 * finally.
 */
package com.solvelin.wpcasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.solvelin.billing.inapp.BillingHelper;
import com.solvelin.lib.login.LoginManager;
import com.solvelin.stubserver.StubServer;
import com.solvelin.wpcasa.download.MyDownloadActivity;
import com.solvelin.wpcasa.util.Category;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** The main screen as the launcher starts it, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Shared by all tests; tests needing different answers start their own server rather than
     * changing this one's routes.
     */
    private static StubServer server;
    /**
     * Reassigned by every launch, so a test that launches twice keeps only the second activity.
     */
    private WpcasaActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.startAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Clears the static field that holds the LoginManager singleton, so login state from an
        // earlier test does not carry over.
        ReflectionHelpers.setStaticField(LoginManager.class, "instance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BillingHelper.reset();
        // Set before every test because the no-network test overwrites it with port 1; without
        // this reset, later tests would run without a reachable server.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    private void launch(boolean firstRun) {
        // The preference records that the filter was already done, so firstRun=true stores false
        // and the filter dialog is shown; commit writes synchronously, before onCreate reads the
        // value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("do_wallpaper_filter", !firstRun).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start, resume and making it visible.
        activity = Robolectric.buildActivity(WpcasaActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CategoryListFragment list() {
        return (CategoryListFragment) activity.getSupportFragmentManager().findFragmentByTag("cat_list");
    }

    private List<String> rows() {
        List<String> names = new ArrayList<String>();
        // A row is named by its label, or by its name when the label is empty; tap and the
        // assertions compare against these strings.
        for (Category c : list().categories) names.add(c.getLabel().isEmpty() ? c.getName() : c.getLabel());
        return names;
    }

    /** Taps the row showing this name (or label) in the current category list. */
    private void tap(String name) {
        // A grid shows the rows only below the root and only when useGrid is set, so the root
        // level is always tapped through CatListView.
        AdapterView<?> view = (AdapterView<?>) list().getView().findViewById(
                list().useGrid && list().curLevel != 0 ? R.id.CatGridView : R.id.CatListView);
        // The position is the name's index in rows(); a name not shown gives -1.
        view.performItemClick(null, rows().indexOf(name), 0);
        idle();
    }

    private Intent started() {
        // Each call removes the intent it returns, so consecutive calls yield successive launches
        // and null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog dialog(String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment carries the tag, for example before that dialog has been shown.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private View ad() {
        // The ad is the first child of the ad layout; tests check that child's visibility, not the
        // layout's.
        return ((LinearLayout) activity.findViewById(R.id.WpcasaAdLayout)).getChildAt(0);
    }

    @Test
    public void firstRunShowsFilterThenCategoriesAndReadsRemoteConfig() {
        launch(true);
        // On first run the category fragment is not added while the filter dialog is open.
        assertNull(list());
        AlertDialog filter = dialog("wallpaper_filter");
        // Clicking item 2 before confirming is what turns search_include_female off, as asserted
        // below.
        filter.getListView().performItemClick(null, 2, 0);
        press(filter, AlertDialog.BUTTON_POSITIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("search_include_female", true));
        assertTrue(rows().containsAll(java.util.Arrays.asList("Editor's choice", "By date", "Nature", "Abstract")));
        // The default 0 would mean the config was never read; 25 is the value from the stub's
        // config.
        assertEquals(25f, PreferenceManager.getDefaultSharedPreferences(activity)
                .getFloat("show_interstitial_ad_percentage_exit", 0), 0);
        assertEquals(View.VISIBLE, ad().getVisibility());
    }

    @Test
    public void drillDownFromNetworkAndSubcatsThenBackAndHome() {
        launch(false);
        tap("Nature");
        // A subcategory level starts with an "All" row followed by the subcategories in A-Z order.
        assertEquals(java.util.Arrays.asList("All", "Deserts", "Forests", "Lakes"), rows());
        assertEquals("67", list().categories.get(0).getItemCount());
        tap("Lakes");
        assertEquals(java.util.Arrays.asList("All", "City lakes", "Mountain lakes"), rows());
        assertEquals("Lakes", activity.getSupportActionBar().getTitle());
        tap("Mountain lakes");
        // A category without subcategories opens NewThumbListActivity instead of another level;
        // its id and page count travel as String extras.
        Intent grid = started();
        assertEquals(NewThumbListActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("1011", grid.getStringExtra("_catid"));
        assertEquals("64", grid.getStringExtra("_pageCnt"));
        // The grid launch is only recorded, so the main activity is still on Lakes; back goes up
        // to Nature's subcategories.
        activity.onBackPressed();
        idle();
        // The sort item is titled with the order it would switch to, so "Sort Z-A" means the list
        // is currently A-Z.
        assertEquals("Sort Z-A", shadowOf(activity).getOptionsMenu().findItem(R.id.action_sort).getTitle().toString());
        menu(R.id.action_sort);
        // Reversing the order keeps "All" as the first row.
        assertEquals(java.util.Arrays.asList("All", "Lakes", "Forests", "Deserts"), rows());
        menu(R.id.action_sort);
        assertEquals(java.util.Arrays.asList("All", "Deserts", "Forests", "Lakes"), rows());
        // Below the root the grid is shown first; action_layout switches to the list view.
        assertEquals(View.VISIBLE, list().getView().findViewById(R.id.CatGridView).getVisibility());
        menu(R.id.action_layout);
        assertEquals(View.VISIBLE, list().getView().findViewById(R.id.CatListView).getVisibility());
        // Home returns straight to the root level.
        menu(android.R.id.home);
        assertTrue(rows().contains("Editor's choice"));
    }

    @Test
    public void cachedListHoldsForAnHourUntilRefreshed() throws Exception {
        // The first launch fills the cached category list from the class server.
        launch(false);
        StubServer changed = StubServer.startAsProxy();
        changed.route("/cat/", r -> r.json("[{\"ID\":\"77\",\"title\":\"Fresh\",\"subcats\":\"\"}]"));
        try {
            // Relaunching within the hour still shows the cached "Nature" although the new server
            // answers only "Fresh".
            launch(false);
            assertTrue(rows().contains("Nature"));
            // Refresh skips the cache and replaces the whole list with the new server's answer.
            menu(R.id.menu_refresh);
            assertTrue(rows().contains("Fresh"));
            assertFalse(rows().contains("Nature"));
        } finally {
            changed.stop();
        }
    }

    @Test
    public void byDateOpensTheGridOfADay() {
        launch(false);
        tap("By date");
        tap("2014-03-17");
        Intent grid = started();
        // _date carries the day without dashes, while _title keeps the dashed text of the row.
        assertEquals("20140317", grid.getStringExtra("_date"));
        assertEquals("2014-03-17", grid.getStringExtra("_title"));
    }

    @Test
    public void byDateKeepsADayWhoseTitleIsNoDate() throws Exception {
        StubServer other = StubServer.startAsProxy();
        // The first title parses as a date and shows as 2014-03-17; "Spring" does not, and is kept
        // with its title rather than dropped.
        other.route("/cat/date", r -> r.json("[{\"ID\":\"20140317\",\"title\":\"20140317\",\"item_count\":\"3\"},"
                + "{\"ID\":\"spring\",\"title\":\"Spring\",\"item_count\":\"2\"}]"));
        try {
            launch(false);
            tap("By date");
            assertEquals(java.util.Arrays.asList("2014-03-17", "Spring"), rows());
        } finally {
            other.stop();
        }
    }

    @Test
    public void byColourOpensTheGridOfAColour() {
        launch(false);
        tap("By colour");
        tap("ff9800");
        Intent grid = started();
        // Colour rows are named by their hex code; the grid receives the colour's id and code as
        // separate extras.
        assertEquals("2", grid.getStringExtra("_colorId"));
        assertEquals("ff9800", grid.getStringExtra("_colorCode"));
    }

    @Test
    public void searchPeriodListsItsSearchesAndAnEmptyPeriodSaysSo() {
        launch(false);
        tap("Popular searches");
        // The four periods are fixed rows, shown before anything is fetched for a period.
        assertEquals(java.util.Arrays.asList("Today", "Last week", "Last month", "All time"), rows());
        tap("Last week");
        assertEquals(java.util.Arrays.asList("Aurora", "Lake"), rows());
        tap("Lake");
        Intent search = started();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("Lake", search.getStringExtra("query"));
        // Feeds the search intent to a real NewThumbListActivity and reads its thumb_grid
        // fragment's items field reflectively to count results.
        NewThumbListActivity grid = Robolectric.buildActivity(NewThumbListActivity.class, search).setup().get();
        idle();
        List<?> found = ReflectionHelpers.getField(grid.getSupportFragmentManager().findFragmentByTag("thumb_grid"), "items");
        assertEquals("Blue lake and Lake 1, 11, ... 61", 8, found.size());
        activity.onBackPressed();
        idle();
        // Back returns to the period list; a period with no searches gives a toast and no rows.
        tap("Today");
        assertEquals("No wallpapers found", ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void searchPeriodWorksWhereTheLocaleHasItsOwnDigits() {
        Locale before = Locale.getDefault();
        // The ar-EG locale can format numbers with Arabic-Indic digits, so this checks the period
        // request still works; the old default is restored in finally for later tests.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            launch(false);
            tap("Popular searches");
            tap("Last week");
            assertEquals(java.util.Arrays.asList("Aurora", "Lake"), rows());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void searchBoxOpensTheGridInSearchModeAndKeepsTheQuery() {
        launch(false);
        SearchView box = (SearchView) MenuItemCompat.getActionView(
                shadowOf(activity).getOptionsMenu().findItem(R.id.action_search));
        // What the host's SearchManager answers for the manifest's default_searchable.
        ComponentName grid = new ComponentName(activity, NewThumbListActivity.class);
        // getActivityMetaData is a hidden static method, called reflectively to build the
        // searchable info from the searchable XML for NewThumbListActivity.
        box.setSearchableInfo(ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, activity),
                ClassParameter.from(XmlPullParser.class, activity.getResources().getXml(R.xml.searchable)),
                ClassParameter.from(ComponentName.class, grid)));
        // Passing true submits the query, which starts the ACTION_SEARCH intent checked below.
        box.setQuery("sunset", true);
        Intent search = started();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(grid, search.getComponent());
        assertEquals("sunset", search.getStringExtra(SearchManager.QUERY));
        // Creating the grid with the search intent is what records the query, leaving one
        // suggestion row.
        Robolectric.buildActivity(NewThumbListActivity.class, search).setup();
        Cursor history = activity.getContentResolver().query(
                Uri.parse("content://" + MySuggestionProvider.authority + "/suggestions"), null, null, null, null);
        assertEquals(1, history.getCount());
        history.close();
    }

    @Test
    public void collectionsLoadTheNextPageOnScroll() {
        launch(false);
        tap("Editor's choice");
        CollectionFragment collections = (CollectionFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("editor_choice");
        // The first page holds 50 collections.
        assertEquals(50, collections.collections.size());
        // First visible 40 plus 10 visible reaches the total of 50, the end of the list, which
        // loads the next page: 60 in all and no further page.
        collections.onScroll(collections.gridView, 40, 10, 50);
        idle();
        assertEquals(60, collections.collections.size());
        assertFalse(collections.hasNextPage);
        collections.gridView.performItemClick(null, 55, 0);
        // Position 55 lies on the second page; its collection id becomes the grid's _catid.
        assertEquals(collections.collections.get(55).getId(), started().getStringExtra("_catid"));
        activity.onBackPressed();
        idle();
        assertNotNull(list());
    }

    @Test
    public void aboutDialogWithAndWithoutThePlayStore() {
        launch(false);
        menu(R.id.menu_about);
        // Without the Play Store installed, the about dialog uses the about_us_no_playstore tag
        // and its positive button opens a chooser.
        AlertDialog about = dialog("about_us_no_playstore");
        assertEquals("Contact us", about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(about, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.nonLocalizedLabel = "Play Store";
        // Once com.android.vending is installed, the next about dialog is tagged about_us and its
        // positive button opens the market link for this app's package.
        shadowOf(activity.getPackageManager()).installPackage(store);
        menu(R.id.menu_about);
        about = dialog("about_us");
        press(about, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.solvelin.wpcasa", started().getDataString());
    }

    @Test
    public void configTaskWithProgressShowsThenDismissesIt() {
        launch(false);
        RemoteConfigTask task = new RemoteConfigTask(activity, "Please waiting...");
        // Set before execute so the task shows its progress dialog; after the inline run and the
        // idle, the dialog exists but no longer shows.
        task.progressShown = true;
        task.execute();
        idle();
        assertEquals("Please wait...", shadowOf(task.progressDialog).getMessage().toString());
        assertFalse(task.progressDialog.isShowing());
    }

    @Test
    public void killSwitchShowsADialogThatCannotBeDismissed() throws Exception {
        StubServer disabled = StubServer.startAsProxy();
        // The config turns the app off, with a message and a link.
        disabled.route("/app/config", r -> r.json(
                "{\"disable_app\":true,\"disable_app_msg\":\"Closed for good\",\"disable_app_link\":\"http://www.photo-site.example/new\"}"));
        try {
            launch(false);
        } finally {
            // Stopping right after launch is enough because inline tasks have already read the
            // config.
            disabled.stop();
        }
        DialogFragment kill = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("disable_app");
        assertFalse(kill.isCancelable());
        AlertDialog dialog = (AlertDialog) kill.getDialog();
        // The dialog is not cancelable, so back leaves it showing; only the neutral button opens
        // the link and finishes the activity.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("http://www.photo-site.example/new", started().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAtTheRootShowsTheExitInterstitialTheConfigAsksFor() throws Exception {
        StubServer always = StubServer.startAsProxy();
        // An exit percentage of 100 makes the exit interstitial load on every launch.
        always.route("/app/config", r -> r.json("{\"allow_download_original\":true,\"allow_download_1920_1200\":true,"
                + "\"allow_download_1600_1200\":true,\"show_interstitial_ad_percentage_download\":40,"
                + "\"show_interstitial_ad_percentage_setting\":40,\"show_interstitial_ad_percentage_exit\":100}"));
        try {
            launch(false);
        } finally {
            always.stop();
        }
        // The ad is a private field, read reflectively.
        InterstitialAd exitAd = ReflectionHelpers.getField(activity, "interstitialAd");
        assertTrue(exitAd.isLoaded());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back at the root finishes the activity, and afterwards the ad reports that it is no
        // longer loaded.
        assertFalse(exitAd.isLoaded());
    }

    @Test
    public void purchaseFailsUnpaidAndRemovesAdsOncePaid() {
        launch(false);
        // While unpaid, the purchase leaves the ad and the purchase item visible.
        menu(R.id.action_purchase);
        assertEquals(View.VISIBLE, ad().getVisibility());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_purchase).isVisible());

        // Marks the product paid in BillingHelper, so the next purchase attempt succeeds.
        BillingHelper.setPaid("remove_ads");
        menu(R.id.action_purchase);
        assertEquals("Thank you! Ads are removed.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, ad().getVisibility());
        // The menu is rebuilt only after invalidation and an idle, which is when the purchase item
        // hides.
        activity.invalidateOptionsMenu();
        idle();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_purchase).isVisible());
    }

    @Test
    public void withoutTrackingAPickedPhotoStillOpensTheUploadForm() throws Exception {
        // Stores a saved login in solvelin_cfg, with the password hashed by LoginManager's md5, so
        // the user counts as logged in at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("solvelin_cfg", Context.MODE_PRIVATE).edit()
                .putInt("login_state", 1).putString("account_name", "alice")
                .putString("password", LoginManager.getInstance(RuntimeEnvironment.getApplication()).md5("wonderland"))
                .commit();
        ((WpcasaApp) RuntimeEnvironment.getApplication()).trackingEnabled = false;
        launch(false);
        menu(R.id.action_upload);
        // Item 1 of the upload dialog starts an activity for result to pick a photo.
        dialog("upload_image").getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("photo", ".jpg");
        // A real 800x600 JPEG is written so the returned file can be decoded.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("upload_fragment"));
    }

    @Test
    public void drawerOpensDownloadsAndAsksForLoginForBookmarks() {
        launch(false);
        AbsListView drawer = (AbsListView) activity.findViewById(R.id.left_drawer);
        // With nobody logged in, the first drawer item offers registration and login.
        assertEquals("Register / Log in", ((NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.WpcasaMenuLayout)).items.get(0).getTitle());
        // Item 3 opens the downloads screen; item 2, bookmarks, needs a login and shows the Login
        // fragment instead.
        drawer.performItemClick(null, 3, 0);
        assertEquals(MyDownloadActivity.class.getName(), started().getComponent().getClassName());
        drawer.performItemClick(null, 2, 0);
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Login"));
    }

    @Test
    public void withoutNetworkTheRootListComesFromTheBundledCopy() {
        // Port 1 makes every proxied request fail, so the root list must come from the copy
        // bundled with the app; setUp restores the port for the next test.
        System.setProperty("http.proxyPort", "1");
        launch(false);
        assertTrue(rows().containsAll(java.util.Arrays.asList("Editor's choice", "Nature", "Cars")));
    }
}
