// Stand-in for the Facebook Audience Network interstitial: loads on the main thread, shows as a full-screen dialog, reports dismissal.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Context mContext;
    private final String mPlacementId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener mListener;
    private boolean mLoaded;
    private Dialog mDialog;

    public InterstitialAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        mLoaded = false;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // No network request is made, and the result depends only on AdError.sFailLoads.
                if (AdError.sFailLoads) {
                    if (mListener != null) mListener.onError(InterstitialAd.this, new AdError("No fill for " + mPlacementId));
                } else {
                    mLoaded = true;
                    if (mListener != null) mListener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean show() {
        if (!mLoaded || mDialog != null) return false;
        mLoaded = false;
        // The real interstitial opens its own full-screen activity showing the ad, but here an
        // empty dialog is shown, which Back closes.
        mDialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
                if (mListener != null) mListener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        mDialog.show();
        if (mListener != null) mListener.onInterstitialDisplayed(this);
        return true;
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
        mLoaded = false;
    }
}
