/*
 * Forwards activity starts, configuration changes and reached goals to the AGCrossSelling2 SDK,
 * and accepts every other report from AnalyticsManager without doing anything. Each activity start
 * calls the SDK's start again with the app key, the sender id and a store chosen from
 * AppSettingsManager at that moment, so a change in those settings is picked up on the next start.
 */
package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.app.Service;
import android.content.res.Configuration;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.ituner.application.AppSettingsManager;

/**
 * The cross-selling SDK: it starts (or counts a new session) with each activity start, hears of
 * orientation changes and of reached goals. Other reports are not for it.
 */
public class AGCrossSellingAdapter implements AnalyticsNetworkAdapter {
    /**
     * Numeric app key, handed unchanged to every start call.
     */
    private final long mAppKey;
    /**
     * An empty sender id turns the SDK's push flag off. It must not be null, because isEmpty is
     * called on it in onActivityStart.
     */
    private final String mGcmSenderId;

    public AGCrossSellingAdapter(long appKey, String gcmSenderId) {
        mAppKey = appKey;
        mGcmSenderId = gcmSenderId;
    }

    @Override
    public void onActivityStart(Activity activity) {
        AppSettingsManager settings = AppSettingsManager.getInstance();
        // Amazon is tested before Samsung, so a build that reports both gets the Amazon store;
        // anything else falls back to the Google store.
        AGCrossSelling2.AGCrossSelling2Store store = settings.isAmazonRadio() ? AGCrossSelling2.AGCrossSelling2Store.AGCS2_AMAZON_STORE
                : settings.isSamsungRadio() ? AGCrossSelling2.AGCrossSelling2Store.AGCS2_SAMSUNG_STORE
                : AGCrossSelling2.AGCrossSelling2Store.AGCS2_GOOGLE_STORE;
        AGCrossSelling2.start(mAppKey, !mGcmSenderId.isEmpty(), store, activity, mGcmSenderId);
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        AGCrossSelling2.onConfigurationChanged(newConfig);
    }

    @Override
    public void reportGoal(String goal, int goalType) {
        // Only the numeric goal type reaches the SDK; the goal name is dropped.
        AGCrossSelling2.reachedGoal(goalType);
    }

    /**
     * The remaining hooks and reports do nothing for this network.
     */
    @Override public void onServiceCreate(Service service) { }
    @Override public void onServiceDestroy(Service service) { }
    @Override public void onActivityStop(Activity activity) { }
    @Override public void onActivityResume(Activity activity) { }
    @Override public void onActivityPause(Activity activity) { }
    @Override public void reportScreenView(String screenName) { }
    @Override public void reportEvent(String category, String action, String label, long value) { }
    @Override public void reportTimedEvent(String category, String action, String label, long value) { }
    @Override public void reportEcommerceTransaction(String transactionId, String productId, String name, double price, String currency) { }
    @Override public void reportEcommerceCheckoutStep(int step) { }
    @Override public void setProperty(int index, String name, String value) { }
}
