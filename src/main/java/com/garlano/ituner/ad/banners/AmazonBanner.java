/*
 * Loads an Amazon banner with the app key read from the app's manifest metadata and reports
 * success or failure to the listener held by BannerBase. Each load registers the key, destroys any
 * earlier AdLayout, and creates a new full-width, wrap-height one. Unlike the AdMob banner,
 * destroy releases the view at once on the calling thread.
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.itunerlib.R;

public class AmazonBanner extends BannerBase {
    private String mAmazonAppKey;
    private AdLayout mBannerView;
    /**
     * Logs each outcome and passes it on; the listener may already be null after destroy.
     */
    private DefaultAdListener mAdListener = new DefaultAdListener() {
        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            Log.e(this.getClass().getName(), "Amazon banner loaded");
            if (mManagerListener != null) mManagerListener.onLoadSuccess();
        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            Log.e(this.getClass().getName(), "Amazon ad banner error: " + adError.message);
            if (mManagerListener != null) mManagerListener.onLoadError();
        }
    };

    protected AmazonBanner(Activity activity, int width, int height, BannerListener managerListener) {
        // The network name is fixed, so the factory needs no key resource for Amazon.
        super(AdManager.NETWORK_AMAZON, activity, width, height, managerListener);
        loadKeys();
    }

    @Override
    public void load() {
        // An absent or empty app key reports an error without creating a view; a null activity
        // does nothing and sends no callback.
        if (mAmazonAppKey != null && !mAmazonAppKey.isEmpty()) {
            if (mActivity != null) {
                // The key is set again on every load, before the new layout is created.
                AdRegistration.setAppKey(mAmazonAppKey);
                if (mBannerView != null) {
                    mBannerView.destroy();
                    mBannerView = null;
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mBannerView = new AdLayout(mActivity);
                mBannerView.setLayoutParams(layoutParams);
                mBannerView.setListener(mAdListener);
                // Default targeting options are used, so no user data is attached to the request.
                mBannerView.loadAd(new AdTargetingOptions());
            }

        } else {
            if (mManagerListener != null) mManagerListener.onLoadError();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Nulling the view after destroying it means getView returns null from then on.
        if (mBannerView != null) {
            mBannerView.destroy();
            mBannerView = null;
        }
    }

    @Override
    public View getView() {
        return mBannerView;
    }

    @Override
    public void loadKeys() {
        Bundle bundle = MyApplication.getInstance().getMetadataBundle();
        if (bundle != null) {
            mAmazonAppKey = bundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_pub_amazon));
        }
    }
}
