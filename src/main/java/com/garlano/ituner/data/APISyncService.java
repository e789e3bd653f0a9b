/*
 * Background service that, on its first start command (and not in an internal testing build), runs
 * two jobs on the thread pool. The radio update starts after a 20 second delay. The other job
 * starts at once and syncs favorites, refreshes the push token and uploads playback statistics.
 * Each job sets its finished flag while holding the service lock, and whichever job finishes
 * second calls stopSelf. The radio update is throttled by timestamps and the locale stored in
 * settings, while the push token is refreshed only when it is missing or was saved under a
 * different app version.
 */
package com.garlano.ituner.data;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Setting;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class APISyncService extends Service {

    private static final String TAG = APISyncService.class.getSimpleName();

    /**
     * 20 * 1000 = 20000 ms between the first start command and the radio update.
     */
    private static final int START_DELAY_TIME = 20 * 1000; //milliseconds
    /**
     * 8 * 60 * 60 = 28800 seconds, or 8 hours; used only when no interval is stored in settings.
     */
    private static final long UPDATE_INTERVAL = 8 * 60 * 60; //seconds
    private static final int NEW_UPDATE_DELAY = 120; //seconds between two consecutive requests

    private Handler mUpdateHandler;

    /**
     * Set on the first accepted start command, so later start commands reaching this same instance
     * do not start the jobs again.
     */
    private boolean mIntentHandled = false;

    private AsyncTask<Void, Void, Void> mRadiosUpdateAsyncTask;
    private AsyncTask<Void, Void, Void> mOtherUpdatesAsyncTask;
    /**
     * Both flags are read and written only inside synchronized (APISyncService.this), so exactly
     * one job sees the other's flag already set and stops the service.
     */
    private boolean mRadiosUpdateFinished = false;
    private boolean mOtherUpdatesFinished = false;

    public APISyncService() {
    }

    @Override
    public void onCreate() {
        // Create the service
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop the service
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mIntentHandled && !AppSettingsManager.getInstance().isInternalTestingVersion()) {
            mIntentHandled = true;

            mRadiosUpdateAsyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    Log.e(TAG, "radiosAsyncTask doInBackground()");
                    updateRadios();
                    synchronized (APISyncService.this) {
                        mRadiosUpdateFinished = true;
                        if (mOtherUpdatesFinished) {
                            APISyncService.this.stopSelf();
                        }
                    }
                    return null;
                }
            };

            if (mUpdateHandler == null) {
                // A Handler created with no arguments runs its Runnables on the looper of the
                // thread calling onStartCommand.
                mUpdateHandler = new Handler();
            }
            // Removes every pending delayed start before a new one is queued.
            mUpdateHandler.removeCallbacksAndMessages(null);
            mUpdateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "mUpdateHandler.postDelayed()");
                    // The thread pool executor lets the radio update run alongside the other job
                    // instead of queuing behind it.
                    mRadiosUpdateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, START_DELAY_TIME);

            mOtherUpdatesAsyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    syncFavorites();
                    updatePushToken();
                    sendPlaybackStatistics();
                    synchronized (APISyncService.this) {
                        mOtherUpdatesFinished = true;
                        if (mRadiosUpdateFinished) {
                            APISyncService.this.stopSelf();
                        }
                    }
                    return null;
                }
            };
            // Starts without delay, so favorites, token and statistics work usually runs during
            // the 20 second wait.
            mOtherUpdatesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Unless the locale changed, returns without a request when fewer than 120 seconds have passed
     * since the last request, or fewer than updateInterval seconds since the last received data.
     * For example, now=100000, last requested=90000, last received=80000 and interval=28800: the
     * first gap of 10000 passes, but 20000 < 28800, so the call is skipped. Math.abs makes a
     * stored time in the future count as recent too.
     */
    private void updateRadios() {
        // Radios are left untouched while taking screenshots
        if (Utils.isTakingScreenshots()) {
            return;
        }
        try {
            //Check whether enough time has passed since the last request
            long currentTimeStamp = System.currentTimeMillis() / 1000;
            DaoSession daoSession = MyApplication.getInstance().getDaoSession();
            // Server timestamp from the last update, passed on to API.updateRadios; it is 0 when
            // nothing has been stored.
            long timestamp = Setting.getLongSetting(daoSession, "setting_key.server_timestamp", 0L);
            long lastRequested = Setting.getLongSetting(daoSession, "setting_key.network_requests.last_requested", 0L);
            long lastTimeStamp = Setting.getLongSetting(daoSession, "setting_key.network_requests.last_received", 0L);
            long updateInterval = Setting.getLongSetting(daoSession,
                    "setting_key.network_requests.updated_data.time_interval", UPDATE_INTERVAL);
            String currentLocale = getResources().getConfiguration().locale.toString();
            boolean languageChanged;
            String savedLocale = Setting.getStringSetting(daoSession, "setting_key.current_locale", null);
            // A missing saved locale counts as a change, so the first run always sends a request.
            if (savedLocale == null || !savedLocale.equals(currentLocale)) {
                languageChanged = true;
            } else {
                languageChanged = false;
            }
            if (!languageChanged && Math.abs(currentTimeStamp - lastRequested) < NEW_UPDATE_DELAY) {
                //Ignore!
                Log.d(TAG, "Less then 2 minutes since last request!");
            } else if (!languageChanged && Math.abs(currentTimeStamp - lastTimeStamp) < updateInterval) {
                //Ignore!
                Log.d(TAG, "Less then " + (updateInterval / 3600) + " hours since last request!");
            } else {
                //Start request!
                String appCodename = AppSettingsManager.getInstance().getAppCodename();
                String appVersion = MyApplication.getInstance().getVersionName();
                API.updateRadios(daoSession, timestamp, appCodename, appVersion, currentLocale);
            }
        } catch (Exception e) {
            // Exceptions are only printed; the caller still marks the radio job as finished.
            e.printStackTrace();
        }
    }

    private void updatePushToken() {
        //Check for GCM total update
        String oldGcmPushToken = Preferences.getPushToken();
        int versionCode = MyApplication.getInstance().getVersionCode();
        int oldGcmVersionCode = Preferences.getIntSetting(R.string.pref_key_push_token_app_version, -1);
        // The version code defaults to -1 when none is saved; any mismatch with the current
        // version code forces a new registration.
        if (oldGcmPushToken == null || oldGcmPushToken.isEmpty() || versionCode != oldGcmVersionCode) {
            //Update push token!
            //Start request!
            String appCodename = AppSettingsManager.getInstance().getAppCodename();
            // Sender id read from manifest metadata, defaulting to an empty string, with every "L"
            // character removed.
            String senderId = MyApplication.getInstance().getMetadataBundle()
                    .getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_cross_selling_sender_id),
                            "")
                    .replace("L", "");
            String gcmDeviceToken = Preferences.getDeviceToken();

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(APISyncService.this);
            try {
                // Register for Push Notifications
                String pushToken = gcm.register(senderId);

                // Send push token
                APIResponse.BaseResponse response = API.registerPushToken(appCodename,
                        gcmDeviceToken, pushToken).get();
                // The token and version are saved only when the response has error code 0, so a
                // failure is retried on a later service start.
                if (response != null && response.mErrorCode == 0) {
                    // Save in preferences
                    Preferences.setIntSetting(R.string.pref_key_push_token_app_version,
                            MyApplication.getInstance().getVersionCode());
                    Preferences.setPushToken(pushToken);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendPlaybackStatistics() {
        // Gathers identifiers and the current user token for API.sendStatistics.
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        String appCodename = AppSettingsManager.getInstance().getAppCodename();
        String appVersion = MyApplication.getInstance().getVersionName();
        String gcmDeviceToken = Preferences.getDeviceToken();
        String userToken = LoginUtils.getUserToken();
        API.sendStatistics(daoSession, appCodename, appVersion, gcmDeviceToken, userToken);
    }

    private void syncFavorites() {
        // Favorites are synced and imported through the shared DAO session.
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        String appCodename = AppSettingsManager.getInstance().getAppCodename();
        API.syncAndImportFavorites(daoSession, appCodename);
    }
}
