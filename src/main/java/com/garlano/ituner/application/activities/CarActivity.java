/*
 * Hosts the in-car screen. It registers the app with MySpinServerSDK, binds to the media service
 * and builds a five-tab FragmentTabHost (stations, favorites, recents, podcasts, search). From
 * onStart to onStop, two broadcast receivers pass player-error and network-change messages to
 * showErrorMessage, which shows a banner and may hide it after three seconds through a shared
 * Handler. From onResume to onPause, the activity listens for connection state. A disconnect while
 * AppSettingsManager.isFree() is false stops playback and swaps this screen for the main activity.
 * On start it asks the media service to reopen the last station if nothing is playing or loading.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.car.CarFavoriteFragment;
import com.garlano.ituner.application.fragments.car.CarPodcastFragment;
import com.garlano.ituner.application.fragments.car.CarRecentFragment;
import com.garlano.ituner.application.fragments.car.CarSearchFragment;
import com.garlano.ituner.application.fragments.car.CarStationsFragment;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.ui.view.QuickSandTextView;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.bosch.myspin.chinese.PinyinKeyboardFactory;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

public class CarActivity extends AppCompatActivity implements MySpinServerSDK.ConnectionStateListener {

    /**
     * Shared by every showErrorMessage call, so a new message can cancel the pending hide of an
     * earlier one; removeCallbacksAndMessages(null) clears everything queued on it.
     */
    private final Handler mErrorMessageHandler = new Handler();
    /**
     * Token from Utils.bindToService in onCreate, handed back to Utils.unbindFromService in
     * onDestroy.
     */
    private Utils.ServiceToken mServiceToken;

    // Event related
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is treated as a non-matching action. Player errors auto-hide, but with
            // ignoreIfUp false they are dropped while a banner is already visible.
            if ("com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE".equals(intent != null ? intent.getAction() : null)) {
                String errorMessage = intent.getStringExtra("com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE.MESSAGE");
                showErrorMessage(errorMessage, true, false);
            }
        }
    };

    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When connected, a message is shown only if Utils returns one, and it auto-hides.
            // When disconnected, the message stays up with hideDelay false until a later call
            // replaces or hides it. Both cases pass ignoreIfUp true, so they overwrite any visible
            // banner.
            String message = Utils.getNetworkChangedMessage(context);
            if (Utils.isNetworkConnected(context)) {
                if (message != null) {
                    showErrorMessage(message, true, true);
                }
            } else {
                showErrorMessage(message, false, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car);

        try {
            // Registration and the pinyin keyboard init share one try, so if registerApplication
            // throws MySpinException the keyboard init is skipped and the failure is only logged.
            MySpinServerSDK.sharedInstance().registerApplication(getApplication());
            // Init pinyin keyboard factory in order to provide Chinese keyboards to user if needed (only once needed, usually here on startup)
            PinyinKeyboardFactory.init();
        } catch (MySpinException e) {
            e.printStackTrace();
        }

        // Releases any earlier binding before binding again, so only one token is held.
        if (mServiceToken != null) {
            Utils.unbindFromService(mServiceToken);
        }
        mServiceToken = Utils.bindToService(this);

        // Runs after setContentView so findViewById can locate the tab host.
        setupTabs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unbindFromService(mServiceToken);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registered here and removed in onPause, so disconnect handling runs only while the
            // activity is resumed.
            MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers live from onStart to onStop, matching unregisterReceivers there.
        registerReceivers();

        MyApplication.getInstance().startUpdateService();

        // Skipped when the static sService is null. It is also skipped while the service is
        // playing or loading, so current playback is not interrupted.
        MediaService mediaService = MediaService.sService;
        if (mediaService != null && !mediaService.isPlaying() && !mediaService.isLoading()) {
            mediaService.openLastRadio();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceivers();
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        // When the car is disconnected, the activity needs to close
        boolean isConnected = connected;
        // Only a disconnect acts here, and only when isFree() is false; a connect, or the free
        // case, leaves the activity open.
        if (!isConnected && !AppSettingsManager.getInstance().isFree()) {
            MediaService mediaService = MediaService.sService;
            if (mediaService != null) {
                mediaService.stop("JLR");
            }
            // Back to the main app
            Intent myIntent = new Intent(
                    this,
                    (MyApplication.getInstance().isTablet() ? TabletMainActivity.class : DrawerMainActivity.class));
            startActivity(myIntent);
            finish();
        }
    }

    /**
     * Leaving super uncalled keeps the default finish from running, so in this file the screen
     * closes through onConnectionStateChanged.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled
    }

    /**
     * Each tab's tag and indicator text come from the same translated string resource. Each
     * TabSpec gets a placeholder content factory, while addTab attaches the fragment class shown
     * for that tab. If the layout has no R.id.tabhost, no tabs are set up.
     */
    private void setupTabs(){
        FragmentTabHost fragmentTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
        if (fragmentTabHost != null) {
            fragmentTabHost.setup(this, getSupportFragmentManager());
            final String TAG_STATIONS = getString(R.string.TRANS_DRAWER_ROW_STATIONS);
            final String TAG_FAVORITES = getString(R.string.TRANS_HOME_HEADER_FAVORITES);
            final String TAG_RECENTS = getString(R.string.TRANS_HOME_HEADER_RECENTS);
            final String TAG_PODCASTS = getString(R.string.TRANS_DRAWER_ROW_PODCASTS);
            final String TAG_SEARCH = getString(R.string.TRANS_DRAWER_ROW_SEARCH);

            TabHost.TabSpec stations = fragmentTabHost.newTabSpec(TAG_STATIONS);
            stations.setIndicator(createTabView(this, fragmentTabHost, R.string.TRANS_DRAWER_ROW_STATIONS));
            stations.setContent(new CarActivityTabContentFactory(this));

            TabHost.TabSpec favorites = fragmentTabHost.newTabSpec(TAG_FAVORITES);
            favorites.setIndicator(createTabView(this, fragmentTabHost, R.string.TRANS_HOME_HEADER_FAVORITES));
            favorites.setContent(new CarActivityTabContentFactory(this));

            TabHost.TabSpec recents = fragmentTabHost.newTabSpec(TAG_RECENTS);
            recents.setIndicator(createTabView(this, fragmentTabHost, R.string.TRANS_HOME_HEADER_RECENTS));
            recents.setContent(new CarActivityTabContentFactory(this));

            TabHost.TabSpec podcasts = fragmentTabHost.newTabSpec(TAG_PODCASTS);
            podcasts.setIndicator(createTabView(this, fragmentTabHost, R.string.TRANS_DRAWER_ROW_PODCASTS));
            podcasts.setContent(new CarActivityTabContentFactory(this));

            TabHost.TabSpec search = fragmentTabHost.newTabSpec(TAG_SEARCH);
            search.setIndicator(createTabView(this, fragmentTabHost, R.string.TRANS_DRAWER_ROW_SEARCH));
            search.setContent(new CarActivityTabContentFactory(this));

            // The order of the addTab calls fixes the order of the tabs on screen. Stations is
            // added first, so it becomes the initially selected tab.
            fragmentTabHost.addTab(stations, CarStationsFragment.class, null);
            fragmentTabHost.addTab(favorites, CarFavoriteFragment.class, null);
            fragmentTabHost.addTab(recents, CarRecentFragment.class, null);
            fragmentTabHost.addTab(podcasts, CarPodcastFragment.class, null);
            fragmentTabHost.addTab(search, CarSearchFragment.class, null);

            fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // Pops the back stack down to the entry named FRAGMENT_TAG_PODCASTS and keeps
                    // that entry (flags 0), dropping fragments pushed above it. If no entry has
                    // that name, nothing is popped.
                    getSupportFragmentManager().popBackStackImmediate("FRAGMENT_TAG_PODCASTS", 0);
                }
            });
        }
    }

    private View createTabView(final Context context, ViewGroup root, int labelId) {
        // The root supplies layout params, but attachToRoot is false because the TabHost adds the
        // indicator view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.car_tab_widget_layout, root, false);
        QuickSandTextView tabsText = (QuickSandTextView)view.findViewById(R.id.tabsText);
        tabsText.setText(labelId);
        return view;
    }

    private void registerReceivers() {
        EventsHelper.registerNetworkConnectivityListener(this, mNetworkStateReceiver);
        EventsHelper.registerReceiver(this, mEventReceiver, "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE");
    }

    private void unregisterReceivers() {
        EventsHelper.unregisterNetworkConnectivityListener(this, mNetworkStateReceiver);
        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    /**
     * hideDelay schedules the banner to go GONE after 3000 ms. ignoreIfUp lets a message replace
     * one already visible; otherwise a visible banner blocks the new text. Example: a player error
     * arriving while a network banner shows is discarded, but a network change overwrites a player
     * error. Pending hides are cancelled first, so an older timer cannot hide a sticky message.
     */
    private void showErrorMessage(final String errorMessage, boolean hideDelay, boolean ignoreIfUp) {

        final TextView tvErrorMessage = (TextView) findViewById(R.id.tv_error_message);
        if (tvErrorMessage != null) {
            if (tvErrorMessage.getVisibility() != View.VISIBLE || ignoreIfUp) {
                tvErrorMessage.setText(errorMessage);
                tvErrorMessage.setVisibility(View.VISIBLE);

                // Avoid previous clear message handlers
                mErrorMessageHandler.removeCallbacksAndMessages(null);
                if (hideDelay) {
                    mErrorMessageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvErrorMessage.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
            }
        }
    }

    /**
     * Supplies an empty view with zero minimum width and height for every tag; the visible tab
     * content is the fragment class passed to addTab.
     */
    private static class CarActivityTabContentFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public CarActivityTabContentFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
