// Stand-in for the MoPub interstitial: loads (fails per MoPubErrorCode.sFailLoads or no ad unit) on the main thread, shows as a full-screen dialog, reports shown and dismissed.
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the MoPub SDK, no ad is fetched: a load succeeds unless the ad unit is empty
 * (INTERNAL_ERROR) or MoPubErrorCode.sFailLoads is set (NO_FILL), keywords are kept but unused,
 * and show opens a blank full-screen dialog that never reports a click.
 */
public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity mActivity;
    private final String mAdUnitId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener mListener;
    private String mKeywords;
    private boolean mLoaded;
    private Dialog mDialog;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mActivity = activity;
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public void load() {
        mLoaded = false;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    if (mListener != null) mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.INTERNAL_ERROR);
                } else if (MoPubErrorCode.sFailLoads) {
                    if (mListener != null) mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                } else {
                    mLoaded = true;
                    if (mListener != null) mListener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }
        });
    }

    public boolean show() {
        if (!mLoaded || mDialog != null || mActivity.isFinishing()) return false;
        mLoaded = false;
        mDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
                if (mListener != null) mListener.onInterstitialDismissed(MoPubInterstitial.this);
            }
        });
        mDialog.show();
        if (mListener != null) mListener.onInterstitialShown(this);
        return true;
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
        mLoaded = false;
    }
}
