// Stand-in for the Amazon Mobile Ads interstitial: loads on the main thread, shows as a full-screen dialog, reports dismissal.
package com.amazon.device.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads on the main thread without the network request the Amazon SDK makes: a load fails only
 * when AdError.sFailLoads is set or no app key is stored, and otherwise succeeds.
 */
public class InterstitialAd implements Ad {
    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;
    private boolean mLoaded;
    private Dialog mDialog;

    public InterstitialAd(Activity activity) {
        mActivity = activity;
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        mLoaded = false;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AdError.sFailLoads || !AdRegistration.hasAppKey()) {
                    if (mListener != null) mListener.onAdFailedToLoad(InterstitialAd.this, new AdError("Ad request failed"));
                } else {
                    mLoaded = true;
                    if (mListener != null) mListener.onAdLoaded(InterstitialAd.this, new AdProperties());
                }
            }
        });
        return true;
    }

    public boolean showAd() {
        if (!mLoaded || isShowing() || mActivity.isFinishing()) return false;
        mLoaded = false;
        mDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
                if (mListener != null) mListener.onAdDismissed(InterstitialAd.this);
            }
        });
        mDialog.show();
        return true;
    }

    public boolean isShowing() {
        return mDialog != null;
    }
}
