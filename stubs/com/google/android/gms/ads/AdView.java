// Stand-in for Google Mobile Ads (not served): a banner view; a load reports loaded, or failed (MobileAds.sFailLoads, no ad unit), on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        setMinimumHeight(Math.round(adSize.mHeight * getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest request) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                // A missing ad unit reports no fill here, where the real loadAd throws
                // IllegalStateException. The request's targeting is never read.
                if (MobileAds.sFailLoads || mAdUnitId == null || mAdUnitId.isEmpty()) {
                    mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                } else {
                    mListener.onAdLoaded();
                }
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
