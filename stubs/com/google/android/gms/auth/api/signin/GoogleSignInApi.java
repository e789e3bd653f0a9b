// Stand-in for Google Play services sign-in (not served): the sign-in screen's answer is the account a run set; with none set, sign-in fails as cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static volatile GoogleSignInAccount sAccount;

    /** Stand-in only: the account the user signs in with (null: the user cancels). */
    public static void setSignInAccount(GoogleSignInAccount account) {
        sAccount = account;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN).setPackage(client.getContext().getPackageName());
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) return null;
        GoogleSignInAccount account = sAccount;
        return account != null
                ? new GoogleSignInResult(account, Status.RESULT_SUCCESS)
                : new GoogleSignInResult(null, new Status(12501, "Sign in cancelled"));
    }
}
