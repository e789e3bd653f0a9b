/*
 * Coordinates ads through one shared instance driven by activity lifecycle calls. onCreate starts
 * the ad SDKs, creates the interstitial and banner wrappers on non-TV devices, and requests ad
 * settings from the server. The response fills the app-banner list, the settings values and the
 * network orders, and then setupWrappers passes those orders to the wrappers. Create and start
 * counters let several activities share the wrappers, so they are stopped or destroyed only when
 * the count drops to zero. The State value and the free-app check together decide whether settings
 * are fetched and whether ads are shown.
 */
package com.garlano.ituner.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.banners.BannerWrapper;
import com.garlano.ituner.ad.interstitials.InterstitialWrapper;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.android.gms.ads.MobileAds;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.millennialmedia.MMSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Network names are the keys used in the priority arrays and by BannerBase.Factory to choose a
 * concrete banner class.
 */
public class AdManager {
    public static final String NETWORK_ADMOB_1 = "admob";
    public static final String NETWORK_ADMOB_2 = "admob_2";
    public static final String NETWORK_ADMOB_3 = "admob_3";
    public static final String NETWORK_ADMOB_4 = "admob_4";
    public static final String NETWORK_ADMOB_5 = "admob_5";
    public static final String NETWORK_ADMOB_CROSS_SELLING = "admob_cross_selling";
    public static final String NETWORK_MOPUB = "mopub";
    public static final String NETWORK_FACEBOOK = "facebook";
    public static final String NETWORK_AMAZON = "amazon";
    /**
     * Default order for interstitials, with Amazon tried last; used until the server sends its own
     * order.
     */
    private static final String[] INTERSTITIAL_PRIORITIES = new String[]{
        NETWORK_ADMOB_1,
        NETWORK_ADMOB_2,
        NETWORK_ADMOB_3,
        NETWORK_ADMOB_4,
        NETWORK_ADMOB_5,
        NETWORK_AMAZON
    };
    /**
     * Default order for banners, with Amazon tried first.
     */
    private static final String[] BANNER_PRIORITIES = new String[]{
        NETWORK_AMAZON,
        NETWORK_ADMOB_1,
        NETWORK_ADMOB_2,
        NETWORK_ADMOB_3,
        NETWORK_ADMOB_4,
        NETWORK_ADMOB_5
    };
    private static final String[] TV_ADS_PRIORITIES = new String[]{};
    private static final int DEFAULT_SHOW_INTERSTITIAL_EVERY = 3;
    private static AdManager sInstance = null;
    /**
     * Static, so the last order received from the server is kept across onDestroy and onCreate.
     */
    private static String[] mInterstitialPriorities = INTERSTITIAL_PRIORITIES;
    private static String[] mBannerPriorities = BANNER_PRIORITIES;
    private State mState = State.NotInitialized;
    /**
     * Number of onCreate calls not yet matched by onDestroy; wrappers are torn down only when it
     * falls to zero or below.
     */
    private int mCreatedCount = 0;
    private int mStartedCount = 0;
    private InterstitialWrapper mInterstitialWrapper;
    private BannerWrapper mBannerWrapper;
    private APIResponse.AdSettingsValues mAdSettingsValues;

    /**
     * Filled from the ad settings response and read by getRandomAppBanner, which locks on this
     * list.
     */
    private final List<APIResponse.AppBanner> mAppBanners = new ArrayList<>();

