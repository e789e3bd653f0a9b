/*
 * Resolves a song's metadata through AppleSongsAPI in the background and reports it to a listener
 * on the main thread. The constructor decides whether the argument string is a numeric track id or
 * a title to search for.
 */
package com.garlano.mytuner.dataprovider.api;

import android.os.AsyncTask;

import com.garlano.mytuner.dataprovider.db.objects.Music;

public class GetSongInfoTask extends AsyncTask<String, Void, Music> {

    private final MetadataRetrieverPreparedListener mListener;
    private final boolean mLookupId;
    private final String mCountryCode;

    /**
     * Title-search mode; lookup by id is off.
     */
    public GetSongInfoTask(String countryCode, MetadataRetrieverPreparedListener listener) {
        mListener = listener;
        mLookupId = false;
        mCountryCode = countryCode;
    }

    public GetSongInfoTask(boolean lookupId, String countryCode, MetadataRetrieverPreparedListener listener) {
        mListener = listener;
        mLookupId = lookupId;
        mCountryCode = countryCode;
    }

    @Override
    protected Music doInBackground(String... data) {
        // With no listener or no argument nothing is fetched and the result is null.
        if (mListener == null || data.length <= 0) {
            return null;
        }

        // In lookup mode the string must parse as a long, or Long.parseLong throws
        // NumberFormatException. In search mode " feat " or " Ft. " between words collapses to one
        // space, so "Song feat Artist" becomes "Song Artist".
        final String dataStr = data[0];

        // Either look up by track id, or search by title with "feat"/"ft." separators replaced by a space
        return (mLookupId)
                ? AppleSongsAPI.getSongInfo(Long.parseLong(dataStr), mCountryCode)
                : AppleSongsAPI.getSongInfo(dataStr.replaceAll("\\s+[Ff]([Ee][Aa])?[Tt](\\.)?\\s+", " "), mCountryCode);
    }

    /**
     * The listener also gets null when the lookup failed or found nothing.
     */
    @Override
    protected void onPostExecute(Music song) {
        if (mListener != null) {
            mListener.onMetadataRetrieverPrepared(song);
        }
    }

    public interface MetadataRetrieverPreparedListener {
        void onMetadataRetrieverPrepared(Music song);
    }
}
