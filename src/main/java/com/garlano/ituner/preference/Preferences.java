/*
 * Static accessors for app settings, each addressed by a string resource id and resolved through
 * PreferencesHelpers using the application context. The default-country logic keeps a stored
 * country code; when none is stored, or a recalculation is requested, it derives one in this
 * order: the country closest to the current location, then the device locale's country if it
 * exists in the database, then the US code. The derived code is stored and announced through an
 * app event. The remaining methods are thin typed wrappers for the device token, push token and
 * favorites timestamp.
 */
package com.garlano.ituner.preference;

import android.content.Context;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

import java.util.Locale;

public class Preferences {

    // GENERAL
    public static int getIntSetting(int resource_id, int defaultValue) {
        return PreferencesHelpers.getIntSetting(MyApplication.getInstance().getApplicationContext(), resource_id, defaultValue);
    }

    public static void setIntSetting(int resource_id, int value) {
        PreferencesHelpers.setIntSetting(MyApplication.getInstance().getApplicationContext(), resource_id, value);
    }

    public static long getLongSetting(int resource_id, long defaultValue) {
        return PreferencesHelpers.getLongSetting(MyApplication.getInstance().getApplicationContext(), resource_id, defaultValue);
    }

    public static void setLongSetting(int resource_id, long value) {
        PreferencesHelpers.setLongSetting(MyApplication.getInstance().getApplicationContext(), resource_id, value);
    }

    /**
     * Falls back to an empty string rather than null when nothing is stored.
     */
    public static String getStringSetting(int resource_id) {
        return getStringSetting(resource_id, "");
    }

    public static String getStringSetting(int resource_id, String defaultValue) {
        return PreferencesHelpers.getStringSetting(MyApplication.getInstance().getApplicationContext(), resource_id, defaultValue);
    }

    public static void setStringSetting(int resource_id, String value) {
        PreferencesHelpers.setStringSetting(MyApplication.getInstance().getApplicationContext(), resource_id, value);
    }

    public static boolean getBooleanSetting(int resource_id, boolean defaultValue) {
        return PreferencesHelpers.getBooleanSetting(MyApplication.getInstance().getApplicationContext(), resource_id, defaultValue);
    }

    public static void setBooleanSetting(int resource_id, boolean value) {
        PreferencesHelpers.setBooleanSetting(MyApplication.getInstance().getApplicationContext(), resource_id, value);
    }

    // DEFAULT COUNTRY
    public static String getDefaultCountryCode() {
        return getDefaultCountryCode(false);
    }

    /**
     * Forces a new derivation even when a code is stored; the result is saved and announced, and
     * the return value is discarded.
     */
    public static void recalcDefaultCountryCode() {
        getDefaultCountryCode(true);
    }

    private static String getDefaultCountryCode(boolean recalc) {
        Context context = MyApplication.getInstance().getApplicationContext();
        // A null default lets an unset preference be told apart from a stored value.
        String defaultCountryCode = getStringSetting(R.string.pref_key_default_country, null);
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();

        if (defaultCountryCode == null || recalc) {
            Double lat = MytunerLocationManager.getLatitude();
            Double lng = MytunerLocationManager.getLongitude();
            Country country;
            if (lat != null && lng != null) {
                country = Country.getClosestCountry(daoSession, lat, lng);
                defaultCountryCode = country != null ? country.getCode() : null;
            } else {
                // Used only when either coordinate is missing. The locale's country is lowercased,
                // for example "DE" becomes "de", and is kept only if the database holds a matching
                // country, so the stored code is always one the database returned or the fallback
                // below.
                defaultCountryCode = context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.US);
                country = Country.getByCountryCode(daoSession, defaultCountryCode);
                defaultCountryCode = country != null ? country.getCode() : null;
            }
            if (defaultCountryCode == null) {
                // The final fallback is Locale.US's country lowercased, which is "us".
                defaultCountryCode = Locale.US.getCountry().toLowerCase(Locale.US);
            }
            // Runs only on the derive path, so a derivation also fires the change event; a stored
            // value returned as-is fires nothing.
            setDefaultCountryCode(defaultCountryCode);
        }

        return defaultCountryCode;
    }

    public static Country getDefaultCountry() {
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        // Can be null when the code does not match any country in the database.
        return Country.getByCountryCode(daoSession, getDefaultCountryCode(false));
    }

    public static void setDefaultCountryCode(String countryCode) {
        setStringSetting(R.string.pref_key_default_country, countryCode);
        // Writes first, then broadcasts, so listeners reading the preference on the event see the
        // new code.
        EventsHelper.sendEvent(MyApplication.getInstance().getApplicationContext(), "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED");
    }

    // DEVICE TOKEN
    public static String getDeviceToken() {
        return getStringSetting(R.string.pref_key_other_device_token);
    }

    public static void setDeviceToken(String token) {
        // Null or empty tokens are ignored, so an existing device token is never cleared by these
        // values; setPushToken has no such check.
        if (token != null && !token.isEmpty()) {
            setStringSetting(R.string.pref_key_other_device_token, token);
        }
    }

    // PUSH TOKEN
    public static String getPushToken() { return getStringSetting(R.string.pref_key_push_token); }
    public static void setPushToken(String token) {
        setStringSetting(R.string.pref_key_push_token, token);
    }

    // FAVORITES TIMESTAMP
    public static long getFavoritesTimestamp() {
        // 0 is returned when no favorites timestamp has been stored yet.
        return getLongSetting(R.string.pref_key_other_favorites_timestamp, 0L);
    }
    public static void setFavoritesTimestmap(long timestmap) {
        setLongSetting(R.string.pref_key_other_favorites_timestamp, timestmap);
    }
}
