/*
 * Holds an ordered list of alternative URLs and a cursor into it. getNextURL hands out each URL
 * once, in list order, and returns null once the list is exhausted. The didPlay flag is set from
 * StreamWrapper to mark the wrapper that was playing.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class URLWrapper {

    private static final String TAG = URLWrapper.class.getSimpleName();
    public List<String> mURLs = new ArrayList<>();
    private int mCurrentIndex = 0;
    private boolean mDidPlay = false;

    public URLWrapper(String url) {
        mURLs.add(url);
    }

    /**
     * A null list leaves the wrapper empty, so hasNext() is false immediately.
     */
    public URLWrapper(List<String> urls) {
        if (urls != null) {
            mURLs.addAll(urls);
        }
    }

    /**
     * For the list [a, b], calls return a, then b, then null. The index stays at 2.
     */
    public String getNextURL() {
        String nextURL = null;

        if (mURLs != null && hasNext()) {
            nextURL = mURLs.get(mCurrentIndex);
            mCurrentIndex++;
        }

        return nextURL;
    }

    /**
     * Logs at error level on every call, including each call made from getNextURL.
     */
    public boolean hasNext() {
        Log.e(TAG, "mCurrentIndex: " + mCurrentIndex + " < mURLs.size(): " + mURLs.size());
        return mCurrentIndex < mURLs.size();
    }

    public void setDidPlay(boolean value) {
        mDidPlay = value;
    }

    public boolean didPlay() {
        return mDidPlay;
    }
}
