package com.lanvaza.android.publisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton. It requests the retargeting map every five minutes while the screen is
 * on, and keeps the keys whose package is installed.
 */
public final class TSRetargetingHelper implements TSPinger.TSPingerListener {
    /**
     * A helper instance
     */
    private static TSRetargetingHelper mInstance = null;
    /**
     * A Pinger instance
     */
    private TSPinger mPinger;
    /**
     * To get refreshed Map after a scheduled time.
     */
    private Handler mHandler;
    /**
     * Context of host app
     */
    private Context mContext;
    /**
     * Broadcast listener for screen state
     */
    private BroadcastReceiver mScreenStateReceiver;
    /**
     * keeps the runnable to call sendRequest() after a scheduled time
     */
    private Runnable mRefreshRunnable;
    /**
     * Active apps keywords
     */
    List<String> mActiveApps = new ArrayList<String>();

    /**
     * Returns a RetargetingHelper instance, if it is not created it creates the instance and return.
     *
     * @param context : Context object of host app
     * @return retargeting instance
     */
    static TSRetargetingHelper getInstance(Context context) {
        // Lazy creation without synchronization. The first context passed is kept for the life of
        // the instance, and later contexts are ignored.
        if (mInstance == null) {
            mInstance = new TSRetargetingHelper(context);
        }
        return mInstance;
    }

    /**
     * Starts the periodic requests and registers the screen state receiver.
     *
     * @param context : Context object of host app
     */
    static void startHelper(Context context) {
        // Does nothing if a cycle is already running.
        getInstance(context).startSchedulingRequest();
        final TSRetargetingHelper instance = getInstance(context);
        try {
            // The receiver is registered only once, so repeated calls only restart scheduling.
            if (instance.mScreenStateReceiver == null) {
                instance.mScreenStateReceiver = new BroadcastReceiver() {

                    @Override
                    public final void onReceive(Context receiverContext, Intent intent) {
                        String action = intent.getAction();
                        // Unlocking restarts the cycle with an immediate request, and screen off
                        // cancels it, so no requests run while the screen is off.
                        if (Intent.ACTION_USER_PRESENT.equals(action)) {
                            instance.startSchedulingRequest();
                        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                            instance.cancelRefreshTimer();
                        }
                    }
                };
                IntentFilter IF = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                IF.addAction(Intent.ACTION_USER_PRESENT);
                instance.mContext.registerReceiver(instance.mScreenStateReceiver, IF);
            }
        } catch (Exception e) {
            TSUtils.printDebugLog("Exception:" + e.toString());
        }
    }

    /**
     * Stops the periodic requests and unregisters the screen state receiver.
     *
     * @param context : Context object of host app
     */
    public static void destroy(Context context) {
        try {
            // getInstance creates the helper if none exists yet, so a destroy before any start
            // builds an instance with nothing to stop.
            getInstance(context).cancelRefreshTimer();
            TSRetargetingHelper instance = getInstance(context);
            if (instance.mContext == null) {
                return;
            }
            if (instance.mScreenStateReceiver == null) {
                return;
            }
            try {
                instance.mContext.unregisterReceiver(instance.mScreenStateReceiver);
                // Cleared only after a successful unregister, so a later startHelper registers a
                // new receiver.
                instance.mScreenStateReceiver = null;
            } catch (Exception e) {
                TSUtils.printDebugLog("Failed to unregister screen state receiver (never registered).");
            }
        } catch (Exception e) {
            TSUtils.printDebugLog("Exception:" + e.toString());
        }
    }

    /**
     * Private constructor for singleton instance.
     *
     * @param context : Context object of host app
     */
    private TSRetargetingHelper(Context context) {
        mContext = context;
        mPinger = new TSPinger(context);
        mPinger.mPingerListener = this;
    }

    /**
     * Sends a retargeting Map request now and schedules the following ones, unless already running.
     */
    final void startSchedulingRequest() {
        try {
            // Both fields null means no cycle is running. cancelRefreshTimer resets both together,
            // which lets the cycle start again.
            if (mRefreshRunnable == null && mHandler == null) {
                mRefreshRunnable = new Runnable() {

                    @Override
                    public final void run() {
                        sendRetargetingRequest();
                    }
                };
                sendRetargetingRequest();
            }
        } catch (Exception e) {
            TSUtils.printDebugLog("Exception : " + e.toString());
        }
    }

    /**
     * Removes the callback on mHandler to stop refresh request.
     */
    final void cancelRefreshTimer() {
        try {
            if (mHandler != null) {
                TSUtils.printDebugLog("Removing refresh timer.");
                // Only the latest post is pending, because each run posts the next one.
                mHandler.removeCallbacks(mRefreshRunnable);
                mRefreshRunnable = null;
                mHandler = null;
            }
        } catch (Exception e) {
            TSUtils.printDebugLog("Exception : " + e.toString());
        }
    }

    /**
     * Sends a request to get active apps Map.
     */
    private void sendRetargetingRequest() {
        try {
            TSUtils.printDebugLog("Sending retargeting map request.");
            try {
                // The listener is this instance, set in the constructor. A null or invalid result
                // skips the request, but the next run is still scheduled.
                TSRequestParams params = mPinger.mPingerListener.onRequestParams();
                if (params != null && params.isValid()) {
                    mPinger.sendRequest(mPinger.getRequestParamString(
                            "https://ads03.lanvaza.com/ads/tapsenseretargeting", params));
                }
            } catch (Exception e) {
                TSUtils.printDebugLog("Exception : " + e.toString());
            }
            // 5 minutes
            long refreshTime = 300000L;
            // A new Handler is made on each run and needs a Looper on the calling thread.
            mHandler = new Handler();
            mHandler.postDelayed(mRefreshRunnable, refreshTime);
        } catch (Exception e) {
            TSUtils.printDebugLog("Exception : " + e.toString());
        }
    }

    @Override
    public final void onPingerReceiveActiveApps(Map<String, String> activeAppsMap) {
        try {
            List<String> list = new ArrayList<String>();
            Set<String> keys = activeAppsMap.keySet();
            for (String key : keys) {
                if (TSUtils.isPackageInstalled(activeAppsMap.get(key), mContext)) {
                    list.add(key);
                }
            }
            // The list is replaced rather than edited, so a holder of the old list never sees it
            // change.
            mActiveApps = new ArrayList<String>(list);
        } catch (Exception e) {
            TSUtils.printDebugLog("Exception : " + e.toString());
        }
    }

    @Override
    public final TSRequestParams onRequestParams() {
        TSRequestParams params = null;
        try {
            params = new TSRequestParams();
            // Fixed placeholder ad unit and empty keywords for every retargeting request.
            params.adUnitId = "DONTCARE";
            params.keywordsString = "";
        } catch (Exception e) {
            TSUtils.printDebugLog("Exception : " + e.toString());
            params = null;
        }
        return params;
    }

    @Override
    public final void onPingerFailure() {
        TSUtils.printDebugLog("Pinger Failure");
    }

    @Override
    public final void onPingerReceiveAdInstance(TSAdInstance adInstance) {
    }
}
