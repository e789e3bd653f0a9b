/*
 * Decides when to show a full-screen interstitial ad and keeps one preloaded, trying ad types from
 * a priority array in order. onStart stores the activity and priorities, starts a load and starts
 * a 10-second retry loop. load walks the priority list through onLoadError until one type reports
 * onLoadSuccess or the list wraps back to its start. forceShowInterstitial handles each show
 * request: it checks the time since first launch, a persisted click counter, the interval since
 * the last timer-driven dismissal and a cooldown since any dismissal, then shows now, defers until
 * loading ends, or skips. Dismissal times live in Preferences so the pacing survives restarts, and
 * every dismissal triggers a fresh forced load.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the InterstitialListener of the current ad, so load results and dismissals from
 * whichever type is active come back here.
 */
public class InterstitialWrapper implements InterstitialListener {
        private static final String TAG = InterstitialWrapper.class.getSimpleName();
        private static final long COOLDOWN_TIME = 60000;                    // Minimum time in milliseconds between any interstitial
        private static final long MINIMUM_PLAY_TIME = 600000;               // Minimum time in milliseconds that the user should have seen so we can start showing interstitials
        private static final long INTERVAL = 90000;                         // Base time; it will be modified depending on the user's total number of active sessions
        private static final long MIN_INTERVAL = 120000;                    // Minimum of time spent between interstitials
        private static final long MAX_INTERVAL = 300000;                         // Maximum of time spent between interstitials
        private static final long RETRY_TIME = 10000;                            // Time to retry interstitial fetching if it doesn't arrive to that time

        private final List<String> mCurrentPrioritiesList = new ArrayList<>();  // interstitial types to try, in priority order
        private int mCurrentTypeIndex = 0;                                      // index to the current type of interstitial that the wrapper is trying
        private InterstitialBase mInterstitial;                                 // current interstitial in the priorities list
        /**
         * Moves from NotLoaded to Loading in load(), to Loaded in onLoadSuccess, and back to
         * NotLoaded when every priority failed or on a full reset; a non-forced fetch keeps a
         * Loaded ad.
         */
        private LoadingState mLoadingState = LoadingState.NotLoaded;

        /**
         * Origin of a show request that arrived while loading; onLoadSuccess shows the ad with it,
         * and None means nothing is pending.
         */
        private InterstitialBase.Origin mNextToShowOrigin = InterstitialBase.Origin.None;

        /**
         * True between onStart and onStop or onDestroy; while it is false the retry loop stops
         * rescheduling and showInterstitial does nothing.
         */
        private boolean mIsRunning = false;

        private Activity mActivity;
        private String[] mPriorities;

        /**
         * Bound to the Looper of the thread that builds the wrapper, so retry runnables run on
         * that thread; removeCallbacksAndMessages(null) cancels any pending retry.
         */
        private final Handler mRetryHandler = new Handler();

        /**
         * Only stores references and starts no load, so fetching begins through onStart.
         */
        public void setup(Activity activity, String[] priorities) {
            mActivity= activity;
            mPriorities = priorities;
        }

        public synchronized void onCreate() {
            AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_WRAPPER", "ON_CREATE", "", 0L);

            mIsRunning = false;
        }

