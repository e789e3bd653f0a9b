/*
 * Drives one TV interstitial at a time across an ordered list of ad networks. It loads each
 * network in turn until one succeeds, and retries the whole list every ten seconds while nothing
 * is loaded. The wrapper listens to its current ad and moves a shared State through Loading,
 * Loaded, Showing and NotLoaded. Ads are shown either on a preroll request or by a timer whose
 * delay depends on time since first launch, time since the last shown ad and session count. A show
 * also needs enough persisted zapping clicks. onCreate must come before onstart, and onDestroy
 * cancels both handlers and releases the ad.
 */
package com.garlano.ituner.ad.tv;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TVAdsWrapper implements TVAdListener {
    private static final String TAG = TVAdsWrapper.class.getSimpleName();

    private static final long RETRY_TIME = 10 * 1000; // 10 seconds
    private static final long INTERVAL = 90 * 1000; // 1.5 minutes
    private static final long MAX_INTERVAL = 5 * 60 * 1000; // 5 minutes
    private static final long MIN_INTERVAL = 2 * 60 * 1000; // 2 minutes
    /**
     * Time after the stored first launch before any ad may show, used both in the preroll check
     * and in the timer delay.
     */
    private static final long MINIMUM_PLAY_TIME = 10 * 60 * 1000;

    // PRIVATE VARS
    private final List<String> mNetworks = new ArrayList<>();
    /**
     * Both handlers use the Looper of the thread that builds the wrapper, so retries and timed
     * shows run on that thread. Each one is cleared separately, so cancelling one leaves the other
     * pending.
     */
    private final Handler mRetryHandler = new Handler();
    private final Handler mTimerHandler = new Handler();
    private boolean mIsRunning = false;
    /**
     * Index into mNetworks of the network being loaded; each prefetch resets it to 0.
     */
    private int mCurrentNetwork = 0;
    private WeakReference<Context> mContext;
    /**
     * NotLoaded after a dismiss or destroy, Loading during a prefetch cycle, Loaded on success,
     * and Showing once show is called.
     */
    private enum State {NotLoaded, Loading, Loaded, Showing}
    private State mState = State.NotLoaded;
    private TVAdBase mTvAd;

    private AdManager.TVPrerollHandler mPrerollHandler;

    /* ********************************* HANDLE SETUP **************************************** */
    public synchronized void setup(String... networks) {
        // Networks are appended, not replaced, so calling setup again adds them again after the
        // existing ones.
        if (networks != null)
        Collections.addAll(mNetworks, networks);
        // Only an already running wrapper reloads here. On the first onstart after onCreate,
        // mIsRunning is still false, so loading happens in onstart instead.
        if (mIsRunning) {
            prefetch();
            //start timer based ads
            scheduleTimeBasedAd();
        }
    }

    public void onCreate(Context context) {
        this.mContext = new WeakReference<>(context);
        this.mIsRunning = false;
    }

    public void onstart(String... networks) {
        setup(networks);
        // Must be set before prefetch, since loadNextNetwork does nothing while the wrapper is not
        // running.
        this.mIsRunning = true;
        prefetch();
        scheduleTimeBasedAd();
    }

    public void onStop() {
    }

    public void onDestroy() {
        this.mIsRunning = false;
        // Dropping pending retry and timer callbacks keeps them from prefetching or showing after
        // destroy.
        mRetryHandler.removeCallbacksAndMessages(null);
        mTimerHandler.removeCallbacksAndMessages(null);
        if (mTvAd != null) {
            // Detaching the listener first means the ad's destroy cannot call back into this
            // wrapper.
            mTvAd.setListener(null);
            mTvAd.destroy();
            mTvAd = null;
        }
        mState = State.NotLoaded;
    }

    /* ********************************* HANDLE PREROLL ADS ********************************** */
    public void showPreroll(AdManager.TVPrerollHandler prerollHandler) {
        this.mPrerollHandler = prerollHandler;
        internalShowPreroll("");
    }

    private void internalShowPreroll(String placement) {
        // When the wrapper is not running, has no context or ad, or an ad is already showing,
        // nothing is shown and the else branch finishes the preroll handler at once.
        if (mIsRunning && mContext.get() != null && mTvAd != null && mState != State.Showing) {
            boolean callPrerollHandler = true;
            // Every call, timer calls included, counts one click before the count is compared with
            // the threshold.
            int zappingClickCount = getClickCount();
            long passItUp = Preferences.getLongSetting(R.string.pref_key_first_launch_time, -1);
            boolean minimumPlayTime;
            // A missing first launch time (-1) counts as having played long enough.
            if (System.currentTimeMillis() - passItUp >= MINIMUM_PLAY_TIME || passItUp == -1) {
                minimumPlayTime = true;
            } else {
                minimumPlayTime = false;
            }
            int zappingNumber = AdManager.getInstance().getClicksNeededForZapping();

            if (minimumPlayTime && zappingClickCount >= zappingNumber) {
                // Only a Loaded ad is shown; Showing was already excluded by the outer check.
                if (mState != State.NotLoaded && mState != State.Loading) {
                    mTvAd.show(placement);
                    mState = State.Showing;
                    resetClickCount();
                    cancelTimeBasedAd();
                    // In this case onDismiss finishes the preroll handler later.
                    callPrerollHandler = false;

                    // Stored at show time; scheduleTimeBasedAd measures the next interval from
                    // this value.
                    Preferences.setLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, System.currentTimeMillis());
                }
                else if (MyApplication.getInstance().isNetworkAvailable())
                    AnalyticsManager.getInstance().reportEvent("NO_AD_SERVED", "TV", "COLOR_TV", 0);
            }
            // Reached when nothing was shown. For example, with 3 clicks needed and a count of 2,
            // the preroll continues at once.
            if (callPrerollHandler && mPrerollHandler != null) {
                mPrerollHandler.onFinished();
                mPrerollHandler = null;
            }
        }
        else if (mPrerollHandler != null){
            mPrerollHandler.onFinished();
            mPrerollHandler = null;
        }
    }

    /* ********************************* LOAD ADS ******************************************** */
    private void prefetch() {
        // Each prefetch starts again at the first network and discards any previous ad.
        this.mCurrentNetwork = 0;
        if (mTvAd != null) {
            mTvAd.setListener(null);
            mTvAd.destroy();
            mTvAd = null;
        }
        // Set before loading because loadNextNetwork only acts in Loading.
        mState = State.Loading;
        loadNextNetwork();
        // Each cycle arms a fresh ten second retry that replaces any earlier one.
        scheduleRetry(); // retry if not loaded successfully
    }

    private void loadNextNetwork() {
        if (mContext.get() != null && mIsRunning && mState == State.Loading) {
            String network = mNetworks.get(mCurrentNetwork);
            this.mTvAd = TVAdBase.Factory.createInstance(mContext.get(), network);
            this.mTvAd.setListener(this);
            this.mTvAd.load();
        }
    }

    @Override
    public void onLoadError() {
        // If not loaded, try next network!
        mTvAd.setListener(null);
        mTvAd.destroy();
        mTvAd = null;
        // Advances cyclically: with three networks the index goes 0, 1, 2 and then wraps to 0. The
        // state stays Loading throughout.
        mCurrentNetwork = mCurrentNetwork >= mNetworks.size() - 1 ? 0 : mCurrentNetwork + 1;
        // On wrap-around the list is exhausted, so the next load waits for the retry handler
        // instead of looping at once.
        if (mCurrentNetwork != 0)
            loadNextNetwork(); // return to the start of the list = do NOT retry now, our Handler will do that
        else
            scheduleRetry(); // retry if not loaded successfully
    }

    /**
     * Marks the ad ready for internalShowPreroll, so a pending retry then finds Loaded and does
     * nothing.
     */
    @Override
    public void onLoadSuccess() {
        // Loaded!
        mState = State.Loaded;
        //start timer based ads, it doesn't matter whether is it already started or not
        //if it is started, it'll cancel it and start again
        scheduleTimeBasedAd();
    }

    /**
     * A dismissed ad is released, any waiting preroll handler continues, and a new load cycle
     * starts with the timer rearmed.
     */
    @Override
    public void onDismiss() {
        // Do NOT keep preloaded
        mTvAd.setListener(null);
        mTvAd = null;
        mState = State.NotLoaded;
        //call prerollHandler
        if (mPrerollHandler != null) {
            mPrerollHandler.onFinished();
            mPrerollHandler = null;
        }
        prefetch();
        scheduleTimeBasedAd();
    }

    /* ********************************* UTILITIES ******************************************* */
    private int getClickCount() {
        // Reads, increments and stores the persisted count, then returns the new value: a stored 2
        // becomes 3.
        int zappingClickCount = Preferences.getIntSetting(R.string.pref_key_other_zapping_click_count, 0);
        zappingClickCount++;
        Preferences.setIntSetting(R.string.pref_key_other_zapping_click_count, zappingClickCount);
        return zappingClickCount;
    }
    private void resetClickCount() {
        // Called only after a show, so the click threshold starts over.
        Preferences.setIntSetting(R.string.pref_key_other_zapping_click_count, 0);
    }
    // RECOVERY RETRY
    private void scheduleRetry() {
        // Remove existing callbacks and retry in a bit!
        mRetryHandler.removeCallbacksAndMessages(null);
        mRetryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once an ad is Loaded or Showing the retry lapses; the next prefetch arms it
                // again.
                if (mState == State.NotLoaded || mState == State.Loading)
                    prefetch();
            }
        }, RETRY_TIME);
    }

    // TIMER BASED ADS
    private void scheduleTimeBasedAd () {
        long currentTime = System.currentTimeMillis();
        long lastDismissTime = Preferences.getLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, 0);
        long timeAfterDismiss = currentTime - lastDismissTime;

        long firstLaunchTime = Preferences.getLongSetting(R.string.pref_key_first_launch_time, -1);
        // Elapsed time since first launch. A missing launch time (-1) makes this larger than the
        // minimum, so the interval branch is used.
        long timeUntilInterstitial = System.currentTimeMillis() - firstLaunchTime;

        long scheduleAfter;
        // Early on, the delay ends one second after the ten minute mark: four minutes after first
        // launch gives 600000 - 240000 + 1000 = 361000 ms. After that, it is the interval minus
        // the time since the last show.
        if (timeUntilInterstitial < MINIMUM_PLAY_TIME)
            scheduleAfter = (MINIMUM_PLAY_TIME - (timeUntilInterstitial) + 1000);
        else
            scheduleAfter = getInterval() - timeAfterDismiss;

        mTimerHandler.removeCallbacksAndMessages(null);
        // A delay of zero or less becomes 100 ms. This happens when the last show lies further
        // back than the interval, or when no show time is stored (0).
        mTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                internalShowPreroll("");
            }
        }, scheduleAfter > 0 ? scheduleAfter : 100);

        Log.e(TAG, "Showing TV ad in " + (scheduleAfter > 0 ? scheduleAfter : 100));
    }

    /**
     * Stops only the timer; the retry handler is left as is.
     */
    private void cancelTimeBasedAd () {
        mTimerHandler.removeCallbacksAndMessages(null);
    }

    private long getInterval() {
        long interval = INTERVAL;

        int sessionsCount = AnalyticsManager.getInstance().getSessionsCount();
        // Divides 90 s by log10(sessions + 1). One session gives about 299000 ms, two about 188600
        // and four about 128800. Five or more fall below 120000 and are raised to it.
        interval = (int) Math.round(interval / Math.log10(sessionsCount + 1));


        interval = Math.min(interval, MAX_INTERVAL);
        // Result stays in 120–300 s.
        interval = Math.max(interval, MIN_INTERVAL);


        return interval;
    }
}
