// Stand-in for Google Play services app invites (not served): no invitation ever reached this install, so there is no deep link to open.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppInvite {
    public static final Api<Void> API = new Api<>("AppInvite.API");
    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    public static class AppInviteApi {
        public PendingResult<Status> getInvitation(GoogleApiClient client, Activity currentActivity, boolean launchDeepLink) {
            return new PendingResult<>(new Status(13, "No invitation"));
        }
    }
}
