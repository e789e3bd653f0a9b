/*
 * Wraps an Audience Network interstitial and acts as its own ad listener. The placement key comes
 * from the application's metadata bundle. load creates the SDK ad once with that key and requests
 * an ad. The listener methods pass load success, errors and dismissal to the manager listener,
 * while display, click and impression events are ignored. destroy releases the SDK ad and clears
 * the reference, so a later load builds a fresh one.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;
import android.os.Bundle;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FacebookInterstitial extends InterstitialBase implements InterstitialAdListener {

    private static final String TAG = FacebookInterstitial.class.getSimpleName();

	private InterstitialAd mInterstitialAdView;

	private String mFacebookInterstitialsKey;

	protected FacebookInterstitial(Activity activity) {
		super("facebook", activity);
		loadKeys();
	}

    @Override
    public void load() {
        // A missing or empty placement key is reported as a load error before any SDK object is
        // made.
        if (mFacebookInterstitialsKey == null || mFacebookInterstitialsKey.isEmpty()) {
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

        if (mInterstitialAdView == null) {

            // create ad view
            mInterstitialAdView = new InterstitialAd(mActivity, mFacebookInterstitialsKey);

            // set ad listener
            mInterstitialAdView.setAdListener(this);
        }

        mInterstitialAdView.loadAd();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (mManagerListener != null) {
            mManagerListener.onDismiss();
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        // noop
    }

    @Override
    public void onAdClicked(Ad ad) {
        // noop
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (mManagerListener != null) {
            mManagerListener.onLoadSuccess();
        }
    }

    /**
     * Every SDK error reaches the manager as a load error, whatever its cause.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        if (mManagerListener != null) {
            mManagerListener.onLoadError();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        // noop
    }

    @Override
    public void destroy() {
        // Calling destroy again finds the field null and does nothing.
        if (mInterstitialAdView != null) {
            // destroy view
            mInterstitialAdView.destroy();

            // set fields null
            mInterstitialAdView = null;
        }
	}

	@Override
	public boolean show() {
		if (mInterstitialAdView != null) {
			// Returns the SDK's result, so the caller learns whether the ad was shown.
			return mInterstitialAdView.show();
		}
		
		return false;
	}

	@Override
	public void loadKeys() {
		Bundle metaData = MyApplication.getInstance().getMetadataBundle();
		if (metaData != null) {
			String metaDataKey = MyApplication.getInstance().getString(R.string.manifest_key_pub_facebook_interstitial);
			mFacebookInterstitialsKey = metaData.getString(metaDataKey);
		}
	}
}
