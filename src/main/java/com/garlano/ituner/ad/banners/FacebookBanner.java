/*
 * Adapts the Facebook ads banner to BannerBase. The constructor reads the placement key from the
 * app's metadata bundle, and load() creates the AdView on first use and requests an ad. The SDK's
 * loaded and error callbacks are forwarded to the manager listener as onLoadSuccess() and
 * onLoadError().
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class FacebookBanner extends BannerBase implements AdListener {

    private static final String TAG = FacebookBanner.class.getSimpleName();

    private String mFacebookBannerKey;
    private AdView mBannerView;
    /**
     * Set once destroy() has released the AdView, so the SDK view is destroyed at most once.
     */
    private boolean mDestroyed = false;

    protected FacebookBanner(Activity activity, int width, int height, BannerListener managerListener) {
        super("facebook", activity, width, height, managerListener);
        loadKeys();
    }

    @Override
    public void load() {
        // A missing key fails at once, so the wrapper moves on to its next type without waiting
        // for the SDK.
        if (mFacebookBannerKey == null || mFacebookBannerKey.isEmpty()) {
            if (mManagerListener != null) {
                mManagerListener.onLoadError();
            }
        } else {
            if (mActivity != null) {
                // The AdView is built once and reused by later load() calls; tablets get the
                // 90-high size and phones the 50-high one.
                if (mBannerView == null) {
                    AdSize adSize = MyApplication.getInstance().isTablet() ?
                            AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
                    mBannerView = new AdView(mActivity, mFacebookBannerKey, adSize);
                    mBannerView.setAdListener(this);
                }
                mBannerView.loadAd();
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        if (mBannerView != null && !mDestroyed) {
            mBannerView.destroy();
            mBannerView = null;
            mDestroyed = true;
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.e(TAG, "Facebook banner loaded");
        if (mManagerListener != null) {
            mManagerListener.onLoadSuccess();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.e(TAG, "Facebook banner error: " + adError.getErrorMessage());
        if (mManagerListener != null) {
            mManagerListener.onLoadError();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public View getView() {
        // Null until load() has built the AdView, and again after destroy().
        return mBannerView;
    }

    @Override
    public void loadKeys() {
        // The metadata key name comes from a string resource; with no metadata bundle the key
        // stays null and load() reports an error.
        final Bundle metadata = MyApplication.getInstance().getMetadataBundle();
        if (metadata != null) {
            mFacebookBannerKey = metadata.getString(
                    MyApplication.getInstance().getString(
                            R.string.manifest_key_pub_facebook_banner
                    )
            );
        }
    }
}