    public static AdManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdManager();
        }
        return sInstance;
    }

    /**
     * Each call counts one more creator, reuses wrappers that already exist and sends a fresh
     * settings request.
     */
    public synchronized void onCreate(final Activity activity, final int adContainerId) {
        mCreatedCount++;
        Utils.reportAdblockerPresence();

        // initialize Millennial SDK, ignoring any failure
        try {
            // Any exception from Millennial initialization is swallowed, so that SDK failing does
            // not stop the rest of ad setup.
            MMSDK.initialize(activity);
        } catch (Exception ignore) {
        }

        MobileAds.initialize(activity.getApplicationContext());

        MobileAds.setAppVolume(0.f);

        // On TV no wrappers are created, so later start, stop and setup calls have nothing to act
        // on.
        if (!MyApplication.getInstance().isTV()) {
            if (mInterstitialWrapper == null) {
                mInterstitialWrapper = new InterstitialWrapper();
            }
            mInterstitialWrapper.onCreate();
            if (mBannerWrapper == null) {
                mBannerWrapper = new BannerWrapper();
            }
            mBannerWrapper.onCreate();
        }
        mState = State.Initialized;
        // mState was just set to Initialized, so in effect this checks only whether the app is the
        // free edition; paid builds never fetch ad settings.
        if (isInitialized()) {
            Futures.addCallback(API.getAdSettings(AppSettingsManager.getInstance().getAppCodename()),
                    new FutureCallback<APIResponse.AdSettings>() {
                        @Override
                        public void onSuccess(APIResponse.AdSettings response) {
                            // A null response changes nothing and also skips setupWrappers, so the
                            // wrappers keep whatever they were last given.
                            if (response != null) {
                                if (response.mAppBanners != null) {
                                    mAppBanners.clear();
                                    synchronized (mAppBanners) {
                                        mAppBanners.addAll(response.mAppBanners);
                                    }
                                }
                                mAdSettingsValues = response.mAdSettingsValues;
                                // An order the answer lacks resets to its default.
                                mInterstitialPriorities = response.mAdNetworkPriorities != null && response.mAdNetworkPriorities.mInterstitialPriorities != null ?
                                        response.mAdNetworkPriorities.mInterstitialPriorities :
                                        INTERSTITIAL_PRIORITIES;
                                mBannerPriorities = response.mAdNetworkPriorities != null && response.mAdNetworkPriorities.mBannerPriorities != null ?
                                        response.mAdNetworkPriorities.mBannerPriorities :
                                        BANNER_PRIORITIES;
                                setupWrappers(activity, adContainerId);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // On failure the wrappers are still set up, using the default orders
                            // or those from an earlier response.
                            setupWrappers(activity, adContainerId);
                        }
                    });
        }
    }

    /**
     * Once the last creator is gone, the wrappers are destroyed and nulled, so the next onCreate
     * builds new ones.
     */
    public synchronized void onDestroy() {
        mCreatedCount--;
        if (mCreatedCount <= 0) {
            mState = State.NotInitialized;
            if (mInterstitialWrapper != null) {
                mInterstitialWrapper.onDestroy();
                mInterstitialWrapper = null;
            }
            if (mBannerWrapper != null) {
                mBannerWrapper.onDestroy();
                mBannerWrapper = null;
            }
        }
    }

    /**
     * Stopping the last started activity drops the state back to Initialized, not NotInitialized,
     * because the wrappers still exist.
     */
    public synchronized void onStop() {
        mStartedCount--;
        if (mStartedCount <= 0) {
            mState = State.Initialized;
            if (mInterstitialWrapper != null) {
                mInterstitialWrapper.onStop();
            }
            if (mBannerWrapper != null) {
                mBannerWrapper.onStop();
            }
        }
    }

    /**
     * Example: two started activities give a count of 2, and a single onStop leaves 1, so ads keep
     * running.
     */
    public synchronized void onStart(final Activity activity, final int adContainerId) {
        mStartedCount++;
        mState = State.Running;
        final ViewGroup adView = (ViewGroup) activity.findViewById(adContainerId);
        // The state is already Running here, so this comes down to the free-app check: paid builds
        // hide the ad container.
        if (!isRunning()) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } else {
            if (mInterstitialWrapper != null) {
                mInterstitialWrapper.onStart(activity, mInterstitialPriorities);
            }
            if (mBannerWrapper != null) {
                // The banner starts only when the activity has the container view; otherwise the
                // banner wrapper stays idle.
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                    mBannerWrapper.onStart(activity, adView, mBannerPriorities);
                }
            }
        }
    }

    /**
     * Called from the settings callback with the current priorities; synchronized so it cannot
     * interleave with the lifecycle methods.
     */
    public synchronized void setupWrappers(Activity activity, int adContainerId) {
        if (mInterstitialWrapper != null) {
            mInterstitialWrapper.setup(activity, mInterstitialPriorities);
        }
        final ViewGroup adView = (ViewGroup) activity.findViewById(adContainerId);
        if (mBannerWrapper != null && adView != null) {
            mBannerWrapper.setup(activity, adView, mBannerPriorities);
        }
    }

    public void showInterstitialForZapping() {
        boolean didBuyInapp = Preferences.getBooleanSetting(R.string.pref_key_other_did_buy_inapp, false);
        // The play event is reported before the running check, so it is sent even when no
        // interstitial can be shown.
        AnalyticsManager.getInstance().reportEvent("USER_INTERACTION", "PLAY", didBuyInapp ? "INAPP" : "NO INAPP", 0L);
        if (!isRunning() || mInterstitialWrapper == null) {
            return;
        }
        mInterstitialWrapper.forceShowInterstitial();
    }

    /**
     * No pre-roll is shown; the handler is told at once that it has finished.
     */
    public void showTvPreroll(TVPrerollHandler handler) {
        handler.onFinished();
    }

    private boolean isRunning() {
        return (mState == State.Running && AppSettingsManager.getInstance().isFree());
    }

    private boolean isInitialized() {
        return (mState == State.Initialized && AppSettingsManager.getInstance().isFree());
    }

    /**
     * Picks uniformly among the cached app banners, or returns null when the server sent none.
     */
    public APIResponse.AppBanner getRandomAppBanner() {
        synchronized (mAppBanners) {
            APIResponse.AppBanner appBanner = null;
            if (!mAppBanners.isEmpty()) {
                int rnd = new Random().nextInt(mAppBanners.size());
                appBanner = mAppBanners.get(rnd);
            }
            return appBanner;
        }
    }

    /**
     * Example: with no settings, or no interval in them, this returns 3; a server value of 5
     * returns 5.
     */
    public int getClicksNeededForZapping() {
        int value = DEFAULT_SHOW_INTERSTITIAL_EVERY;
        if (mAdSettingsValues != null && mAdSettingsValues.mShowInterstitialEvery != null) {
            value = mAdSettingsValues.mShowInterstitialEvery;
        }
        return value;
    }

    public enum State {
        NotInitialized,
        Initialized,
        Running
    }

    public interface TVPrerollHandler {
        void onFinished();
    }
}
