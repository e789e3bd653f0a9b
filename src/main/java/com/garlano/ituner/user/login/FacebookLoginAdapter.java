/*
 * Signs a user in through the Facebook SDK, reads their profile with a Graph "me" request, and
 * then registers that Facebook identity with the app's own server. Control passes through several
 * callbacks in order. login() registers an SDK callback and starts the permission dialog. The host
 * screen must pass its activity result to onActivityResult so that the SDK callback fires. On
 * success, the Graph response leads to loginToServer, whose server reply decides between saving
 * the login data and reporting an error. Every outcome reaches the caller through the
 * LoginCallback given to the constructor.
 */
package com.garlano.ituner.user.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

import org.json.JSONObject;

public class FacebookLoginAdapter {

    /**
     * One callback manager per adapter. The same instance is registered with the LoginManager and
     * fed activity results, so the two must stay paired.
     */
    private final CallbackManager mCallbackManager;
    private final LoginCallback mCallback;

    public FacebookLoginAdapter(LoginCallback callback) {
        mCallbackManager = new CallbackManagerImpl();
        mCallback = callback;
    }

    public void login(final Fragment fragment) {
        // Without a fragment there is nothing to start the dialog from, so the caller gets error
        // code -1 with no message and no SDK call is made.
        if (fragment == null) {
            mCallback.onLoginError(-1, null);
            return;
        }

        // The callback is registered before the login dialog is started, so the result that
        // arrives through onActivityResult already has a receiver.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final AccessToken accessToken = loginResult.getAccessToken();
                        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // optString returns an empty string rather than null when
                                        // a key is missing, so an absent id or name arrives here
                                        // as "".
                                        final String userId = object.optString("id");
                                        final String userName = object.optString("name");
                                        // The picture URL sits two levels deep, under
                                        // picture.data.url. If either level is missing,
                                        // userPictureUrl becomes null instead of an empty string.
                                        final JSONObject pictureObject = object.optJSONObject("picture");
                                        JSONObject dataObject = null;
                                        if (pictureObject != null) {
                                            dataObject = pictureObject.optJSONObject("data");
                                        }
                                        final String userPictureUrl = (dataObject != null) ? dataObject.optString("url") : null;

                                        loginToServer(fragment.getContext(), userId, accessToken.getToken(), userName, userPictureUrl);
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // Only these profile fields are requested. Without the "picture" entry,
                        // the nested picture lookup above would always find nothing.
                        parameters.putString("fields", "id,name,gender,picture");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Any partly stored login state is cleared before the caller learns that
                        // the user cancelled.
                        LoginUtils.logout(fragment.getContext());

                        mCallback.onLoginCancel();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // An SDK error also clears login state, and is reported with code -1 and
                        // the exception message when there is one.
                        LoginUtils.logout(fragment.getContext());

                        mCallback.onLoginError(
                                -1,
                                (error != null) ? error.getMessage() : null
                        );
                    }
                }
        );

        // Basic profile and email read permissions are requested. The fragment receives the
        // dialog's result in its onActivityResult.
        List<String> permissions = ImmutableList.of("public_profile", "email");
        LoginManager.getInstance().logInWithReadPermissions(fragment, permissions);
    }

    /**
     * Sends the Facebook user id and access token to the server, together with the app codename
     * and the stored device token. The server's reply is handled asynchronously.
     */
    private void loginToServer(final Context context, final String userId, final String userToken, final String userName, final String userPictureUrl) {
        String app_ID = AppSettingsManager.getInstance().getAppCodename();
        String deviceToken = Preferences.getDeviceToken();

        ListenableFuture<APIResponse.Login> future = API.registerUserWithFacebook(userId, userToken, app_ID, deviceToken);
        Futures.addCallback(future, new FutureCallback<APIResponse.Login>() {

            @Override
            public void onSuccess(APIResponse.Login loginResponse) {
                // A reply counts as a login only when the error code is 0 and a user token came
                // back. For example, code 0 with an empty token falls to the else branch, which
                // logs out and reports code 0 to the caller.
                if (loginResponse.mErrorCode == 0 && !TextUtils.isEmpty(loginResponse.mUserToken)) {
                    // Save login info
                    LoginUtils.setUserName(userName);
                    LoginUtils.setUserPictureUrl(userPictureUrl);
                    LoginUtils.setFacebookId(userId);
                    LoginUtils.setFacebookToken(userToken);

                    // The server token is stored after the profile fields. This step is the one
                    // that takes a Context.
                    LoginUtils.setUserToken(context, loginResponse.mUserToken);
                    // Report the event
                    AnalyticsManager.getInstance().reportEvent("SOCIAL", "LOGGED_IN", "FACEBOOK", 0L);

                    // Notify the caller
                    mCallback.onLoginSuccess();


                } else {
                    // A rejected login clears local login state, then passes on the server's own
                    // error code and message.
                    LoginUtils.logout(context);

                    // Notify the caller
                    mCallback.onLoginError(loginResponse.mErrorCode, loginResponse.mErrorMessage);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed request is reported as -1 with no message, and login state is not
                // cleared here.
                mCallback.onLoginError(-1, null);
            }
        });
    }

    /**
     * Must be called from the host's activity-result handler. Otherwise the SDK callback
     * registered in login() never runs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
