// Stand-in for Google Play services cast (not served): the media-route control category of cast devices that can run a receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
