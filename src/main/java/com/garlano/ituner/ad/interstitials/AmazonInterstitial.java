/*
 * Wraps an Amazon interstitial whose app key is read from the application's metadata bundle. load
 * registers the key, creates the ad view once with a listener, and requests an ad targeted by the
 * user's age. The listener relays load success, failure and dismissal to the manager listener.
 * destroy only drops the view reference, so the next load builds a new view.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;

public class AmazonInterstitial extends InterstitialBase {

	private InterstitialAd mInterstitialAdView;

    private String mAmazonAppKey;

	protected AmazonInterstitial(Activity activity) {
		super("amazon", activity);
		loadKeys();
	}

    @Override
    public void load() {
		// An absent or empty app key fails the load at once through the manager listener.
		if (mAmazonAppKey == null || mAmazonAppKey.isEmpty()) {
			if (mManagerListener != null) {
				mManagerListener.onLoadError();
			}
			return;
		}

		// abort if activity is null
		Activity activity = mActivity;
		// A null activity ends the call with no callback.
		if (activity == null) {
			return;
		}

        // The app key is registered on every load, before the view is created.
        AdRegistration.setAppKey(mAmazonAppKey);

        // The view is reused across loads and is recreated only after destroy clears it.
        if (mInterstitialAdView == null) {

            // create ad view
            mInterstitialAdView = new InterstitialAd(mActivity);

            // set ad listener
            mInterstitialAdView.setListener(mAdListener);

        }

        AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
		// Age is the only targeting value sent.
		adTargetingOptions.setAge(LoginUtils.getAge());

        mInterstitialAdView.loadAd(adTargetingOptions);
	}

	@Override
	public void destroy() {
		mInterstitialAdView = null;
	}

	@Override
	public boolean show() {
		if (mInterstitialAdView != null) {
			// Returns the SDK's own result instead of assuming success.
			return mInterstitialAdView.showAd();
		}
		return false;
	}

	@Override
	public void loadKeys() {
		Bundle metaData = MyApplication.getInstance().getMetadataBundle();
		// With no bundle the key stays null, so each load reports an error.
		if (metaData != null) {
			String metaDataKey = MyApplication.getInstance().getString(R.string.manifest_key_pub_amazon);
			mAmazonAppKey = metaData.getString(metaDataKey);
		}
	}

    /**
     * Only the three callbacks the manager needs are overridden. All other events keep the default
     * listener behaviour.
     */
    private DefaultAdListener mAdListener = new DefaultAdListener() {
        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            if (mManagerListener != null) {
                mManagerListener.onLoadError();
            }
        }

        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            if (mManagerListener != null) {
                mManagerListener.onLoadSuccess();
            }
        }

        @Override
        public void onAdDismissed(Ad ad) {
            if (mManagerListener != null) {
                mManagerListener.onDismiss();
            }
        }
    };
}
