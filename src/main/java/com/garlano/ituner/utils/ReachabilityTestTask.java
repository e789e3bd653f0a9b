/*
 * Checks internet reachability on a background thread and reports the answer to a listener.
 * doInBackground first requires an available network, then tries resolving two public host names
 * in turn and succeeds on the first that resolves. A main-looper TimeoutHandler, armed at the
 * start, cancels the task and calls onFalse if no result arrives within TIMEOUT ms. Otherwise
 * onPostExecute disarms it and calls onTrue or onFalse from the result.
 */
package com.garlano.ituner.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garlano.ituner.MyApplication;

import java.net.InetAddress;

public class ReachabilityTestTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = ReachabilityTestTask.class.getSimpleName();
    private static final int TIMEOUT = 5000;
    private static final String GOOGLE = "google.com";
    private static final String BAIDU = "baidu.com";

    public interface ReachabilityListener {
        void onTrue();
        void onFalse();
    }

    /**
     * Bound to the main looper, so the timeout runs on the UI thread like onPostExecute, even
     * though it is armed from the background thread.
     */
    private static class TimeoutHandler extends Handler {
        private final ReachabilityTestTask mTask;

        public TimeoutHandler(ReachabilityTestTask task) {
            super(Looper.getMainLooper());
            mTask = task;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once cancelled, AsyncTask does not call onPostExecute, so in the timeout case the
            // listener hears onFalse from here alone.
            mTask.cancel(true);
            if (mTask.mListener != null)
                mTask.mListener.onFalse();
        }
    }

    private final TimeoutHandler mTimeoutHandler = new TimeoutHandler(this);
    private final ReachabilityListener mListener;

    public ReachabilityTestTask(ReachabilityListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Armed before any network work, so the 5000 ms budget covers the availability check and
        // both lookups.
        mTimeoutHandler.sendEmptyMessageDelayed(1, TIMEOUT);
        if (!MyApplication.getInstance().isNetworkAvailable())
            return false;

        try {
            InetAddress adr = InetAddress.getByName(GOOGLE);
            Log.e(TAG, GOOGLE + ": " + adr);
            // A lookup that returns without throwing and gives a non-empty host name counts as
            // reachable. A thrown exception is logged and falls through to the second host.
            if (!adr.getHostName().equals(""))
                return true;

        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        try {
            InetAddress adr = InetAddress.getByName(BAIDU);
            Log.e(TAG, BAIDU + ": " + adr);
            if (!adr.getHostName().equals(""))
                return true;

        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Removes the pending timeout so it cannot cancel the finished task or call onFalse after
        // the listener has its answer.
        mTimeoutHandler.removeCallbacksAndMessages(null);
        if (mListener != null) {
            if (result)
                mListener.onTrue();
            else mListener.onFalse();
        }
        super.onPostExecute(result);
    }
}
