/*
 * Routes analytics calls to a set of per-network adapters and keeps a session count in
 * preferences. init fills the adapter map from manifest metadata. Lifecycle hooks and report
 * methods then either loop over every adapter or call the adapter for one network. Main-activity
 * start and stop also report background playback and time spent in the foreground. Resume and
 * pause update session timestamps through enteredApp and leftApp, and a new session begins after
 * more than two hours away.
 */
package com.garlano.ituner.analytics;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.adapters.AGCrossSellingAdapter;
import com.garlano.ituner.analytics.adapters.AmazonAdapter;
import com.garlano.ituner.analytics.adapters.AnalyticsNetworkAdapter;
import com.garlano.ituner.analytics.adapters.FirebaseAdapter;
import com.garlano.ituner.analytics.adapters.GoogleAnalyticsAdapter;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubConversionTracker;

import java.util.Date;
import java.util.HashMap;

public class AnalyticsManager {

    /**
     * Measured in seconds, because it is compared with differences of
     * Utils.getCurrentTimeInSeconds values.
     */
    private static final int SESSION_THRESHOLD = 7200; //two hours
    /**
     * Created on the first getInstance call; later calls return the same instance.
     */
    private static AnalyticsManager sInstance = null;
    /**
     * Keyed by network, so each network has at most one adapter. The map starts empty, so
     * broadcast calls reach no adapter until init has added some.
     */
    private HashMap<Network, AnalyticsNetworkAdapter> mAnalyticsNetworkAdapters = new HashMap<>();
    /**
     * Set in onMainActivityStart and read in onMainActivityStop to measure time in the foreground,
     * in seconds.
     */
    private long mForegroundStart;

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        if (sInstance == null)
            sInstance = new AnalyticsManager();
        return sInstance;
    }

    public void onServiceCreate(Service service) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).onServiceCreate(service);
    }

    public void onServiceDestroy(Service service) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).onServiceDestroy(service);
    }

    public void onMainActivityResume(Activity activity) {
        onActivityResume(activity);
    }

    public void onMainActivityPause(Activity activity) {
        onActivityPause(activity);
    }

    /**
     * If the media service is already playing when the main activity starts, playback ran while
     * the app was in the background. That case is reported before the foreground timer restarts.
     */
    public void onMainActivityStart(Activity activity) {

        MediaService media = MediaService.sService;
        if (media != null && media.isPlaying()) {
            AnalyticsManager.getInstance().reportEvent(
                    "BACKGROUND_STATE",
                    "CAME_FROM_BACKGROUND",
                    "",
                    0);
        }

        mForegroundStart = Utils.getCurrentTimeInSeconds();

        MoPubConversionTracker tracker = new MoPubConversionTracker();
        tracker.reportAppOpen(activity);

        AppSettingsManager.getInstance().showAppTurboMessage(activity);

        onActivityStart(activity);
    }

    public void onMainActivityStop(Activity activity) {

        // A service still playing as the main activity stops means playback continues in the
        // background.
        MediaService media = MediaService.sService;
        if (media != null && media.isPlaying()) {
            AnalyticsManager.getInstance().reportEvent(
                    "BACKGROUND_STATE",
                    "PLAYING_IN_BACKGROUND",
                    "",
                    0);
        }

        // The seconds difference is converted to milliseconds. For example, a start at 1000 s and
        // a stop at 1090 s sends 90000. reportTimedEvent sends it as both a timed event and a
        // plain event.
        AnalyticsManager.getInstance().reportTimedEvent(
                "TIME_ON_FOREGROUND",
                "TIME_ON_FOREGROUND",
                "",
                (Utils.getCurrentTimeInSeconds() - mForegroundStart) * 1000);


        onActivityStop(activity);
    }

    public void onActivityStart(Activity activity) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).onActivityStart(activity);
    }

    public void onActivityStop(Activity activity) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).onActivityStop(activity);
    }

    /**
     * Adapters are notified first, and then enteredApp updates the session state. onActivityPause
     * mirrors this order with leftApp.
     */
    public void onActivityResume(Activity activity) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).onActivityResume(activity);

        enteredApp(activity);
    }

    public void onActivityPause(Activity activity) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).onActivityPause(activity);

        leftApp(activity);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).onConfigChanged(newConfig);
    }

    public void reportScreenView(String screenName) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).reportScreenView(screenName);
    }

    /**
     * Single-network overloads such as this one look up that network's adapter directly instead of
     * looping over the map.
     */
    public void reportScreenView(Network network, String screenName) {
        mAnalyticsNetworkAdapters.get(network).reportScreenView(screenName);
    }

    public void reportEvent(String category, String action, String label, long value) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).reportEvent(category, action, label, value);
    }

    public void reportEvent(Network network, String category, String action, String label, long value) {
        mAnalyticsNetworkAdapters.get(network).reportEvent(category, action, label, value);
    }

    public void reportEcommerceTransaction(String skuId, String productId, String name, double price, String currency) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).reportEcommerceTransaction(skuId, productId, name, price, currency);
    }

    public void setProperty(int index, String name, String value) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).setProperty(index, name, value);
    }

    public void reportEcommerceCheckoutStep(Network network, int step) {
        mAnalyticsNetworkAdapters.get(network).reportEcommerceCheckoutStep(step);
    }

    public void reportEcommerceCheckoutStep(int step) {
        for (Network key : mAnalyticsNetworkAdapters.keySet())
            mAnalyticsNetworkAdapters.get(key).reportEcommerceCheckoutStep(step);
    }

    public void reportEcommerceTransaction(Network network, String skuId, String productId, String name, double price, String currency) {
        mAnalyticsNetworkAdapters.get(network).reportEcommerceTransaction(skuId, productId, name, price, currency);
    }

    /**
     * The goal is sent only while the boolean preference under preferenceKey is false. This method
     * only reads that flag and never sets it.
     */
    public void reportGoalReached(String goal, int goalType, int preferenceKey) {

        boolean goalReported = com.garlano.ituner.preference.Preferences.getBooleanSetting(preferenceKey, false);

        if (!goalReported) {
            for (Network key : mAnalyticsNetworkAdapters.keySet())
                mAnalyticsNetworkAdapters.get(key).reportGoal(goal, goalType);
        }
    }

    public void reportGoalReached(Network network, String goal, int goalType, int preferenceKey) {

        boolean goalReported = com.garlano.ituner.preference.Preferences.getBooleanSetting(preferenceKey, false);

        if (!goalReported)
            mAnalyticsNetworkAdapters.get(network).reportGoal(goal, goalType);
    }

    /**
     * Each adapter receives the same values twice, once as a timed event and once as a plain
     * event.
     */
    public void reportTimedEvent(String category, String action, String label, long value) {
        for (Network key : mAnalyticsNetworkAdapters.keySet()) {
            AnalyticsNetworkAdapter adapter = mAnalyticsNetworkAdapters.get(key);
            adapter.reportTimedEvent(category, action, label, value);
            adapter.reportEvent(category, action, label, value);
        }
    }

    public void reportTimedEvent(Network network, String category, String action, String label, long value) {
        AnalyticsNetworkAdapter adapter = mAnalyticsNetworkAdapters.get(network);
        adapter.reportTimedEvent(category, action, label, value);
        adapter.reportEvent(category, action, label, value);
    }

    /**
     * Google Analytics, cross-selling and Amazon adapters are added only when their manifest keys
     * are non-empty and no adapter for that network exists yet, so repeated calls keep the
     * existing ones. The Firebase adapter is put on every call that has metadata, which replaces
     * any earlier one. With no metadata bundle, nothing is added.
     */
    public void init(Context context) {

        Bundle metaData = MyApplication.getInstance().getMetadataBundle();

        if (metaData != null) {

            if (!mAnalyticsNetworkAdapters.containsKey(Network.GoogleAnalytics)) {
                String analyticsKey = metaData.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_google_analytics), "");
                if (analyticsKey != null && !analyticsKey.isEmpty())
                    mAnalyticsNetworkAdapters.put(Network.GoogleAnalytics, new GoogleAnalyticsAdapter(context, analyticsKey));
            }

            if (!mAnalyticsNetworkAdapters.containsKey(Network.AGCrossSelling)) {
                String crossSellingKeyString = metaData.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_cross_selling), "");
                String crossSellingSenderIdString = metaData.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_cross_selling_sender_id), "");
                if (crossSellingKeyString != null && !crossSellingKeyString.isEmpty() && crossSellingSenderIdString != null && !crossSellingSenderIdString.isEmpty()) {
                    // The first character of both cross-selling values is dropped. The rest of the
                    // key must parse as a long, or Long.parseLong throws NumberFormatException.
                    long crossSellingKey = Long.parseLong(crossSellingKeyString.substring(1));
                    crossSellingSenderIdString = crossSellingSenderIdString.substring(1);
                    mAnalyticsNetworkAdapters.put(Network.AGCrossSelling, new AGCrossSellingAdapter(crossSellingKey, crossSellingSenderIdString));
                }
            }

            if (!mAnalyticsNetworkAdapters.containsKey(Network.Amazon)) {
                String amazonKey = metaData.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_amazon), "");
                if (amazonKey != null && !amazonKey.isEmpty()) {
                    mAnalyticsNetworkAdapters.put(Network.Amazon, new AmazonAdapter(amazonKey));
                }
            }

            mAnalyticsNetworkAdapters.put(Network.Firebase, new FirebaseAdapter(context));
        }
    }

    /**
     * Decides whether this entry starts a new session from the gap since the last recorded leave.
     * In every case it then stores the current time as the last start.
     */
    public void enteredApp(Context context) {
        int sessionsNumber = Preferences.getIntSetting(R.string.pref_key_other_sessions_count, 0);
        long lastLeftApp = Preferences.getLongSetting(R.string.pref_key_other_last_left_app_at, 0);
        long currentTime = Utils.getCurrentTimeInSeconds();

        // For example, a leave at 10000 s and a return at 17300 s gives a gap of 7300, which is
        // over 7200, so a new session begins. A return at 17200 s gives exactly 7200, which does
        // not count. A stored leave time of 0 always starts a new session.
        if (currentTime - lastLeftApp > SESSION_THRESHOLD) {
            // The previous session is saved before the counters and timestamps below are
            // overwritten, because saveLastSession reads them. On the first session there is
            // nothing to save.
            if (sessionsNumber > 0)
                saveLastSession();
            sessionsNumber++;
            Preferences.setIntSetting(R.string.pref_key_other_sessions_count, sessionsNumber);
            Preferences.setLongSetting(R.string.pref_key_other_started_last_session_at, currentTime);
            // The per-session play, ad and rater state is cleared so that the new session starts
            // from zero.
            Preferences.setLongSetting(R.string.pref_key_other_last_left_app_at, 0);
            Preferences.setLongSetting(R.string.pref_key_other_session_played_time, 0);
            Preferences.setLongSetting(R.string.pref_key_other_last_audio_ad_time, 0);
            Preferences.setIntSetting(R.string.pref_key_other_rater_successfull_plays, 0);
            Preferences.setBooleanSetting(R.string.pref_key_other_rater_errors, false);
            Preferences.setBooleanSetting(R.string.pref_key_other_rater_interstitials, false);

            // The new count is also set as a Firebase user property.
            FirebaseAnalytics.getInstance(context).setUserProperty("SessionsCount", String.valueOf(sessionsNumber));
        }
        long startedTime = Utils.getCurrentTimeInSeconds();
        Preferences.setLongSetting(R.string.pref_key_other_last_started_app_at, startedTime);
    }


    /**
     * The stored time is what the next enteredApp compares against. saveLastSession also uses it
     * as the end of the session.
     */
    public void leftApp(Context context) {
        long leftTime = Utils.getCurrentTimeInSeconds();
        Preferences.setLongSetting(R.string.pref_key_other_last_left_app_at, leftTime);
    }

    /**
     * The session number is the current count, which still refers to the ending session because
     * enteredApp increments it only afterwards. The stored times are in seconds and are multiplied
     * by 1000 to build the millisecond Date values.
     */
    private void saveLastSession() {
        String sessionNumber = String.valueOf(getSessionsCount());
        long startedSessionTime = Preferences.getLongSetting(R.string.pref_key_other_started_last_session_at, 0);
        long lastLeftTime = Preferences.getLongSetting(R.string.pref_key_other_last_left_app_at, 0);

        AppUsageEvent.createSessionStartupEvent(MyApplication.getInstance().getDaoSession(), sessionNumber, new Date(startedSessionTime * 1000));
        AppUsageEvent.createSessionEndEvent(MyApplication.getInstance().getDaoSession(), sessionNumber, new Date(lastLeftTime * 1000));
    }

    public int getSessionsCount() {
        return com.garlano.ituner.preference.Preferences.getIntSetting(R.string.pref_key_other_sessions_count, 0);
    }

    /**
     * Keys of the adapter map; init creates at most one adapter for each value.
     */
    public enum Network {
        GoogleAnalytics,
        AGCrossSelling,
        Amazon,
        Firebase
    }
}
