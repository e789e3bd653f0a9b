/*
 * Launches the Google App Invite screen and reports the invitation IDs it returns to the app's
 * API. startInviteFlow starts the screen for a result with REQUEST_INVITE, so the calling Activity
 * or Fragment must pass its onActivityResult arguments to onInviteResult, which ignores other
 * request codes and any result other than RESULT_OK.
 */
package com.garlano.ituner.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;

public class AppInviteUtils {

    private static final int REQUEST_INVITE = 0x123;

    public static void startInviteFlow(Fragment fragment) {
        fragment.startActivityForResult(getAppInviteFlowIntent(fragment.getContext()), REQUEST_INVITE);
    }

    public static void startInviteFlow(Activity activity) {
        activity.startActivityForResult(getAppInviteFlowIntent(activity), REQUEST_INVITE);
    }

    private static Intent getAppInviteFlowIntent(Context context) {
        // Reads the Analytics tracking ID from the app's manifest metadata and falls back to an
        // empty string when the key is absent.
        String gaTrackingID = MyApplication.getInstance().getMetadataBundle().getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_google_analytics), "");
        String iosAppClientID = context.getString(R.string.ios_app_client_id);

        AppInviteInvitation.IntentBuilder intentBuilder = new AppInviteInvitation.IntentBuilder(context.getString(R.string.TRANS_APPINVITE_TITLE))
                .setMessage(context.getString(R.string.app_name) + " - " + context.getString(R.string.TRANS_APPINVITE_MESSAGE))
                .setDeepLink(Uri.parse("https://app.example/invite"))
                .setGoogleAnalyticsTrackingId(gaTrackingID);

        // The iOS target is added only when an iOS client ID is configured; an empty resource
        // string skips it.
        if (!iosAppClientID.isEmpty()) {
            intentBuilder.setOtherPlatformsTargetApplication(AppInviteInvitation.IntentBuilder.PlatformMode.PROJECT_PLATFORM_IOS, iosAppClientID);
        }

        return intentBuilder.build();
    }

    public static void onInviteResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                String appCodename = AppSettingsManager.getInstance().getAppCodename();
                String deviceToken = Preferences.getDeviceToken();
                // Invitation IDs are read from the result intent and sent together with the app
                // codename and this device's token.
                String[] invites = AppInviteInvitation.getInvitationIds(resultCode, data);

                ListenableFuture<APIResponse.BaseResponse> future = API.registerInvites(appCodename, deviceToken, Arrays.asList(invites));
                // The registration runs asynchronously, and neither callback outcome triggers any
                // further action.
                Futures.addCallback(future, new FutureCallback<APIResponse.BaseResponse>() {
                    @Override
                    public final void onSuccess(APIResponse.BaseResponse result) {
                    }

                    @Override
                    public final void onFailure(Throwable t) {
                    }
                });
            }
        }
    }
}
