/*
 * Immutable list item that is also sent back when picked. Equality and hashing use the id together
 * with the type string, but sorting uses only mOrd, so two objects with the same mOrd compare as 0
 * even when equals is false. toJSON writes just the id, type, country code and podcast id.
 */
package com.garlano.itunerwear.model;

import android.support.annotation.NonNull;

import com.garlano.itunerwear.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayableObject implements Comparable<DisplayableObject> {

    public final Long mId;
    /**
     * Sort key read by compareTo; it plays no part in equals or hashCode.
     */
    public final int mOrd;
    public final String mType;
    public final String mTitle;
    public final String mSubtitle;
    public final String mImageUrl;
    public final String mMediaUrl;
    public final String mCountryCode;
    public final Long mPodcastId;
    public final int mImageResId;


    public DisplayableObject(long id, int ord, String type, String title, String subtitle, String imageUrl, String mediaUrl, String countryCode, Long podcastId, int imageResId) {
        mId = id;
        mOrd = ord;
        mType = type;
        mTitle = title;
        mSubtitle = subtitle;
        mImageUrl = imageUrl;
        mMediaUrl = mediaUrl;
        mCountryCode = countryCode;
        mPodcastId = podcastId;
        mImageResId = imageResId;
    }

    public DisplayableObject(long id, int ord, String type, String title, int imageResId) {
        // Short form for items that need only a title and a local image; subtitle, both URLs,
        // country code and podcast id are all null.
        this(id, ord, type, title, null, null, null, null, null, imageResId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DisplayableObject)) return false;
        DisplayableObject other = (DisplayableObject) o;
        return mId.equals(other.mId) && (mType == null ? other.mType == null : mType.equals(other.mType));
    }

    @Override
    public int hashCode() {
        // Hashes the concatenated text, e.g. type "SONG" with id 7 hashes "SONG7". A null type
        // gives "null7", which is consistent with equals treating two null types as equal.
        return (mType + mId).hashCode();
    }

    @Override
    public int compareTo(@NonNull DisplayableObject displayableObject) {
        // Ascending by mOrd: ord 3 against ord 5 gives -1, equal ords give 0.
        return mOrd == displayableObject.mOrd ? 0 : (mOrd > displayableObject.mOrd ? 1 : -1);
    }

    public String toJSON() {
        JSONObject json;

        try {

            json = new JSONObject();

            json.put(Constants.JSON_PLAY_ID, mId);
            json.put(Constants.JSON_PLAY_TYPE, mType);
            json.put(Constants.JSON_PLAY_COUNTRY_CODE, mCountryCode);
            json.put(Constants.JSON_PLAY_PODCAST_ID, mPodcastId);

            return json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when building the JSON throws, so callers get null instead of a string.
        return null;
    }

}
