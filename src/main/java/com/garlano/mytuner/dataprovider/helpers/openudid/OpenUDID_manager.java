/*
 * Keeps one device id that stays the same across calls: sync reads or creates it on a new thread
 * and hands it to the listener there, and once stored the value is reused by every later call.
 */
package com.garlano.mytuner.dataprovider.helpers.openudid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Gives the device a stable id. It is made once (ANDROID_ID, else a random UUID), kept in
 * SharedPreferences and handed to the listener from a background thread.
 */
public class OpenUDID_manager {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    public interface OpenUDIDListener {
        void openUDIDInitialized(String openUDID);
    }

    public static void sync(final Context context, final OpenUDIDListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener runs on this background thread, not the main one, so any view work
                // in it has to be posted back.
                listener.openUDIDInitialized(getOpenUDID(context));
            }
        }).start();
    }

    /**
     * Synchronized on the class so two overlapping sync calls cannot both find no stored id and
     * store different ones.
     */
    private static synchronized String getOpenUDID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String openUDID = prefs.getString(PREF_KEY, null);
        if (openUDID == null) {
            openUDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An empty ANDROID_ID is treated the same as a missing one.
            if (openUDID == null || openUDID.isEmpty()) {
                openUDID = UUID.randomUUID().toString();
            }
            prefs.edit().putString(PREF_KEY, openUDID).commit();
        }
        return openUDID;
    }
}
