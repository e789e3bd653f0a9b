/*
 * Tablet home screen: a favorites tab panel stays in the secondary container, while menu options
 * open content fragments in the main container above a dimming overlay. The overlay follows the
 * back stack, showing whenever it holds entries. Tapping the overlay, pressing back at depth one,
 * or a close request from a fragment clears the stack and returns to the home option. Lifecycle
 * callbacks are forwarded to the ad, billing, analytics, Chromecast and location singletons. Two
 * broadcast receivers handle network changes and app events, and onStart runs a one-time
 * onboarding step on a first session.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.BundledMusicEntity;
import com.garlano.ituner.navigation.entities.FavoriteTabsEntity;
import com.garlano.ituner.navigation.entities.FavoritesMenuEntity;
import com.garlano.ituner.navigation.entities.MusicTopsMenuEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.navigation.entities.PreferencesEntity;
import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.navigation.entities.RadiosMenuEntity;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TabletMainActivity extends AppCompatActivity implements NavigationListener {

    /**
     * Handle from the service bind in onCreate, released in onDestroy.
     */
    private Utils.ServiceToken mServiceToken;
    /**
     * Option last opened through showFragmentForOption; reset to OPTION_HOME whenever content is
     * closed.
     */
    private int mCurrentOption = NavigationManager.OPTION_HOME;
    /**
     * May be null if the layout lacks the overlay view, so every use checks for null first.
     */
    private View mOverlay;
    /**
     * Set only by onboarding behavior 0, so that exactly one later LOCATION_UPDATED broadcast
     * recalculates the default country.
     */
    private boolean mShouldRecalcCountry;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the overlay dismisses all content, the same as a close request.
            if (v.getId() == R.id.tablet_container_secondary_overlay) {
                closeAllContentFragments();
            }
        }
    };

    /**
     * Registered from onCreate to onDestroy, so it reacts even while the activity is stopped. On
     * reconnect it dismisses the no-network dialog and shows a snackbar only when a change message
     * exists; on disconnect it shows the dialog.
     */
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.isNetworkConnected(context)) {
                MyApplication.getInstance().dismissNoNetworkDialog();
                String message = Utils.getNetworkChangedMessage(context);
                if (message != null) {
                    Utils.showSnackbar(TabletMainActivity.this, message);
                }
            } else {
                MyApplication.getInstance().showNoNetworkDialog(TabletMainActivity.this);
            }
        }
    };

    /**
     * Registered only between onStart and onStop, so these events are not handled while the
     * activity is stopped.
     */
    private final BroadcastReceiver mEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            Bundle extras = intent != null ? intent.getExtras() : null;
            // A null intent or an action-less intent is ignored.
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.location.LOCATION_UPDATED":
                        if (mShouldRecalcCountry) {
                            // The flag is cleared before recalculating, so later location updates
                            // do not trigger another recalculation.
                            mShouldRecalcCountry = false;
                            Preferences.recalcDefaultCountryCode();
                        }
                        break;
                    case "com.garlano.mytuner.events.SHOW_RATER":
                        AppSettingsManager.getInstance().showRater(TabletMainActivity.this);
                        break;
                    case "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED":
                        if (extras != null) {
                            // Bundle.getInt returns 0 when the key is missing; with no extras at
                            // all, no snackbar is shown.
                            int id = extras.getInt("com.garlano.mytuner.badge.BADGE_TASK_COMPLETED.BADGE");

                            String badgeName = TabletMainActivity.this.getString(BadgesHelpers.getBadgeTitleRes(id));
                            String message = TabletMainActivity.this.getString(R.string.TRANS_BADGE_MESSAGE, badgeName);


                            // Dismissal does nothing; the action button opens BadgesActivity.
                            Utils.showSnackbar(TabletMainActivity.this, message, "See progress", BadgesHelpers.getBadgeIconRes(id), new Utils.SnackbarCallback() {
                                @Override
                                public void onDismissed(Snackbar snackbar) {}

                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    Intent intent = new Intent(TabletMainActivity.this, BadgesActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private final FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Keeps the overlay visible exactly while the back stack has at least one entry; for
            // example, popping the last entry hides it.
            toggleOverlay(getSupportFragmentManager().getBackStackEntryCount() > 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_tablet_main);

        //Badges
        BadgesHelpers.setupInitialBadges(MyApplication.getInstance().getDaoSession());

        setupViews();

        // The favorites tabs built from config fill the secondary container, filtered by the
        // current default country.
        FavoriteTabsEntity navigationEntity = FavoriteTabsEntity.Factory.createTabsFromConfig(this);
        navigationEntity.setFilters(null, Preferences.getDefaultCountry());
        NavigationManager.showFragment(this, navigationEntity, R.id.tablet_container_secondary, false, true, -1);

        AdManager.getInstance().onCreate(this, R.id.banner_container);

        // On a fresh instance the token is still null; this only releases a binding left by an
        // earlier onCreate before rebinding.
        if (mServiceToken != null) {
            Utils.unbindFromService(mServiceToken);
        }

        mServiceToken = Utils.bindToService(this);

        // Paired with the removal in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

        EventsHelper.registerNetworkConnectivityListener(this, mNetworkStateReceiver);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Chromecast handles key events first; normal dispatch runs only when it does not consume
        // the event.
        return ChromecastManager.getInstance().dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unbindFromService(mServiceToken);
        AdManager.getInstance().onDestroy();

        getSupportFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);

        EventsHelper.unregisterNetworkConnectivityListener(this, mNetworkStateReceiver);
    }

    @Override
    public void onBackPressed() {
        // At depth one, content is closed through closeAllContentFragments, which also hides the
        // overlay and resets the option, instead of a plain pop. Deeper stacks and an empty stack
        // use the default handling.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            closeAllContentFragments();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BillingManager.getInstance().onStart(this);
        MyApplication.getInstance().startUpdateService();
        AnalyticsManager.getInstance().onMainActivityStart(this);
        AdManager.getInstance().onStart(this, R.id.banner_container);

        // Unregistered again in onStop.
        EventsHelper.registerReceiver(this, mEventsReceiver,
                "com.garlano.mytuner.location.LOCATION_UPDATED",
                "com.garlano.mytuner.events.SHOW_RATER",
                "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED");

        // A radio id other than the default -1 marks a launch from a link, which skips onboarding;
        // with no intent or no extra the id is -1 and cameFromLink is false.
        long launchRadioId = getIntent() != null ? getIntent().getLongExtra("intent_radio_id", -1) : -1;
        boolean cameFromLink = (launchRadioId != -1);

        boolean finishedOnboarding = Preferences.getBooleanSetting(R.string.pref_key_finished_onboarding, false);
        int onboardingBehavior = Utils.getOnboardingBehavior();

        // Onboarding runs only if the launch is not from a link, onboarding has not finished, and
        // the session count is at most 1.
        if (!cameFromLink && !finishedOnboarding && AnalyticsManager.getInstance().getSessionsCount() <= 1) {

            String testVariation = null;

            // Apply test
            switch (onboardingBehavior) {
                // Behavior 0 only requests a location update and defers the country choice to the
                // LOCATION_UPDATED broadcast. Behavior 2 shows the countries dialog and also
                // requests location. Any other value does nothing here.
                case 0:
                    MytunerLocationManager.triggerLocationUpdate(this);
                    testVariation = "NONE";
                    mShouldRecalcCountry = true;
                    break;
                case 2:
                    Utils.showCountriesDialog(this, true);
                    MytunerLocationManager.triggerLocationUpdate(this);
                    testVariation = "COUNTRY_LIST";
                    break;
            }

            // Marked finished whatever the behavior, so later starts skip this block.
            Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);

            // Only behaviors 0 and 2 set a variation, so only they are reported to analytics and
            // stored as a Firebase user property.
            if (testVariation != null) {
                // Report test category/variation loaded
                AnalyticsManager.getInstance().reportEvent("AndroidOnboardingTest", testVariation, "", 0L);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.setUserProperty("AndroidOnboardingTest", testVariation);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        BillingManager.getInstance().onStop();
        AnalyticsManager.getInstance().onMainActivityStop(this);
        AdManager.getInstance().onStop();

        // Matches the registration in onStart.
        EventsHelper.unregisterReceiver(this, mEventsReceiver);
    }

    private void setupViews() {
        mOverlay = findViewById(R.id.tablet_container_secondary_overlay);

        if (mOverlay != null) {
            mOverlay.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Maps a menu option to its navigation entity and reports a screen view. Podcasts chain to an
     * episode entity, and podcasts, tops and the radios menu are filtered by the default country.
     * An unknown option leaves the entity null, so nothing happens: the stack is not cleared and
     * the current option is unchanged.
     */
    private void showFragmentForOption(int option) {
        Country selectedCountry = Preferences.getDefaultCountry();
        NavigationEntity<?> navigationEntity = null;

        switch (option) {
            case NavigationManager.OPTION_RADIOS:
                AnalyticsManager.getInstance().reportScreenView("RADIOS");
                navigationEntity = new RadioEntity();
                break;
            case NavigationManager.OPTION_PODCASTS:
                AnalyticsManager.getInstance().reportScreenView("PODCASTS");
                navigationEntity = new PodcastEntity();
                navigationEntity.setNextEntity(new PodcastEpisodeEntity());
                navigationEntity.setFilters(null, selectedCountry);
                break;
            case NavigationManager.OPTION_TOPS:
                AnalyticsManager.getInstance().reportScreenView("TOPS");
                navigationEntity = new MusicTopsMenuEntity();
                navigationEntity.setFilters(null, selectedCountry);
                break;
            case NavigationManager.OPTION_FAVORITES:
                AnalyticsManager.getInstance().reportScreenView("FAVORITES");
                navigationEntity = new FavoritesMenuEntity();
                break;
            case NavigationManager.OPTION_PREFERENCES:
                AnalyticsManager.getInstance().reportScreenView("PREFERENCES");
                navigationEntity = new PreferencesEntity();
                break;
            case NavigationManager.OPTION_BUNDLED_MUSICS:
                AnalyticsManager.getInstance().reportScreenView("APP_SONGS");
                navigationEntity = new BundledMusicEntity();
                break;
            case NavigationManager.OPTION_RADIOS_MENU:
                AnalyticsManager.getInstance().reportScreenView("RADIOS");
                navigationEntity = new RadiosMenuEntity();
                navigationEntity.setFilters(null, selectedCountry);
                break;
            case NavigationManager.OPTION_SEARCH:
                AnalyticsManager.getInstance().reportScreenView("SEARCH");
                navigationEntity = new SearchEntity();
                break;

        }

        if (navigationEntity != null) {
            // The back stack is cleared first, so opening a new option replaces any content chain
            // already showing instead of stacking on it.
            NavigationManager.clearBackstack(this);
            NavigationManager.showFragment(this, navigationEntity, R.id.container, true, false);

            mCurrentOption = option;

            // Shown directly here, besides the back-stack listener, so the overlay is visible as
            // soon as content opens.
            toggleOverlay(true);
        }
    }

    /**
     * Clears every content fragment, hides the overlay and resets the current option; used for
     * overlay taps, close requests and back at depth one.
     */
    private void closeAllContentFragments() {
        NavigationManager.clearBackstack(this);
        toggleOverlay(false);
        mCurrentOption = NavigationManager.OPTION_HOME;
    }

    private void toggleOverlay(boolean show) {
        if (mOverlay != null) {
            mOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume uses the main-activity analytics hook, while pause below uses the generic
        // activity hook.
        AnalyticsManager.getInstance().onMainActivityResume(this);
        ChromecastManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsManager.getInstance().onActivityPause(this);
        ChromecastManager.getInstance().onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AnalyticsManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to billing, which decides whether the request code is its
        // own.
        BillingManager.getInstance().handleBillingActivityResult(requestCode, resultCode, data);
    }

    public void goToSettings() {
        // Public entry point that opens preferences as content over the overlay, clearing whatever
        // content was showing.
        showFragmentForOption(NavigationManager.OPTION_PREFERENCES);
    }

    @Override
    public void onBackClicked(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // With more than one entry, the top is popped immediately; with one or none, all content
        // closes.
        if (fm.getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            closeAllContentFragments();
        }
    }

    @Override
    public void onCloseClicked(Fragment fragment) {
        closeAllContentFragments();
    }

    /**
     * No scroll handling on tablet.
     */
    @Override
    public void onScroll(Fragment fragment) {

    }

    /**
     * Item clicks are not handled by this activity.
     */
    @Override
    public void onItemClicked(Fragment fragment, NavigationEntityItem item) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to the location manager after the default handling.
        MytunerLocationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults, true);
    }
}
