// Stand-in for Crashlytics (not served): log lines go to logcat; non-fatal exceptions are logged with the custom keys set so far.
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> sKeys = new TreeMap<>();

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg == null ? "null" : msg);
    }

    public static void logException(Throwable throwable) {
        synchronized (sKeys) {
            // Only a logcat warning is written here, whereas the real Crashlytics records a
            // non-fatal report that carries these custom keys.
            Log.w(TAG, "non-fatal " + sKeys, throwable);
        }
    }

    public static void setString(String key, String value) {
        synchronized (sKeys) {
            sKeys.put(key, value);
        }
    }

    public static void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    public static void setLong(String key, long value) {
        setString(key, Long.toString(value));
    }

    public static void setBool(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }
}
