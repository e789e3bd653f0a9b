/*
 * Turns each report into one debug log line, tagged AmazonAnalytics and prefixed with the app key,
 * so nothing leaves the device. Among the lifecycle hooks only activity resume and pause produce
 * output; service, start, stop and configuration hooks are empty.
 */
package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.app.Service;
import android.content.res.Configuration;
import android.util.Log;

/**
 * Amazon analytics for the Amazon builds. Amazon's analytics SDK is not part of this build, so
 * the reports go to the log under the app key.
 */
public class AmazonAdapter implements AnalyticsNetworkAdapter {
    private static final String TAG = "AmazonAnalytics";

    private final String mAppKey;

    public AmazonAdapter(String appKey) {
        mAppKey = appKey;
    }

    private void log(String what) {
        // With key "K", reportEvent("ui", "tap", "play", 3) logs "K event ui/tap/play=3"; null
        // arguments appear as "null" through string concatenation.
        Log.d(TAG, mAppKey + " " + what);
    }

    @Override public void onServiceCreate(Service service) { }
    @Override public void onServiceDestroy(Service service) { }
    @Override public void onActivityStart(Activity activity) { }
    @Override public void onActivityStop(Activity activity) { }

    @Override
    public void onActivityResume(Activity activity) {
        log("session resume");
    }

    @Override
    public void onActivityPause(Activity activity) {
        log("session pause");
    }

    @Override public void onConfigChanged(Configuration newConfig) { }

    @Override
    public void reportScreenView(String screenName) {
        log("screen " + screenName);
    }

    @Override
    public void reportEvent(String category, String action, String label, long value) {
        log("event " + category + "/" + action + "/" + label + "=" + value);
    }

    @Override
    public void reportTimedEvent(String category, String action, String label, long value) {
        // Same layout as reportEvent but with an "ms" suffix, so the value is read as
        // milliseconds.
        log("timing " + category + "/" + action + "/" + label + "=" + value + "ms");
    }

    @Override
    public void reportGoal(String goal, int goalType) {
        log("goal " + goal + " (" + goalType + ")");
    }

    @Override
    public void reportEcommerceTransaction(String transactionId, String productId, String name, double price, String currency) {
        // The product name is received but not written to the line.
        log("purchase " + transactionId + " " + productId + " " + price + " " + currency);
    }

    @Override
    public void reportEcommerceCheckoutStep(int step) {
        log("checkout step " + step);
    }

    @Override
    public void setProperty(int index, String name, String value) {
        // The index is left out; only the name and value are logged.
        log("property " + name + "=" + value);
    }
}
