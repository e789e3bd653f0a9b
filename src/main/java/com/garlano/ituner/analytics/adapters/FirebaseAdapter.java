/*
 * Maps every report onto a Firebase Analytics event carrying a Bundle of parameters, and maps
 * properties onto user properties. All lifecycle and configuration hooks are empty. Event names
 * are either fixed strings or the caller's category.
 */
package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics: every report is a logged event; properties are user properties.
 */
public class FirebaseAdapter implements AnalyticsNetworkAdapter {
    private final FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAdapter(Context context) {
        // Obtained once and reused for every report.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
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
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        mFirebaseAnalytics.logEvent("screen_view", params);
    }

    @Override
    public void reportEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putLong("value", value);
        // The category becomes the event name: reportEvent("player", "play", "rock", 1) logs event
        // "player" with action=play, label=rock and value=1.
        mFirebaseAnalytics.logEvent(category, params);
    }

    @Override
    public void reportTimedEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        // Same shape as reportEvent, but the number goes under "duration". A timed event and a
        // plain event with the same category therefore share an event name and differ only by this
        // key.
        params.putLong("duration", value);
        mFirebaseAnalytics.logEvent(category, params);
    }

    @Override
    public void reportGoal(String goal, int goalType) {
        Bundle params = new Bundle();
        params.putString("goal", goal);
        params.putInt("goal_type", goalType);
        // All goals share the event name GOAL; the goal name and its type travel as parameters.
        mFirebaseAnalytics.logEvent("GOAL", params);
    }

    @Override
    public void reportEcommerceTransaction(String transactionId, String productId, String name, double price, String currency) {
        Bundle params = new Bundle();
        params.putString("transaction_id", transactionId);
        params.putString("item_id", productId);
        params.putString("item_name", name);
        // The price is stored under "value", next to "currency".
        params.putDouble("value", price);
        params.putString("currency", currency);
        mFirebaseAnalytics.logEvent("ecommerce_purchase", params);
    }

    @Override
    public void reportEcommerceCheckoutStep(int step) {
        Bundle params = new Bundle();
        // The int step is widened to a long.
        params.putLong("checkout_step", step);
        mFirebaseAnalytics.logEvent("checkout_progress", params);
    }

    @Override
    public void setProperty(int index, String name, String value) {
        // The index is ignored; the name alone identifies the user property.
        mFirebaseAnalytics.setUserProperty(name, value);
    }
}
