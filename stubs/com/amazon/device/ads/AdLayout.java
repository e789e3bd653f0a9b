// Stand-in for the Amazon Mobile Ads banner view: a load reports loaded, or failed (AdError.sFailLoads, no app key), on the main thread.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;

    public AdLayout(Activity activity) {
        super(activity);
        setMinimumHeight(Math.round(50 * activity.getResources().getDisplayMetrics().density));
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                // No request goes out, so the outcome rests only on the fail switch and the app
                // key, where the library fetches a real ad over the network.
                if (AdError.sFailLoads || !AdRegistration.hasAppKey()) {
                    mListener.onAdFailedToLoad(AdLayout.this, new AdError("Ad request failed"));
                } else {
                    mListener.onAdLoaded(AdLayout.this, new AdProperties());
                }
            }
        });
        return true;
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
