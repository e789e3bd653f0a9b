/*
 * Hosts the app's main screen, where a navigation drawer picks an option and showFragmentForOption
 * turns it into a NavigationEntity that NavigationManager shows in the content container.
 * setupActionBar then puts the drawer's title for that option into the toolbar. The activity binds
 * to the media service on create and enables the sliding player panel once the service reports a
 * current playable. It listens for network, badge, rater and location broadcasts, and forwards
 * lifecycle callbacks to the billing, analytics and ad singletons in matching start/stop and
 * resume/pause pairs. On a first session it runs a one-time onboarding that may request a location
 * update and later recalculate the default country.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.application.fragments.drawer.NavigationDrawerFragment;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.BundledMusicEntity;
import com.garlano.ituner.navigation.entities.FavoriteTabsEntity;
import com.garlano.ituner.navigation.entities.FavoritesMenuEntity;
import com.garlano.ituner.navigation.entities.MusicTopsEntity;
import com.garlano.ituner.navigation.entities.MusicTopsMenuEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.navigation.entities.PreferencesEntity;
import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.navigation.entities.RadiosMenuEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.MySpinUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class DrawerMainActivity extends BaseActivity
        implements ServiceConnection, NavigationListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks, MySpinServerSDK.ConnectionStateListener {

    /**
     * Looked up from the layout in onCreate, but only after showFragmentForOption has already run
     * once; that is why showFragmentForOption falls back to an empty title while this is still
     * null.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Binding handle returned by Utils.bindToService and released in onDestroy.
     */
    private Utils.ServiceToken mServiceToken;
    /**
     * Set only by the onboarding branch for behavior 0 and cleared by the first LOCATION_UPDATED
     * broadcast, so the default country code is recalculated at most once per activity instance
     * after that location request.
     */
    private boolean mShouldRecalcCountry;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it runs for the whole life of the
     * activity, not just while it is visible. On connect it dismisses the no-network dialog and
     * shows a snackbar only when Utils returns a non-null message; on disconnect it shows the
     * dialog.
     */
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.isNetworkConnected(context)) {
                MyApplication.getInstance().dismissNoNetworkDialog();

                String message = Utils.getNetworkChangedMessage(context);
                if (message != null) {
                    Utils.showSnackbar(DrawerMainActivity.this, message);
                }
            } else {
                MyApplication.getInstance().showNoNetworkDialog(DrawerMainActivity.this);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back button is being pressed: check the following elements in order:
        // Navigation Drawer -> Expanded Panel -> default back, then reset to the main option (Favorites)

        if(mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else if (isPanelClosed()) {
            super.onBackPressed();

            // After the default back handling, the drawer selection, screen report and toolbar
            // title are reset to the home option, whatever content the back stack now shows.
            String title = mNavigationDrawerFragment.getOptionTitle(NavigationManager.OPTION_HOME);
            mNavigationDrawerFragment.setCurrentOption(NavigationManager.OPTION_HOME);
            reportScreen(NavigationManager.OPTION_HOME);
            setupActionBar(title);
        } else {
            // The player panel is expanded, so this back press only collapses it and leaves the
            // back stack untouched.
            closePanel();
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so these events are handled only while the
     * activity is started. A null intent or action is ignored, and unmatched actions fall through
     * the switch.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            Bundle bundle = intent != null ? intent.getExtras() : null;

            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED":
                        // A badge broadcast without extras is ignored. Otherwise the badge int
                        // selects both the title string and the icon for the snackbar, and the
                        // snackbar's action opens BadgesActivity.
                        if (bundle != null) {
                            int badgeEnum = bundle.getInt("com.garlano.mytuner.badge.BADGE_TASK_COMPLETED.BADGE");
                            String badgeTitle = getString(BadgesHelpers.getBadgeTitleRes(badgeEnum));
                            String message = getString(R.string.TRANS_BADGE_MESSAGE, badgeTitle);
                            int badgeDrawable = BadgesHelpers.getBadgeIconRes(badgeEnum);

                            Utils.showSnackbar(DrawerMainActivity.this, message, "See progress",
                                    badgeDrawable, new Utils.SnackbarCallback() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            Intent badgesIntent = new Intent(DrawerMainActivity.this, BadgesActivity.class);
                                            startActivity(badgesIntent);
                                        }


                                        @Override
                                        public void onDismissed(Snackbar snackbar) {
                                        }
                                    });
                        }
                        break;

                    case "com.garlano.mytuner.events.SHOW_RATER":
                        AppSettingsManager.getInstance().showRater(DrawerMainActivity.this);
                        break;

                    case "com.garlano.mytuner.location.LOCATION_UPDATED":
                        if (mShouldRecalcCountry) {
                            mShouldRecalcCountry = false;
                            Preferences.recalcDefaultCountryCode();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Order matters here: the home content is shown right after the layout is inflated, before the
     * toolbar and drawer fragment are wired. setupActionBar checks for a null action bar, so
     * calling it this early is tolerated.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer_main);

        // Passing false keeps home off the back stack, so it forms the base that later options
        // stack on.
        showFragmentForOption(NavigationManager.OPTION_HOME, false);

        BadgesHelpers.setupInitialBadges(MyApplication.getInstance().getDaoSession());

        // Register with the mySPIN car integration
        MySpinUtils.registerApplication(getApplication());

        // Tablets and TV follow the full sensor for rotation; every other device is locked to
        // portrait.
        if (MyApplication.getInstance().isTablet() || MyApplication.getInstance().isTV()) {
            //noinspection ResourceType
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        AdManager.getInstance().onCreate(this, R.id.banner_container);

        // Setup service connection
        if (mServiceToken != null) {
            // Runs only when a token is already held; the binding below replaces it, so the
            // activity keeps a single binding.
            Utils.unbindFromService(mServiceToken);
        }
        mServiceToken = Utils.bindToService(this, this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // Any Throwable from attaching the toolbar is swallowed, and setupActionBar still writes
        // the title into the toolbar_title view.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable ignore) {
        }

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        SlidingUpPanelLayout slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Handed to BaseActivity; onServiceConnected later decides whether the panel is enabled.
        setSlidingUpPanel(slidingPanel);

        EventsHelper.registerNetworkConnectivityListener(this, mNetworkStateReceiver);
    }

    @SuppressWarnings("NeedCheck")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location permission results go to MytunerLocationManager after the base handling, with
        // the trailing true passed through as is.
        MytunerLocationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults, true);
    }

    protected void onDestroy() {
        // Undoes what onCreate set up: the service binding, the ad banner and the network
        // receiver.
        super.onDestroy();
        Utils.unbindFromService(mServiceToken);
        AdManager.getInstance().onDestroy();
        EventsHelper.unregisterNetworkConnectivityListener(this, mNetworkStateReceiver);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        if (mNavigationDrawerFragment != null) {
            // The back stack is cleared before each drawer pick, so every pick starts fresh. Only
            // non-home options are stacked; a back press from one of them pops to the base
            // content, and onBackPressed then labels it as home.
            NavigationManager.clearBackstack(this);
            int option = mNavigationDrawerFragment.getItemOption(position);
            showFragmentForOption(option, option != NavigationManager.OPTION_HOME);
        }
    }

    protected void onStart() {
        super.onStart();

        // Initialize billing manager
        BillingManager.getInstance().onStart(this);

        // Service
        MyApplication.getInstance().startUpdateService();

        // Analytics init/report
        AnalyticsManager.getInstance().onMainActivityStart(this);

        // Banner ads
        AdManager.getInstance().onStart(this, R.id.banner_container);

        // Opened with a radio id (e.g. from a link)
        long radioId = getIntent() != null ? getIntent().getLongExtra("intent_radio_id", -1) : -1;
        // Any radio id extra other than the -1 default means the activity was opened for a
        // specific radio. The drawer is told to search the country, and onboarding is skipped.
        boolean shouldSearchCountry = (radioId != -1);

        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), shouldSearchCountry);

        // Set up core broadcast listeners
        EventsHelper.registerReceiver(this, mEventReceiver, "com.garlano.mytuner.location.LOCATION_UPDATED",
                "com.garlano.mytuner.events.SHOW_RATER", "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED");

        // Onboarding (1st run)
        boolean alreadyOnboarded = Preferences.getBooleanSetting(R.string.pref_key_finished_onboarding, false);
        int onboardingBehavior = Utils.getOnboardingBehavior();

        // Onboarding runs only when there is no radio id, the finished flag is unset and the
        // session count is at most 1. Behavior 0 requests a location and arms the country
        // recalculation; behavior 2 shows the countries dialog and also requests a location. Any
        // other value, for example 1, does neither and leaves ab null.
        if (!shouldSearchCountry && !alreadyOnboarded && AnalyticsManager.getInstance().getSessionsCount() <= 1) {
            String ab = null;

            switch (onboardingBehavior) {
                case 0:
                    MytunerLocationManager.triggerLocationUpdate(this);
                    ab = "NONE";
                    mShouldRecalcCountry = true;
                    break;
                case 2:
                    Utils.showCountriesDialog(this, true);
                    MytunerLocationManager.triggerLocationUpdate(this);
                    ab = "COUNTRY_LIST";
                    break;
            }

            // Set whatever the behavior was, so this block runs at most once per install's
            // preferences.
            Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);

            if (ab != null) {
                // The chosen variant label is sent both as an analytics event and as a Firebase
                // user property under the same name.
                AnalyticsManager.getInstance().reportEvent("AndroidOnboardingTest", ab, "", 0);
                FirebaseAnalytics.getInstance(this).setUserProperty("AndroidOnboardingTest", ab);
            }
        }
    }

    @Override
    protected void onStop() {
        // Mirrors onStart for billing, analytics, ads and the event receiver.
        super.onStop();

        // Billing manager
        BillingManager.getInstance().onStop();

        // Analytics reporting
        AnalyticsManager.getInstance().onMainActivityStop(this);

        // Banner ads
        AdManager.getInstance().onStop();

        // Event receiver
        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    /**
     * Hides the built-in title and icon, then writes into the custom toolbar_title view instead. A
     * null title becomes an empty string, and a missing view is skipped.
     */
    public void setupActionBar(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle("");
            actionBar.setIcon(null);
        }
        TextView actionBarTitleView = (TextView) getWindow().findViewById(R.id.toolbar_title);
        if (actionBarTitleView != null) {
            actionBarTitleView.setText(title != null ? title : "");
        }
    }

    /**
     * Reports the screen before building anything, then reads the default country once for the
     * entities that filter by it. An option outside the cases leaves entity null, so nothing is
     * shown and the title stays unchanged. For example, OPTION_PODCASTS yields a PodcastEntity
     * whose next entity is a PodcastEpisodeEntity, filtered by that country.
     */
    private void showFragmentForOption(int option, boolean addToBackstack) {
        reportScreen(option);

        Country country = Preferences.getDefaultCountry();
        NavigationEntity entity = null;
        switch (option) {
            case NavigationManager.OPTION_HOME: // favorites
                entity = FavoriteTabsEntity.Factory.createTabsFromConfig(this);
                entity.setFilters(null, country);
                break;
            case NavigationManager.OPTION_RADIOS: // radios
                entity = new RadioEntity();
                break;
            case NavigationManager.OPTION_PODCASTS: // podcasts
                entity = new PodcastEntity();
                entity.setNextEntity(new PodcastEpisodeEntity());
                entity.setFilters(null, country);
                break;
            case NavigationManager.OPTION_TOPS: // tops
                // Music apps open the today-by-genre tops list directly; other apps get a tops
                // menu first. Both are filtered by country.
                if (AppSettingsManager.getInstance().isMusicApp()) {
                    entity = new MusicTopsEntity(MusicTopsEntity.Type.TodayGenre);
                    entity.setFilters(null, country);
                } else {
                    entity = new MusicTopsMenuEntity();
                    entity.setFilters(null, country);
                }
                break;
            case NavigationManager.OPTION_FAVORITES: // favorites menu
                entity = new FavoritesMenuEntity();
                break;
            case NavigationManager.OPTION_PREFERENCES: // preferences
                entity = new PreferencesEntity();
                break;
            case NavigationManager.OPTION_BUNDLED_MUSICS: // bundled music
                entity = new BundledMusicEntity();
                break;
            case NavigationManager.OPTION_RADIOS_MENU: // radios menu
                entity = new RadiosMenuEntity();
                entity.setFilters(null, country);
                break;
        }

        if(entity != null) {
            NavigationManager.showFragment(this, entity, R.id.container, addToBackstack, true);
            // The title comes from the drawer for the same option, or is empty on the first call
            // from onCreate, before the drawer fragment is found.
            setupActionBar(mNavigationDrawerFragment != null ? mNavigationDrawerFragment.getOptionTitle(option) : "");
        }
    }

    protected void onResume() {
        super.onResume();

        AnalyticsManager.getInstance().onMainActivityResume(this);

        // The car connection listener is active only between resume and pause, so the switch to
        // CarActivity happens only in the foreground.
        MySpinUtils.registerConnectionStateListener(this);
    }

    protected void onPause() {
        super.onPause();

        AnalyticsManager.getInstance().onMainActivityPause(this);

        MySpinUtils.unregisterConnectionStateListener(this);
    }

    // Additional life cycle manager (see Activity) for Analytics
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AnalyticsManager.getInstance().onConfigurationChanged(newConfig);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing and others
        BillingManager.getInstance().handleBillingActivityResult(requestCode, resultCode, data);
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        // Switches only on a connect while isRadioPro() is true. Clear-top together with new-task
        // starts CarActivity as a fresh root, and this activity finishes so it is not left
        // underneath.
        if(connected && AppSettingsManager.getInstance().isRadioPro()) {
            Intent mainActivityIntent =
                    new Intent(DrawerMainActivity.this, CarActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainActivityIntent);

            finish();
        }
    }

    private void reportScreen(int option) {
        // Home is not tracked. RADIOS and RADIOS_MENU both report "RADIOS", bundled music reports
        // "APP_SONGS", and unknown options report nothing.
        switch (option) {
            case NavigationManager.OPTION_HOME:
                // Not tracked
                break;
            case NavigationManager.OPTION_RADIOS:
                AnalyticsManager.getInstance().reportScreenView("RADIOS");
                break;
            case NavigationManager.OPTION_PODCASTS:
                AnalyticsManager.getInstance().reportScreenView("PODCASTS");
                break;
            case NavigationManager.OPTION_TOPS:
                AnalyticsManager.getInstance().reportScreenView("TOPS");
                break;
            case NavigationManager.OPTION_FAVORITES:
                AnalyticsManager.getInstance().reportScreenView("FAVORITES");
                break;
            case NavigationManager.OPTION_PREFERENCES:
                AnalyticsManager.getInstance().reportScreenView("PREFERENCES");
                break;
            case NavigationManager.OPTION_BUNDLED_MUSICS:
                AnalyticsManager.getInstance().reportScreenView("APP_SONGS");
                break;
            case NavigationManager.OPTION_RADIOS_MENU:
                AnalyticsManager.getInstance().reportScreenView("RADIOS");
                break;
        }
    }

    @Override
    public void onItemClicked(Fragment fragment, NavigationEntityItem dataObject) {

    }

    @Override
    public void onBackClicked(Fragment fragment) {
        // Pops synchronously, so the previous fragment is back in place when this returns.
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onCloseClicked(Fragment fragment) {
        // Throws unconditionally if it is ever invoked.
        throw new RuntimeException("Should never be called!");
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The panel is enabled only when the static service instance exists and has a current
        // playable. The broadcast then prompts player-related listeners to refresh.
        setSlidingUpPanelEnabled(MediaService.sService != null &&
                MediaService.sService.getCurrentPlayable() != null);
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.EVENT_PLAYER_UPDATE_RELATED");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

    }

    @Override
    public void onScroll(Fragment fragment) {
    }
}
