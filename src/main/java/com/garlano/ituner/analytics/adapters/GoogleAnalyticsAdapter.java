/*
 * Sends each report as a hit on one Tracker built from the tracking id. Screens and timings use
 * their own hit types. Goals, checkout steps and purchases become plain event hits, and properties
 * become custom dimensions carried by a screen-view hit. The lifecycle hooks are empty.
 */
package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Google Analytics: screens, events, timings, goals (as events), e-commerce (as events) and
 * custom dimensions.
 */
public class GoogleAnalyticsAdapter implements AnalyticsNetworkAdapter {
    private final Tracker mTracker;

    public GoogleAnalyticsAdapter(Context context, String trackingId) {
        // Each adapter instance builds its own tracker for the given tracking id.
        mTracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
    }

    @Override public void onServiceCreate(Service service) { }
    @Override public void onServiceDestroy(Service service) { }
    @Override public void onActivityStart(Activity activity) { }
    @Override public void onActivityStop(Activity activity) { }
    @Override public void onActivityResume(Activity activity) { }
    @Override public void onActivityPause(Activity activity) { }
    @Override public void onConfigChanged(Configuration newConfig) { }

    @Override
    public void reportScreenView(String screenName) {
        // The screen name is set on the tracker itself, so later hits from this tracker carry it
        // until the next screen view replaces it.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void reportEvent(String category, String action, String label, long value) {
        mTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(value).build());
    }

    @Override
    public void reportTimedEvent(String category, String action, String label, long value) {
        mTracker.send(new HitBuilders.TimingBuilder(category, action, value).setLabel(label).build());
    }

    @Override
    public void reportGoal(String goal, int goalType) {
        // For example, reportGoal("rate", 2) sends the event GOAL/rate with an empty label and
        // value 2.
        reportEvent("GOAL", goal, "", goalType);
    }

    @Override
    public void reportEcommerceTransaction(String transactionId, String productId, String name, double price, String currency) {
        // All the details are packed into the label, separated by spaces, and no value is set, so
        // the price can only be read as text.
        mTracker.send(new HitBuilders.EventBuilder("ECOMMERCE", "PURCHASE")
                .setLabel(transactionId + " " + productId + " " + name + " " + price + " " + currency)
                .build());
    }

    @Override
    public void reportEcommerceCheckoutStep(int step) {
        // The step number becomes the event value.
        reportEvent("ECOMMERCE", "CHECKOUT_STEP", "", step);
    }

    @Override
    public void setProperty(int index, String name, String value) {
        // The custom dimension at index rides on an extra screen-view hit. That hit takes the
        // screen name last set in reportScreenView.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(index, value).build());
    }
}
