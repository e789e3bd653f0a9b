/*
 * Adapts an Amazon interstitial ad to the MoPub custom event interface. loadInterstitial reads the
 * app key from server extras, registers it, finds an Activity and starts a load with this object
 * as the Amazon listener. Amazon callbacks are then turned into MoPub listener calls; each one
 * checks that the reporting ad is the one this instance created and reports an UNSPECIFIED failure
 * otherwise. showInterstitial needs a prior load, because it uses the ad created there, and
 * onInvalidate detaches the listener so that later Amazon events are no longer forwarded.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;

import java.util.Map;

public class AmazonInterstitital extends CustomEventInterstitial implements AdListener {
	CustomEventInterstitialListener interstitialListener ;
	private InterstitialAd interstitialAd; 
	private Context mContext;

	@Override
	protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras,
			Map<String, String> serverExtras) {
		this.interstitialListener = customEventInterstitialListener;
		this.mContext = context;
		// A missing "app_id" fails at once with INTERNAL_ERROR, before any Amazon call is made.
		String strAmazonAppKey = serverExtras.get("app_id");
        if (strAmazonAppKey == null) {
            if (interstitialListener != null) {
                interstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        AdRegistration.setAppKey(strAmazonAppKey);
        Activity tempActivity;
        // The context itself is used when it is an Activity; otherwise the caller must supply one
        // under the "activity" key in local extras.
        if(context instanceof Activity)
        {
        	tempActivity = (Activity) context;
        }
        else
        	tempActivity = (Activity) localExtras.get("activity");
        if(tempActivity==null)
        {
            if (interstitialListener != null) {
            	interstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        interstitialAd = new InterstitialAd(tempActivity);
        interstitialAd.setListener(this);
        // The load result arrives later through the AdListener methods below.
        interstitialAd.loadAd(null);
	}

	@Override
	protected void showInterstitial() {
		interstitialAd.showAd();
	}

	@Override
	protected void onInvalidate() {
		if (interstitialAd != null) {
			interstitialAd.setListener(null);
		}
	}
	
	@Override
	public void onAdCollapsed(Ad ad) {
		if (interstitialListener != null) {
			if (ad == interstitialAd) {
				interstitialListener.onInterstitialDismissed();
			} else {
				interstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
			}
		}
	}
	
	@Override
	public void onAdDismissed(Ad ad) {
		if (interstitialListener != null) {
			if (ad == interstitialAd) {
				interstitialListener.onInterstitialDismissed();
			} else {
				interstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
			}
		}
	}

	@Override
	public void onAdExpanded(Ad ad) {
		if (interstitialListener != null) {
			if (ad == interstitialAd) {
				interstitialListener.onInterstitialClicked();
			} else {
				interstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
			}
		}
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError adError) {
		if (interstitialListener != null) {
			// Every Amazon load error maps to NO_FILL, whatever the adError holds.
			if (ad == interstitialAd) {
				interstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
			} else {
				interstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
			}
		}
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties adProperties) {
		if (interstitialListener != null) {
			if (ad == interstitialAd) {
				interstitialListener.onInterstitialLoaded();
			} else {
				interstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
			}
		}
	}

}
