/*
 * Prepares the app in the background before its UI starts. The steps run in a fixed order: open
 * the database, get a device token if none is stored, load the home tab configuration, accept an
 * incoming invite, and check whether an invite this device sent was accepted. A broadcast is sent
 * at the end. Each network step blocks on a future with a timeout, and a failed step is only
 * logged, so the later steps still run. The device token saved by the registration step is read by
 * the invite steps that follow it.
 */
package com.garlano.ituner.application;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AppInitService extends IntentService {

    public static final String BROADCAST_INIT_FINISHED = "com.garlano.ituner.application.AppInitService.BROADCAST_INIT_FINISHED";
    public static final String BROADCAST_INIT_FINISHED_EXTRA_SHOW_DIALOG = "com.garlano.ituner.application.AppInitService.BROADCAST_INIT_FINISHED_EXTRA_SHOW_DIALOG";
    public static final String EXTRA_INVITE_ID = "com.garlano.ituner.application.AppInitService.EXTRA_INVITE_ID";

    /**
     * This 5000 ms limit is used for all three blocking API waits in this service, not just for
     * device registration.
     */
    private final static int REGISTER_DEVICE_TIMEOUT = 5000;

    public AppInitService() {
        super(AppInitService.class.getSimpleName());
    }

    /**
     * IntentService runs this on a worker thread, so the blocking waits do not stall the UI. In
     * the worst case the run takes about 25 seconds: 5 s for registration, 10 s for home tabs, 5 s
     * to accept an invite and 5 s to check invites. The broadcast comes last so that receivers can
     * rely on every earlier step having finished.
     */
    @Override protected void onHandleIntent(Intent intent) {

        // Database
        try { DatabaseManager.initializeDatabase(this); } catch (IOException e) { e.printStackTrace(); }

        // Device registration
        registerDevice();

        // Get app settings
        AppSettingsManager.getInstance().initHomeConfiguration(AppInitService.this);

        // Process incoming device invite
        processIncomingInvite(intent);

        // Process sent device invite
        boolean invitersStillToReward = processSentInvites();

        // Broadcast message, now the app can be launched
        reportInitFinished(invitersStillToReward);

    }

    private void registerDevice() {
        String deviceToken = Preferences.getDeviceToken();
        // Registration only happens while no token is stored, so after one success this method
        // makes no network call.
        if (deviceToken == null || deviceToken.isEmpty()) {
            String appName = AppSettingsManager.getInstance().getAppCodename();
            String appVersion = MyApplication.getInstance().getVersionName();

            ListenableFuture<APIResponse.RegisterDevice> future = API.registerDevice(appName, appVersion);
            try {
                APIResponse.RegisterDevice response
                        = future != null ? future.get(REGISTER_DEVICE_TIMEOUT, TimeUnit.MILLISECONDS) : null;

                // A token is saved only when the server returns one. After a timeout or failure
                // nothing is stored, so registration is tried again on the next run.
                if (response != null && response.mDeviceToken != null) {
                    Preferences.setDeviceToken(response.mDeviceToken);
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) { e.printStackTrace(); }
        }
    }

    private void reportInitFinished(boolean showDialog) {
        Bundle extras = new Bundle();
        // True only on the run that first sees an accepted invite, so receivers can show their
        // dialog once.
        extras.putBoolean(AppInitService.BROADCAST_INIT_FINISHED_EXTRA_SHOW_DIALOG, showDialog);

        EventsHelper.sendEvent(this, BROADCAST_INIT_FINISHED, extras);
    }

    private void processIncomingInvite(Intent intent) {
        // A null intent, or one without the extra, counts as having no invite, and no API call is
        // made.
        String inviteId = intent != null ? intent.getStringExtra(EXTRA_INVITE_ID) : null;
        if (!TextUtils.isEmpty(inviteId)) {
            String appName = AppSettingsManager.getInstance().getAppCodename();
            String deviceToken = Preferences.getDeviceToken();

            try {
                // The response is ignored. Only the wait, bounded by the timeout, matters here.
                API.acceptInvite(appName, deviceToken, inviteId).get(REGISTER_DEVICE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            }
        }
    }

    // Returns true only when an accepted invite is detected for the first time
    private boolean processSentInvites() {
        String appName = AppSettingsManager.getInstance().getAppCodename();
        String deviceToken = Preferences.getDeviceToken();

        // This flag is stored permanently. Once it is true, later runs skip the API call and
        // return false straight away.
        boolean allDidSuccess = PreferencesHelpers.getBooleanSetting(
                AppInitService.this,
                R.string.pref_key_did_invite_successfully,
                false
        );

        if (!allDidSuccess) {
            try {
                APIResponse.CheckAppInvites response = API.checkAppInvites(appName, deviceToken)
                        .get(REGISTER_DEVICE_TIMEOUT, TimeUnit.MILLISECONDS);

                if (response != null && response.mInviteAccepted) {
                    PreferencesHelpers.setBooleanSetting(
                            AppInitService.this,
                            R.string.pref_key_did_invite_successfully,
                            true
                    );

                    return true;
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

}
