/*
 * Signs a user in with Google Sign-In, turns the signed-in account into an OAuth access token, and
 * registers that token with the app's server. login() builds and connects a GoogleApiClient on a
 * worker thread, then starts the sign-in intent from the fragment. The host must pass the
 * fragment's activity result to onActivityResult, which handles the sign-in result on another
 * worker thread. The mGoogleApiClient field is shared between calls: each login replaces the
 * previous client. Because errors are reported from these worker threads, LoginCallback methods
 * can run off the main thread.
 */
package com.garlano.ituner.user.login;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;

public class GoogleLoginAdapter implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code used to start the sign-in intent. onActivityResult ignores results that carry
     * any other code.
     */
    private final static int RC_SIGN_IN = 0x6006;
    /**
     * Scope string in the "oauth2:" form that GoogleAuthUtil.getToken expects, naming the same
     * plus.login scope requested below.
     */
    private static final String AUTH_TOKEN_SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login";

    private final LoginCallback mCallback;
    private GoogleApiClient mGoogleApiClient;

    public GoogleLoginAdapter(LoginCallback callback) {
        mCallback = callback;
    }

    public void login(final Fragment fragment) {
        // blockingConnect is not allowed on the main thread, so the whole connect-and-launch
        // sequence runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A client from an earlier attempt is disconnected and released from
                // auto-management first. An activity can auto-manage only one client under the
                // default id, so building a second one without this step would fail.
                if (mGoogleApiClient != null) {
                    mGoogleApiClient.disconnect();
                    mGoogleApiClient.stopAutoManage(fragment.getActivity());
                }

                GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
                builder.requestEmail();
                GoogleSignInOptions gso = builder
                        .requestProfile()
                        .requestScopes(
                                new Scope("https://www.googleapis.com/auth/plus.login"),
                                new Scope("https://www.googleapis.com/auth/plus.me")
                        )
                        .build();

                // Auto-management ties the client to the activity's lifecycle and routes
                // connection failures to onConnectionFailed below.
                mGoogleApiClient = new GoogleApiClient.Builder(fragment.getContext())
                        .enableAutoManage(fragment.getActivity(), GoogleLoginAdapter.this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();

                // Waits until the client is connected or has failed. The sign-in intent can only
                // be built from a connected client.
                ConnectionResult result = mGoogleApiClient.blockingConnect();
                if (result.isSuccess()) {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    // The result comes back to the fragment's onActivityResult, tagged with
                    // RC_SIGN_IN.
                    fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
                } else {
                    mCallback.onLoginError(-1, result.getErrorMessage());
                }
            }
        }).start();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failures reported by auto-management go to the caller as -1 with Google's
        // error message.
        mCallback.onLoginError(-1, connectionResult.getErrorMessage());
    }

    public void onActivityResult(final Fragment fragment, int requestCode, int resultCode, final Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // Any result other than RESULT_OK, including the user backing out, is reported as
            // error -1, not as onLoginCancel.
            if (resultCode == Activity.RESULT_OK) {
                // handleSignInResult fetches a token with a blocking call, so it runs on its own
                // thread. Token and I/O exceptions become error -1 with the exception message.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleSignInResult(fragment.getContext(), data);
                        } catch (IOException | GoogleAuthException e) {
                            mCallback.onLoginError(-1, e.getMessage());
                        }
                    }
                }).start();
            } else {
                mCallback.onLoginError(-1, null);
            }
        }
    }

    /**
     * Pulls the sign-in result out of the returned intent, fetches an access token for the
     * account's email, and sends that token to the server. Success or failure is reported through
     * mCallback.
     */
    private void handleSignInResult(final Context context, Intent data) throws IOException, GoogleAuthException {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

        if (result != null && result.getStatus().isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();
            // A successful status without an account is treated as a failure with no message.
            if (acct == null) {
                mCallback.onLoginError(-1, null);
                return;
            }

            final String app_codename = AppSettingsManager.getInstance().getAppCodename();
            final String deviceToken = Preferences.getDeviceToken();
            // Blocking call that builds the account from the email under the "com.google" account
            // type and asks for a token for AUTH_TOKEN_SCOPES. It can throw the declared
            // IOException or GoogleAuthException.
            final String accessToken = GoogleAuthUtil.getToken(context, new Account(acct.getEmail(), "com.google"), AUTH_TOKEN_SCOPES);

            ListenableFuture<APIResponse.Login> future = API.registerUserWithGoogle(accessToken, app_codename, deviceToken);
            Futures.addCallback(future, new FutureCallback<APIResponse.Login>() {

                @Override
                public void onSuccess(APIResponse.Login loginResponse) {
                    // Same acceptance rule as the other adapters: error code 0 and a non-empty
                    // user token.
                    if (loginResponse.mErrorCode == 0 && !TextUtils.isEmpty(loginResponse.mUserToken)) {
                        // Save login info
                        LoginUtils.setUserName(acct.getDisplayName());
                        // A missing photo is stored as an empty string, whereas the Facebook
                        // adapter stores null.
                        LoginUtils.setUserPictureUrl(acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : "");
                        // Only the access token is stored for the Google identity; no separate
                        // Google id is saved.
                        LoginUtils.setGoogleToken(accessToken);
                        LoginUtils.setUserToken(context, loginResponse.mUserToken);
                        // Report the event
                        AnalyticsManager.getInstance().reportEvent("SOCIAL", "LOGGED_IN", "GOOGLE", 0L);

                        // Notify the caller
                        mCallback.onLoginSuccess();
                    } else {
                        LoginUtils.logout(context);

                        // Notify the caller
                        mCallback.onLoginError(loginResponse.mErrorCode, loginResponse.mErrorMessage);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // A failed request passes on the throwable's message and does not clear login
                    // state.
                    mCallback.onLoginError(-1, throwable.getMessage());
                }
            });

        } else {
            // Failed or missing sign-in result. The status message is passed on when a status
            // exists, otherwise null.
            String message = null;
            Status status = result != null ? result.getStatus() : null;
            if (status != null) {
                message = status.getStatusMessage();
            }
            mCallback.onLoginError(-1, message);
        }
    }
}
