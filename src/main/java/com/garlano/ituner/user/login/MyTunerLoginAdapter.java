/*
 * Logs in, or signs up, with an email and password against the app's own server. Both cases feed
 * the same reply handler, which saves the user name and server token or clears login state. Every
 * outcome reaches the caller through the LoginCallback given to the constructor.
 */
package com.garlano.ituner.user.login;

import android.content.Context;
import android.text.TextUtils;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class MyTunerLoginAdapter {

    private final LoginCallback mCallback;

    public MyTunerLoginAdapter(LoginCallback callback) {
        mCallback = callback;
    }

    /**
     * signUp chooses between the registration call and the login call. Both take the same
     * arguments plus the app codename and the stored device token.
     */
    public void login(final Context context, final String userName, String userPassword, boolean signUp) {
        String app_codename = AppSettingsManager.getInstance().getAppCodename();
        String deviceToken = Preferences.getDeviceToken();

        ListenableFuture<APIResponse.Login> future;
        if (signUp) {
            future = API.registerUserWithEmail(userName, userPassword, app_codename, deviceToken);
        } else {
            future = API.loginWithEmail(userName, userPassword, app_codename, deviceToken);
        }

        Futures.addCallback(future, new FutureCallback<APIResponse.Login>() {

            @Override
            public void onSuccess(APIResponse.Login loginResponse) {
                // A reply counts as success only with error code 0 and a non-empty token; anything
                // else is reported as the server's error.
                if (loginResponse.mErrorCode == 0 && !TextUtils.isEmpty(loginResponse.mUserToken)) {
                    // Save login info
                    LoginUtils.setUserName(userName);
                    LoginUtils.setUserToken(context, loginResponse.mUserToken);

                    // Report the event
                    AnalyticsManager.getInstance().reportEvent("SOCIAL", "LOGGED_IN", "MYTUNER", 0L);

                    // Notify the caller
                    mCallback.onLoginSuccess();
                } else {
                    // A rejected attempt clears local login state before reporting the server's
                    // code and message.
                    LoginUtils.logout(context);

                    // Notify the caller
                    mCallback.onLoginError(loginResponse.mErrorCode, loginResponse.mErrorMessage);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Unlike the Facebook and Google adapters, a failed request here also logs out
                // before reporting -1 with no message.
                LoginUtils.logout(context);
                mCallback.onLoginError(-1, null);
            }
        });
    }
}
