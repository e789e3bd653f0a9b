// Stand-in for Google Analytics (Play services, not served): a tracker; each hit, with the values set on the tracker, is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mValues = new HashMap<>();

    Tracker(String trackingId) {
        mValues.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        mValues.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mValues);
        hit.putAll(params);
        Log.d("GoogleAnalytics", "hit " + hit);
    }
}
