/*
 * Reads and writes typed values in the app's default SharedPreferences, where each key is a string
 * resource id that the given Context resolves before the lookup. The generic getters and setters
 * are reused by the accessors at the end, which fix the key and default for the device, push and
 * user tokens, a favorites timestamp and an invite flag. Each write goes through an Editor and
 * apply(), so later reads see the new value at once while the disk write runs in the background.
 * String sets are changed by copying, editing and rewriting the whole set.
 */
package com.garlano.mytuner.dataprovider.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garlano.mytuner.dataprovider.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PreferencesHelpers {

    // GENERAL HELPERS
    public static int getIntSetting(Context context, int key, int defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String pKey = context.getString(key);

        // Returns defaultValue when the key is absent. If the key holds a value of another type,
        // getInt throws ClassCastException.
        return settings.getInt(pKey, defaultValue);
    }

    public static long getLongSetting(Context context, int key, long def) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = context.getResources().getString(key);
        return settings.getLong(prefKey, def);
    }

    /**
     * A missing key reads as the empty string, so callers cannot tell an unset key from one that
     * is set to empty.
     */
    public static String getStringSetting(Context context, int key) {
        return getStringSetting(context, key, "");
    }

    public static String getStringSetting(Context context, int key, String defaultVlue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String pKey = context.getResources().getString(key);
        return settings.getString(pKey, defaultVlue);
    }

    /**
     * A null value is skipped rather than stored, so this method cannot clear a key and the
     * previous value stays in place.
     */
    public static void setStringSetting(Context context, int key, String value) {
        if(value != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            String prefKey = context.getResources().getString(key);
            editor.putString(prefKey, value);
            editor.apply();
        }
    }

    public static void setIntSetting(Context context, int key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String prefKey = context.getResources().getString(key);
        editor.putInt(prefKey, value);
        editor.apply();
    }

    public static void setLongSetting(Context context, int key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String prefKey = context.getResources().getString(key);
        editor.putLong(prefKey, value);
        editor.apply();
    }

    public static void setBooleanSetting(Context context, int key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String prefKey = context.getResources().getString(key);
        editor.putBoolean(prefKey, value);
        editor.apply();
    }

    public static boolean getBooleanSetting(Context context, int key, boolean defaultVal) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = context.getResources().getString(key);
        return settings.getBoolean(prefKey, defaultVal);
    }

    /**
     * When the key is absent, a fresh empty set is returned. When it is present, the set held by
     * SharedPreferences comes back, and callers must not modify it.
     */
    public static Set<String> getStringSet(Context context, int key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = context.getResources().getString(key);
        return settings.getStringSet(prefKey, new HashSet<>());
    }

    @SuppressWarnings("ConstantConditions")
    private static void changeStringSet(Context context, int key, boolean add, Collection<String> value) {
        // Copies the stored set before editing, because changing the instance that
        // SharedPreferences returns is not allowed and may not be persisted. For example, if {a,
        // b} is stored, adding b and c gives {a, b, c}, then removing a gives {b, c}. Removing a
        // value that is not present changes nothing.
        Set<String> set = new HashSet<>(getStringSet(context, key));
        if (add)
            set.addAll(value);
        else
            set.removeAll(value);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String prefKey = context.getResources().getString(key);
        editor.putStringSet(prefKey, set);
        editor.apply();
    }

    public static void addStringToSet(Context context, int key, String... value) {
        // The varargs become a list, so a call with no values rewrites the set unchanged.
        changeStringSet(context, key, true, Arrays.asList(value));
    }

    public static void removeStringFromSet(Context context, int key, String... value) {
        changeStringSet(context, key, false, Arrays.asList(value));
    }

    public static String getDeviceToken(Context context) {
        return getStringSetting(context, R.string.pref_key_other_device_token);
    }

    public static void setDeviceToken(Context context, String deviceToken) {
        // Null and empty tokens are ignored, so a stored device token is only ever replaced by a
        // non-empty one.
        if (deviceToken != null && !deviceToken.isEmpty()) {
            setStringSetting(context, R.string.pref_key_other_device_token, deviceToken);
        }
    }

    public static String getPushToken(Context context) {
        return getStringSetting(context, R.string.pref_key_push_token);
    }

    public static void setPushToken(Context context, String pushToken) {
        // Unlike setDeviceToken, this stores an empty push token. Only null is skipped, by
        // setStringSetting.
        setStringSetting(context, R.string.pref_key_push_token, pushToken);
    }

    public static long getFavoritesTimestamp(Context context) {
        // Returns zero until a timestamp has been stored.
        return getLongSetting(context, R.string.pref_key_other_favorites_timestamp, 0);
    }

    public static void setFavoritesTimestmap(Context context, long time) {
        setLongSetting(context, R.string.pref_key_other_favorites_timestamp, time);
    }

    public static String getUserToken(Context context) {
        return getStringSetting(context, R.string.pref_key_other_login_user_token);
    }

    public static void setUserToken(Context context, String token) {
        setStringSetting(context, R.string.pref_key_other_login_user_token, token);
    }

    public static boolean didInviteSuccsessfuly(Context context) {
        return getBooleanSetting(context, R.string.pref_key_did_invite_successfully, false);
    }

    public static void setDidInvitSuccssefuly(Context context, boolean newValue) {
        setBooleanSetting(context, R.string.pref_key_did_invite_successfully, newValue);
    }

}
