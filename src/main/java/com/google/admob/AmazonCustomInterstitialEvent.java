/*
 * Bridges a mediation interstitial request to an Amazon InterstitialAd. requestInterstitialAd
 * registers the app key from serverParameters, creates the ad, and attaches a listener that
 * forwards load, failure, expand, collapse and dismiss events to the mediation listener. It then
 * starts a load targeted by age. showInterstitial later displays the loaded ad, and destroy()
 * drops the reference.
 */
package com.google.admob;

import android.app.Activity;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.garlano.ituner.utils.LoginUtils;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class AmazonCustomInterstitialEvent implements CustomEventInterstitial {
	
	/**
	 * Null until a request and again after destroy(); showInterstitial uses that to skip showing.
	 */
	private InterstitialAd mInterstitialAd;

	@Override
	public void requestInterstitialAd(
			final CustomEventInterstitialListener customEventInterstitialListener, 
			Activity activity,
			String s, 
			String serverParameters, 
			MediationAdRequest mediationAdRequest,
			Object customEventExtras)
	{
		AdRegistration.setAppKey(serverParameters);
		mInterstitialAd = new InterstitialAd(activity);	        
        mInterstitialAd.setListener(new AdListener() {

            @Override
            public final void onAdLoaded(Ad ad, AdProperties adProperties) {
            	// Unlike the banner path, no view is passed here; the ad is shown later through
            	// showInterstitial.
            	customEventInterstitialListener.onReceivedAd();
            }

            @Override
            public final void onAdFailedToLoad(Ad ad, AdError adError) {
            	customEventInterstitialListener.onFailedToReceiveAd();
            }

            @Override
            public final void onAdExpanded(Ad ad) {
            	customEventInterstitialListener.onPresentScreen();
            }

            @Override
            public final void onAdCollapsed(Ad ad) {
            	customEventInterstitialListener.onDismissScreen();
            }
            
            @Override
            public final void onAdDismissed(Ad ad) {
            	customEventInterstitialListener.onDismissScreen();
            }

        });
        
        AdTargetingOptions opts = new AdTargetingOptions();
        opts.setAge(LoginUtils.getAge());
        mInterstitialAd.loadAd(opts);
		
	}
	
	/**
	 * Show InterstitialAd if it is not on a showing state. 
	 * 
	 * @see com.google.ads.mediation.customevent.CustomEventInterstitial
	 * #showInterstitial()
	 */
	@Override
	public void showInterstitial() {
		// Skipping while isShowing() is true keeps a second call from opening the ad again; with
		// no request yet, or after destroy(), nothing happens.
		if(mInterstitialAd != null && !mInterstitialAd.isShowing()) {
			mInterstitialAd.showAd();
		}
	}

	/**
	 * Release the InterstitialAd reference
	 * 
	 * @see com.google.ads.mediation.customevent.CustomEventInterstitial
	 * #destroy()
	 */
	@Override
	public void destroy() {
		// Only the field is cleared; the InterstitialAd itself receives no call here.
		if (mInterstitialAd != null) {
			mInterstitialAd = null;
		}
	}

}