        public synchronized void onStart(Activity activity, String[] priorities) {
            AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_WRAPPER", "ON_START", "", 0L);

            setup(activity, priorities);
            mIsRunning = true;

            /* First initializations */
            if (Preferences.getLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, 0) == 0) {
                // Seeds the timed-dismissal time on first start; left at 0, the interval check in
                // forceShowInterstitial would measure from the epoch and a timed show would be due
                // at once.
                Preferences.setLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, System.currentTimeMillis());
            }

            // Not forced, so an ad still Loaded from before onStop is kept instead of reloaded.
            fetchInterstitial(false);
            startRetryTimer();
        }

        public synchronized void onStop() {
            AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_WRAPPER", "ON_STOP", "", 0L);

            // Partial reset keeps the loaded ad and its state, so the next onStart can show it
            // without a new request.
            resetState(false);
            mRetryHandler.removeCallbacksAndMessages(null);
            mIsRunning = false;
        }

        public synchronized void onDestroy() {
            AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_WRAPPER", "ON_DESTROY", "", 0L);

            // Full teardown: the ad is destroyed and the state returns to NotLoaded.
            destroyInterstitial();
            resetState(true);
            mRetryHandler.removeCallbacksAndMessages(null);
            mIsRunning = false;
        }

        /**
         * Starts a fresh pass over the priorities from index 0 unless a loaded ad exists; force
         * discards even a loaded ad, and resetState(force) then sets NotLoaded so load() is
         * allowed to run.
         */
        private void fetchInterstitial(boolean force) {
            if (mLoadingState != LoadingState.Loaded || mInterstitial == null || force ) {
                destroyInterstitial();

                resetState(force);

                mCurrentPrioritiesList.clear();
                // The list is rebuilt from the stored array on every pass, so an array passed to
                // onStart takes effect at the next fetch.
                Collections.addAll(mCurrentPrioritiesList, mPriorities);

                load();
            }
        }

        /**
         * Self-rescheduling loop: every RETRY_TIME (10 s) while running, an ad that has not loaded
         * is discarded and the priority pass restarts, then the next check is queued. Removing
         * earlier callbacks first keeps a single pending check, so each call restarts the
         * 10-second wait.
         */
        private void startRetryTimer() {
            mRetryHandler.removeCallbacksAndMessages(null);
            mRetryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsRunning) {
                        if (mLoadingState != LoadingState.Loaded) {
                            fetchInterstitial(true);
                            Log.e(TAG, "Interstitial took to long to load. Retrying...");
                        }
                        startRetryTimer();
                    }
                }
            }, RETRY_TIME);
        }

        /**
         * The count is stored in Preferences, so clicks add up across restarts until a shown ad
         * resets it.
         */
        private static int incrementAndGetClickCount() {
            int iCount = Preferences.getIntSetting(R.string.pref_key_other_zapping_click_count, 0);
            iCount++;
            Preferences.setIntSetting(R.string.pref_key_other_zapping_click_count, iCount);
            return iCount;
        }

        private static void resetClickCount() {
            Preferences.setIntSetting(R.string.pref_key_other_zapping_click_count, 0);
        }

        /**
         * Shortens the gap between timed shows as sessions grow, clamped to 120000..300000 ms. One
         * session: 90000 / log10(2) ≈ 298973 ms; 4 sessions: 90000 / log10(5) ≈ 128761 ms; 5
         * sessions: 90000 / log10(6) ≈ 115654, raised to 120000, as are all larger counts.
         */
        private long calcInterstitialInterval() {
            return Math.max(
                    Math.min(
                            (int)Math.round(INTERVAL/Math.log10(AnalyticsManager.getInstance().getSessionsCount() + 1)),
                            MAX_INTERVAL
                    ),
                    MIN_INTERVAL
            );
        }

        /**
         * Called for each show opportunity; every call that passes the first three guards counts
         * as one click.
         */
        public synchronized void forceShowInterstitial() {
            if (mActivity == null) {
                AnalyticsManager.getInstance().reportEvent("ZAPPING", "SHOULD_NOT_SHOW", "null activity", 0L);
                return;
            }
            if (mCurrentPrioritiesList.isEmpty()) {
                AnalyticsManager.getInstance().reportEvent("ZAPPING", "SHOULD_NOT_SHOW", "empty priorities", 0L);
                return;
            }
            if (!mIsRunning) {
                AnalyticsManager.getInstance().reportEvent("ZAPPING", "SHOULD_NOT_SHOW", "interstitial wrapper not running", 0L);
                return;
            }

            final int iClickCount = incrementAndGetClickCount();
            final long currentTimeMs = System.currentTimeMillis();
            final boolean bEnoughPlayed;
            final long firstLaunch = Preferences.getLongSetting(R.string.pref_key_first_launch_time, -1);
            // A missing (-1) or future first-launch time skips the 10-minute wait instead of
            // blocking shows.
            boolean bInvalidFirstLaunchTime = (firstLaunch == -1) || (firstLaunch > currentTimeMs);
            if (bInvalidFirstLaunchTime) {
                bEnoughPlayed = true;
            } else {
                // MINIMUM_PLAY_TIME is measured from the first launch time, not from time spent in
                // this session.
                bEnoughPlayed = (currentTimeMs - firstLaunch) >= MINIMUM_PLAY_TIME;
            }

            if (!bEnoughPlayed) {
                AnalyticsManager.getInstance().reportEvent("ZAPPING", "SHOULD_NOT_SHOW", "did not play enough yet", 0L);
                return;
            }

            long interval = calcInterstitialInterval();
            long lastInterstitialDismissed = Preferences.getLongSetting(R.string.pref_key_other_last_interstitial_dismissed, 0);
            long lastForcedInterstitialDismissed = Preferences.getLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, 0);
            if (lastForcedInterstitialDismissed == 0) {
                lastForcedInterstitialDismissed = currentTimeMs;
                Preferences.setLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, currentTimeMs);
            }

            int iZappingClicks = AdManager.getInstance().getClicksNeededForZapping();

            // Both values only feed the log line below; a negative clicksLeft means the click
            // threshold is already passed.
            long intervalLeft = interval - (currentTimeMs - lastForcedInterstitialDismissed);
            int clicksLeft = iZappingClicks - iClickCount;

            Log.e(TAG, String.format(Locale.US, "Still %d seconds or %d clicks missing", intervalLeft >= 0 ? intervalLeft : 0L, clicksLeft));

            // A timed show is due once interval ms have passed since the last Timer-origin
            // dismissal, or when the last dismissal lies in the future. Example: an interval of
            // 120000 and a last timed dismissal 150000 ms ago make it due.
            boolean shouldShowForced = ((currentTimeMs - lastForcedInterstitialDismissed >= interval) || (lastInterstitialDismissed > currentTimeMs));
            // Any dismissal, timed or click-driven, within the last 60000 ms blocks both kinds of
            // show. A future dismissal time gives a negative difference, so it counts as cooldown
            // too.
            boolean cooldown = (currentTimeMs - lastInterstitialDismissed) < COOLDOWN_TIME;

            boolean bIsTimeToShow = shouldShowForced && !cooldown;
            // Example: with 5 clicks needed, the fifth counted call outside cooldown is enough
            // whatever the timer says.
            boolean bClicksToShow = (iClickCount >= iZappingClicks) && !cooldown;

            if (bIsTimeToShow || bClicksToShow) {
                if (mLoadingState == LoadingState.Loading) {
                    // Still loading: the request is remembered and served by onLoadSuccess; clicks
                    // take precedence over the timer for the origin.
                    mNextToShowOrigin = bClicksToShow ? InterstitialBase.Origin.Zapping : InterstitialBase.Origin.Timer;
                } else if (mLoadingState == LoadingState.NotLoaded) {
                    // Nothing loaded, which after onLoadError means every priority failed; the
                    // no-ad events are reported only when the network is available, and no request
                    // is kept pending.
                    if(MyApplication.getInstance().isNetworkAvailable()) {
                        //no ad is actually loaded
                        AnalyticsManager.getInstance().reportEvent("ZAPPING", "DID_NOT_SHOW", "", 0L);
                        AnalyticsManager.getInstance().reportEvent("NO_AD_SERVED", "INTERSTITIAL", "", 0L); //TAG, ACTION, NAME, VALUE
                        AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "NO_INTERSTITIAL_TO_SHOW", null, null, 0L);
                    }
                    mNextToShowOrigin = InterstitialBase.Origin.None;
                } else {
                    mNextToShowOrigin = InterstitialBase.Origin.None;
                    // Zapping is chosen when the click condition holds, even if the timer is also
                    // due.
                    mInterstitial.setOrigin(bClicksToShow ? InterstitialBase.Origin.Zapping : InterstitialBase.Origin.Timer);
                    showInterstitial(mInterstitial);
                }
            } else {
                // Outside a running cooldown, or with a dismissal time in the future, clearing the
                // dismissal time means the next call sees no cooldown.
                if (!cooldown || lastInterstitialDismissed > currentTimeMs) {
                    Preferences.setLongSetting(R.string.pref_key_other_last_interstitial_dismissed, 0);
                }
                AnalyticsManager.getInstance().reportEvent("ZAPPING", "SHOULD_NOT_SHOW", "", 0L);
            }
        }

        /**
         * On success the click counter restarts at 0; on failure the error is logged with a logcat
         * dump and a forced fetch replaces the ad. Dismissal times are written later, in
         * onDismiss.
         */
        private void showInterstitial(InterstitialBase fullscreenAd) {
            if (mIsRunning) {
                boolean justDisplayed = fullscreenAd.show();
                if (justDisplayed) {
                    Preferences.setBooleanSetting(R.string.pref_key_other_rater_interstitials, true);
                    resetClickCount();
                    AnalyticsManager.getInstance().reportEvent("VIEW_ADS", "INTERSTITIAL", fullscreenAd.getType(), 0L);
                    AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "SAW_INTERSTITIAL", null, null, 0L);
                    AnalyticsManager.getInstance().reportEvent("ZAPPING", "DID_SHOW", "", 0L);
                    Log.e(TAG, String.format(Locale.US, "Showing interstitial for origin %s!", fullscreenAd.getOrigin()));
                } else {
                    Crashlytics.log(Log.ERROR, TAG, Utils.getLogcatDump());
                    Crashlytics.logException(new Exception("Failed to show interstitial for " + fullscreenAd.getType()));

                    AnalyticsManager.getInstance().reportEvent("ZAPPING", "DID_NOT_SHOW", "", 0L);

                    fetchInterstitial(true);
                }
            }
        }

        private void destroyInterstitial() {
            if (mInterstitial != null) {
                // The listener is cleared before destroy so a callback from the old ad no longer
                // reaches this wrapper.
                mInterstitial.setManagerListener(null);
                mInterstitial.destroy();
                mInterstitial = null;
            }
        }

        /**
         * With bReset the ad is also dropped and the state returns to NotLoaded; without it the ad
         * and state stay. Both cases reset the type index and clear any pending show.
         */
        private void resetState(boolean bReset) {
            if (bReset) {
                destroyInterstitial();
                mLoadingState = LoadingState.NotLoaded;
            }

            mCurrentTypeIndex = 0;
            mNextToShowOrigin = InterstitialBase.Origin.None;
        }

        /* PRIVATE METHODS */
        private void load() {
            if (mActivity != null) {
                // Skipped when nothing is listed or an ad is already loaded, so a loaded ad is
                // never replaced here.
                if (!mCurrentPrioritiesList.isEmpty() && (mLoadingState != LoadingState.Loaded)) {
                    destroyInterstitial();

                    mLoadingState = LoadingState.Loading;
                    // mCurrentTypeIndex selects which priority is tried; onLoadError advances it
                    // before calling load again.
                    String type = mCurrentPrioritiesList.get(mCurrentTypeIndex);
                    try {
                        Log.e(TAG, String.format(Locale.US, "Loading interstitial for \"%s\"", type));
                        // An exception from the factory or from load is treated like a load
                        // failure, so the pass moves on to the next type.
                        mInterstitial = InterstitialBase.Factory.createInstance(type, mActivity);
                        mInterstitial.setManagerListener(this);
                        mInterstitial.load();
                        AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_REQUESTS", type, "STARTED", 0L); //EVENT_TYPE, AD_TYPE, AD_STATE, VALUE
                    } catch (Exception e) {
                        Log.e(TAG, String.format(Locale.US, "Error when loading interstitial for \"%s\"", type), e);
                        onLoadError();
                    }
                }
            }
        }

        /* INTERSTITIAL LISTENER METHODS */
        @Override
        public void onLoadError() {
            if (mActivity != null) {
                // Only a failure during Loading counts, so a stray error after success or after a
                // reset is ignored.
                if (!mCurrentPrioritiesList.isEmpty() && mLoadingState == LoadingState.Loading) {
                    String type = mCurrentPrioritiesList.get(mCurrentTypeIndex);
                    AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_REQUESTS", type, "FAILED", 0L); //EVENT_TYPE, AD_TYPE, AD_STATE, VALUE
                    // Advances with wrap-around. With [a, b, c]: failing a loads b, failing b
                    // loads c, and failing c wraps to 0, sets NotLoaded and waits for the retry
                    // loop to restart from a.
                    mCurrentTypeIndex = mCurrentTypeIndex >= (mCurrentPrioritiesList.size() - 1) ? 0 : mCurrentTypeIndex + 1;
                    if (mCurrentTypeIndex != 0) {
                        // Restarting the timer gives the next type a full 10 seconds before the
                        // loop forces a new pass.
                        startRetryTimer();
                        load(); //load next priority
                    } else {
                        mLoadingState = LoadingState.NotLoaded;
                        startRetryTimer();
                        //reached end of list, wait for the retry timer
                    }
                }
            }
        }

        @Override
        public void onLoadSuccess() {
            if (mActivity != null) {
                if (!mCurrentPrioritiesList.isEmpty()) {
                    if (mInterstitial != null) {
                        // The index still points at the type that just loaded, since onLoadError
                        // is the only place it moves.
                        mLoadingState = LoadingState.Loaded;
                        String type = mCurrentPrioritiesList.get(mCurrentTypeIndex);
                        AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_REQUESTS", type, "SUCCEEDED", 0L); //EVENT_TYPE, AD_TYPE, AD_STATE, VALUE
                        Log.e(TAG, String.format(Locale.US, "Interstitial for \"%s\" loaded", mCurrentPrioritiesList.get(mCurrentTypeIndex)));

                        // A show requested during loading is served now, and only while running;
                        // the pending origin is cleared afterwards.
                        if(mNextToShowOrigin != InterstitialBase.Origin.None && mIsRunning) {
                            mInterstitial.setOrigin(mNextToShowOrigin);
                            showInterstitial(mInterstitial);
                            mNextToShowOrigin = InterstitialBase.Origin.None;
                        }
                    }
                }
            }
        }

        /**
         * Every dismissal starts the 60-second cooldown; only a Timer-origin dismissal restarts
         * the interval, so click-driven shows don't push the timed one back. A forced fetch then
         * loads the next ad from the first priority.
         */
        @Override public void onDismiss() {

            long currentTimeMs = System.currentTimeMillis();

            Preferences.setLongSetting(
                    R.string.pref_key_other_last_interstitial_dismissed,
                    currentTimeMs
            );

            if (mInterstitial != null) {
                if (mInterstitial.getOrigin() == InterstitialBase.Origin.Timer) {
                    Preferences.setLongSetting(
                            R.string.pref_key_other_last_timed_interstitial_dismissed,
                            currentTimeMs
                    );
                }
            }

            fetchInterstitial(true);
        }

        private enum LoadingState {NotLoaded, Loading, Loaded }
    }
