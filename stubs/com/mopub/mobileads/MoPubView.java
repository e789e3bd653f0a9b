// Stand-in for the MoPub banner view: a load reports loaded, or failed (MoPubErrorCode.sFailLoads, no ad unit), on the main thread.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Unlike the MoPub SDK, no banner is fetched or drawn: the view stays empty, keywords go unused,
 * and a load only reports loaded or failed, never a click, expansion or collapse.
 */
public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BannerAdListener mListener;
    private String mAdUnitId;
    private String mKeywords;

    public MoPubView(Context context) {
        super(context);
        setMinimumHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public void loadAd() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.INTERNAL_ERROR);
                } else if (MoPubErrorCode.sFailLoads) {
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                } else {
                    mListener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
