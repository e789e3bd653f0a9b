package com.garlano.ituner.application.fragments.navigation;

import android.support.v4.app.Fragment;

/**
 * The drawer's Preferences screen (PreferencesEntity): the full settings list of
 * {@link PreferencesFragment} on the app background.
 */
public class PreferencesWrapperFragment {

    public static Fragment newInstance() {
        return PreferencesFragment.newInstance();
    }
}
