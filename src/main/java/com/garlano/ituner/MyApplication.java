/*
 * Sets up the process when it starts. onCreate stores the instance first, then initializes the
 * API. It installs the bundled database before opening the DaoSession, records the first launch
 * time once, and initializes the settings, analytics and user managers in that order. The
 * remaining methods are helpers for the rest of the app: device and TV detection, version info,
 * network and Play Services checks, starting the sync service and one shared no-network dialog.
 */
package com.garlano.ituner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.data.APISyncService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.user.UserManager;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

/**
 * The application: installs the bundled database, holds the one DaoSession of the process and
 * starts the app-wide managers. Every other class reaches it through getInstance().
 */
public class MyApplication extends Application {

    private static final String TAG = MyApplication.class.getSimpleName();

    /**
     * Null until onCreate runs.
     */
    private static MyApplication sInstance;

    private DaoSession mDaoSession;
    /**
     * Kept so that showNoNetworkDialog can tell whether one is up and dismissNoNetworkDialog can
     * close it.
     */
    private AlertDialog mNoNetworkDialog;

    public static MyApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any manager is initialized, so code they run can already call
        // getInstance().
        sInstance = this;

        API.init(this);

        // A failed install is only logged. The session below is still created against whatever
        // database the device holds.
        try {
            DatabaseManager.initializeDatabase(this);
        } catch (IOException e) {
            Log.e(TAG, "could not install the database", e);
        }
        mDaoSession = DatabaseManager.createSession(this);

        // The first start is remembered once; interstitials wait a while after it.
        if (Preferences.getLongSetting(R.string.pref_key_first_launch_time, -1) == -1) {
            Preferences.setLongSetting(R.string.pref_key_first_launch_time, System.currentTimeMillis());
        }

        AppSettingsManager.getInstance().init(this);
        AnalyticsManager.getInstance().init(this);
        UserManager.getInstance().init(this);
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    /**
     * The application's manifest meta-data, or null when it cannot be read.
     */
    public Bundle getMetadataBundle() {
        try {
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isTablet() {
        // Smallest width does not change with rotation. For example, a 600dp tablet counts in
        // either orientation, while a 360dp phone does not.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Any TV: television UI mode, a leanback device or a Fire TV.
     */
    public boolean isTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // A null UiModeManager only skips the first check; the leanback and Fire TV feature checks
        // still run.
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || isAndroidTV()
                || getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /**
     * Android TV only (leanback launcher and recommendations).
     */
    public boolean isAndroidTV() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Null when the lookup fails, in which case the version getters fall back to "" and 0.
     */
    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : "";
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network both give false. isConnected also rules out a
        // network that is still connecting.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean playServicesAvailable() {
        // Any result other than SUCCESS, such as missing, outdated or disabled services, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Starts the background sync (favorites, push token, statistics, radio updates).
     */
    public void startUpdateService() {
        // Each call sends a new start request to the service, even if it is already running.
        startService(new Intent(this, APISyncService.class));
    }

    /**
     * Shows one app-wide "no network" dialog on the given activity; a dialog already showing stays.
     */
    public void showNoNetworkDialog(Activity activity) {
        // A second call while the dialog is showing adds nothing, so repeated failures never stack
        // dialogs.
        if (mNoNetworkDialog != null && mNoNetworkDialog.isShowing()) {
            return;
        }
        // A finishing or null activity cannot host a dialog, so nothing is shown and the field
        // keeps its previous value.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The OK button has no listener; clicking it only dismisses the dialog.
        mNoNetworkDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.TRANS_NETWORK_ERROR)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void dismissNoNetworkDialog() {
        if (mNoNetworkDialog != null && mNoNetworkDialog.isShowing()) {
            mNoNetworkDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show always builds a fresh
        // dialog on the current activity.
        mNoNetworkDialog = null;
    }
}
