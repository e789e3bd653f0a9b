// Stand-in for the Facebook Audience Network banner view: a load reports loaded, or failed (AdError.sFailLoads), on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementId;
    private AdListener mListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        mPlacementId = placementId;
        setMinimumHeight(Math.round(adSize.mHeightDp * context.getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        mHandler.removeCallbacksAndMessages(null);
        // No ad is fetched or drawn, unlike the real banner, so the view stays empty whatever
        // result is posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                if (AdError.sFailLoads) {
                    mListener.onError(AdView.this, new AdError("No fill for " + mPlacementId));
                } else {
                    mListener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
