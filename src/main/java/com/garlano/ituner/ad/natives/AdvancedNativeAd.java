package com.garlano.ituner.ad.natives;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The AdMob ad shown in the player in place of the cover (free app only). Each startLoading()
 * replaces the previous ad with a new medium rectangle centred in this view. The ad unit id is the
 * first AdMob banner key of the manifest metadata; without it nothing loads.
 */
public class AdvancedNativeAd extends RelativeLayout {

    public interface Listener {
        void onAdLoaded();
    }

    private AdView mAdView;

    public AdvancedNativeAd(Context context) {
        super(context);
    }

    public AdvancedNativeAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedNativeAd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void startLoading(final Listener listener) {
        Bundle bundle = MyApplication.getInstance().getMetadataBundle();
        String adUnitId = bundle != null ? bundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_pub_admob_banner_1)) : null;
        if (adUnitId == null || adUnitId.isEmpty()) return;

        if (mAdView != null) {
            mAdView.destroy();
            removeView(mAdView);
        }
        mAdView = new AdView(getContext());
        mAdView.setAdUnitId(adUnitId);
        mAdView.setAdSize(new AdSize(300, 250));
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (listener != null) listener.onAdLoaded();
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(mAdView, lp);
        mAdView.loadAd(new AdRequest.Builder().build());
    }
}
