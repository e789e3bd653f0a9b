/*
 * Contract each analytics network implements so AnalyticsManager can drive them all the same way.
 * An implementation ignores a hook or report its network does not support by leaving the method
 * empty.
 */
package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.app.Service;
import android.content.res.Configuration;

/**
 * One analytics network as AnalyticsManager sees it: lifecycle hooks and reports.
 */
public interface AnalyticsNetworkAdapter {
    void onServiceCreate(Service service);

    void onServiceDestroy(Service service);

    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onConfigChanged(Configuration newConfig);

    void reportScreenView(String screenName);

    void reportEvent(String category, String action, String label, long value);

    /**
     * The shown implementations treat value as a duration: the Amazon adapter logs it with "ms"
     * and the Google Analytics adapter sends it as a timing.
     */
    void reportTimedEvent(String category, String action, String label, long value);

    void reportGoal(String goal, int goalType);

    void reportEcommerceTransaction(String transactionId, String productId, String name, double price, String currency);

    void reportEcommerceCheckoutStep(int step);

    /**
     * Only the Google Analytics adapter uses index, as the custom dimension slot; the others
     * ignore it.
     */
    void setProperty(int index, String name, String value);
}
