/*
 * Loads a podcast by id in the background from API.sPodcastCache and hands it to a listener on the
 * main thread; a failed load is printed and delivers null.
 */
package com.garlano.mytuner.dataprovider.api;

import android.os.AsyncTask;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;

import java.util.concurrent.ExecutionException;

public class GetPodcastInfoTask extends AsyncTask<Long, Void, Podcast> {

    private final DaoSession mDaoSession;

    private final PodcastRetrieverPreparedListener mListener;

    public GetPodcastInfoTask(DaoSession session, PodcastRetrieverPreparedListener listener) {
        mDaoSession = session;
        mListener = listener;
    }

    /**
     * Expects at least one id, and only the first is looked up.
     */
    @Override
    protected Podcast doInBackground(Long... podcastId) {
        try {
            return API.sPodcastCache.get(podcastId[0]);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground. A null listener skips the callback.
     */
    @Override
    protected void onPostExecute(Podcast podcast) {
        if (mListener != null) {
            mListener.onPodcastRetrieverPrepared(podcast);
        }
    }

    public interface PodcastRetrieverPreparedListener {
        void onPodcastRetrieverPrepared(Podcast podcast);
    }
}
