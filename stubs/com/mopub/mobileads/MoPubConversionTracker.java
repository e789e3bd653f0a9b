// Stand-in for the MoPub app-open conversion tracker: remembers on the device that the first open was reported.
package com.mopub.mobileads;

import android.content.Context;
import android.content.SharedPreferences;

public class MoPubConversionTracker {
    public void reportAppOpen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mopubSettings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(context.getPackageName() + " tracked", true).apply();
    }
}
