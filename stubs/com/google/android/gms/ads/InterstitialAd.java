// Stand-in for Google Mobile Ads (not served): an interstitial; loads like AdView, shows a loaded ad as a full-screen dialog (opened), closing it reports closed.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;
    private String mAdUnitId;
    private boolean mLoaded;
    private Dialog mDialog;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        mLoaded = false;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A missing ad unit is reported as no fill, whereas the real loadAd throws
                // IllegalStateException.
                if (MobileAds.sFailLoads || mAdUnitId == null || mAdUnitId.isEmpty()) {
                    if (mListener != null) mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                } else {
                    mLoaded = true;
                    if (mListener != null) mListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!mLoaded || mDialog != null) return;
        mLoaded = false;
        // The real SDK shows the ad in its own activity, but this shows an empty dialog that Back
        // closes.
        mDialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
                if (mListener != null) mListener.onAdClosed();
            }
        });
        mDialog.show();
        if (mListener != null) mListener.onAdOpened();
    }
}
