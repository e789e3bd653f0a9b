// Stand-in for Google Play services sign-in (not served): a signed-in Google account.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Keeps only email, name and photo URL; Play services' class also carries tokens.
 */
public class GoogleSignInAccount {
    private final String mEmail;
    private final String mDisplayName;
    private final Uri mPhotoUrl;

    public GoogleSignInAccount(String email, String displayName, Uri photoUrl) {
        mEmail = email;
        mDisplayName = displayName;
        mPhotoUrl = photoUrl;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
