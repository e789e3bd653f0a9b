/*
 * Keeps one lazily created UserManager that reads the two stored advertising identifiers from
 * preferences. Each getter passes null as the fallback value, so a caller gets null when that
 * identifier has not been saved yet.
 */
package com.garlano.ituner.user;

import android.content.Context;

import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

public class UserManager {

    private static final String TAG = "UserManager";
    private static UserManager sInstance = null;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static UserManager getInstance() {
        if (sInstance == null) {
            sInstance = new UserManager();
        }
        return sInstance;
    }

    private UserManager() {
    }

    public void init(Context context) {
    }


    private void initAdvertisingIdentifier(Context context) {
    }

    public String getGoogleAdvertisingIdentifier() {
        return Preferences.getStringSetting(
                R.string.pref_key_other_google_advertising_id,
                null
        );
    }

    public String getAppGeneratedAdvertisingId() {
        return Preferences.getStringSetting(
                R.string.pref_key_other_app_advertising_id,
                null
        );
    }
}
