// Stand-in for Google Play services app invites (not served): the intent of the invitation screen, and the ids of the invitations sent, which whoever answers that screen puts in the result under EXTRA_INVITATION_IDS.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    private static final String ACTION_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    /** Stand-in only: the result extra (a String[]) with the ids of the invitations sent. */
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = resultCode == Activity.RESULT_OK && result != null
                ? result.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
        return ids != null ? ids : new String[0];
    }

    public static final class IntentBuilder {
        private final Intent mIntent = new Intent(ACTION_INVITE);

        public IntentBuilder(CharSequence title) {
            mIntent.putExtra("com.google.android.gms.appinvite.TITLE", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            mIntent.putExtra("com.google.android.gms.appinvite.MESSAGE", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            mIntent.putExtra("com.google.android.gms.appinvite.DEEP_LINK", deepLink);
            return this;
        }

        public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) {
            mIntent.putExtra("com.google.android.gms.appinvite.GOOGLE_ANALYTICS_TRACKING_ID", trackingId);
            return this;
        }

        public IntentBuilder setOtherPlatformsTargetApplication(int targetPlatform, String clientId) {
            mIntent.putExtra("com.google.android.gms.appinvite.OTHER_PLATFORM_" + targetPlatform, clientId);
            return this;
        }

        public Intent build() {
            return mIntent;
        }

        public interface PlatformMode {
            int PROJECT_PLATFORM_IOS = 1;
        }
    }
}
