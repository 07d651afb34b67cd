/*
 * Shows one user's profile: a header with name, country and avatar, a ViewPager of activity tabs,
 * and a banner ad. onResume starts a FormatTask for the profile unless one was already started.
 * Its onProgress callback fills the header and has ProfilePagerAdapter rebuild the tabs from the
 * profile's counts. The user id, preview class and ad unit id come from setArguments and are saved
 * to and restored from the instance state. The banner is shown or hidden from the "purchased_app"
 * preference when the view is created and in onSharedPreferenceChanged.
 */
package com.solvelin.wpcasa.profile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solvelin.image.ImageCacheConfig;
import com.solvelin.image.ImageCacheFactory;
import com.solvelin.image.ImageLoader;
import com.solvelin.image.MemoryUtils;
import com.solvelin.lib.login.LoginActivity;
import com.solvelin.wpcasa.AppSettings;
import com.solvelin.wpcasa.R;
import com.solvelin.wpcasa.callback.ProgressCallback;
import com.solvelin.wpcasa.commentmodel.Profile;
import com.solvelin.wpcasa.callback.comment.parser.UserParser;
import com.solvelin.wpcasa.net.task.FormatTask;

public class ProfileFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        ProgressCallback<Profile> {

    private ViewPager pager;

    protected ImageView avatarView;

    protected TextView usernameView;

    protected TextView countryView;

    /**
     * Set true once onResume starts a load; it is reset only when onPause cancels a request that
     * had not finished.
     */
    boolean dataLoaded = false;

    String userId;

    private ProfilePagerAdapter pagerAdapter;

    private ImageLoader imageLoader;

    protected FormatTask<Profile> profileLoader;

    private String admobId;

    private AdRequest adRequest;

    private LinearLayout adContainer;

    private AdView adView;

    /**
     * Kept at 0 or 1 so the ad is requested at most once per created view; onCreateView resets it.
     */
    private int adRequested;

    String previewClass;

    /**
     * The listener is attached before execute so that results reach onProgress.
     */
    private void loadProfile() {
        profileLoader = new FormatTask<Profile>(UserParser.class, getActivity().getApplicationContext(), "0", 0);
        profileLoader.setListener(this);
        profileLoader.execute("http://api.photo-gallery.example/community/get_profile?user_id=%s", userId);
    }

    /**
     * With no "purchased_app" key nothing changes, so the getBoolean default is never used. With
     * the value false, the first call loads the ad and later calls only make it visible.
     */
    private void updateAdVisibility(SharedPreferences preferences) {
        if (preferences.contains("purchased_app")) {
            boolean purchased = preferences.getBoolean("purchased_app", true);
            if (adContainer != null && adView != null) {
                if (!purchased) {

                    if (adRequested == 0) {
                        adRequested++;
                        adView.loadAd(adRequest);
                    }


                    adView.setVisibility(View.VISIBLE);
                } else {
                    adView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onProgress(int current, int total, Profile result) {
        // A null result leaves the header and tabs unchanged, and a null name or country is shown
        // as an empty string.
        if (result != null) {
            usernameView.setText(result.getUserName() == null ? "" : result.getUserName());
            countryView.setText(result.getCountry() == null ? "" : result.getCountry());

            imageLoader.loadImage(result.getAvatarUrl(), avatarView);

            // notifyDataSetChanged makes the pager read the rebuilt list again. Calling
            // onPageSelected(0) directly stores the first tab's API URL without waiting for a page
            // change.
            pagerAdapter.rebuildTabs(result);
            pagerAdapter.notifyDataSetChanged();
            pager.invalidate();
            pagerAdapter.onPageSelected(0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its image loader and tasks, across configuration changes. The
        // bundle restore below covers a fresh instance.
        setRetainInstance(true);
        // When the bundle is null, these values come only from setArguments.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getString("user_id");
            admobId = savedInstanceState.getString("admob_id");
            previewClass = savedInstanceState.getString("preview_class");
        }

        imageLoader = new ImageLoader(getActivity().getApplicationContext());

        imageLoader.setLoadingImage(R.drawable.ic_menu_login);

        imageLoader.setPaused(false);

        imageLoader.setThreadCount(2);

        imageLoader.setFadeIn(false);

        // The memory cache is one eighth of the memory class scaled by 1024*1024: a memory class
        // of 64 gives 1024*1024*64/8 = 8,388,608.
        ImageCacheConfig config = new ImageCacheConfig("avatar", 1024 * 1024 * 5);

        config.memCacheSize = 1024 * 1024 * MemoryUtils.getMemoryClass(this.getActivity()) / 8;

        imageLoader.setImageCache(ImageCacheFactory.create(this.getActivity(), config));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.view_profile_main_layout, container, false);

        usernameView = (TextView) v.findViewById(R.id.username);
        countryView = (TextView) v.findViewById(R.id.country);
        avatarView = (ImageView) v.findViewById(R.id.avatar);

        pager = (ViewPager) v.findViewById(R.id.pager);
        PagerTabStrip strip = (PagerTabStrip) v.findViewById(R.id.pager_title_strip);


        strip.setDrawFullUnderline(false);
        strip.setTabIndicatorColor(Color.rgb(24, 216, 252));

        // The adapter is also the page change listener. An offscreen limit of 2 keeps up to two
        // pages on each side of the current one alive.
        this.pagerAdapter = new ProfilePagerAdapter(this, getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pagerAdapter);
        pager.setOffscreenPageLimit(2);

        adContainer = (LinearLayout) v.findViewById(R.id.profile_adView);

        adView = new AdView(this.getActivity());
        adRequested = 0;

        adView.setAdUnitId(this.admobId);

        adView.setAdSize(AdSize.SMART_BANNER);

        adContainer.addView(adView);

        AdRequest.Builder builder = new AdRequest.Builder();

        // Gender targeting is added only when the host is a LoginActivity with a logged-in user.
        if (this.getActivity() instanceof LoginActivity) {

            LoginActivity activity = (LoginActivity) this.getActivity();

            if (activity.isLoggedIn()) {
                builder.setGender(AppSettings.getGender(activity.getPreferences()));
            }
        }

        adRequest = builder.build();

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Applies the current purchase state once the ad view and request both exist.
        updateAdVisibility(defaultPreferences);

        return v;

    }

    @Override
    public void onDestroy() {
        // The ad view gets the lifecycle calls (pause, resume, destroy) along with the fragment.
        adView.destroy();
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.closeCache();
        }
        System.gc();
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
        // A pending profile request is cancelled on pause and restarted on resume; a finished
        // one can't be cancelled, so it is not loaded again.
        if (profileLoader != null) {
            if (profileLoader.cancel(true)) {
                dataLoaded = false;
            }
            profileLoader = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!dataLoaded) {
            loadProfile();
            dataLoaded = true;
        }
        adView.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("preview_class", previewClass);
        outState.putString("user_id", userId);
        outState.putString("admob_id", admobId);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (prefs != null) {
            updateAdVisibility(prefs);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        userId = args.getString("user_id");
        previewClass = args.getString("preview_class");
        admobId = args.getString("admob_id");
    }

}
