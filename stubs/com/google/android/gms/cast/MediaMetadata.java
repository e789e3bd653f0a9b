// Stand-in for Google Play services cast (not served): the description of a media item (type, text fields, images).
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";

    private final int mMediaType;
    private final Bundle mValues = new Bundle();
    private final List<WebImage> mImages = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    public void putString(String key, String value) {
        mValues.putString(key, value);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }
}
