/*
 * Bridges a mediation banner request to an Amazon AdLayout. requestBannerAd registers the app key
 * taken from serverParameters, sizes a new AdLayout to the requested AdSize in pixels, and
 * attaches a listener that relays load, failure, expand, collapse and dismiss events to the
 * mediation listener. It then starts a load targeted by age. The layout is held in mAdLayout from
 * that request until destroy(), which destroys it and clears the field.
 */
package com.google.admob;

import android.app.Activity;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.garlano.ituner.utils.LoginUtils;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class AmazonCustomBannerEvent implements CustomEventBanner{

	private AdLayout mAdLayout;

	@Override
	public void requestBannerAd(final CustomEventBannerListener customEventBannerListener, 
			Activity activity,
			String label, 
			String serverParameters, 
			AdSize adSize, 
			MediationAdRequest mediationAdRequest, 
			Object customEventExtras)
	{
		AdRegistration.setAppKey(serverParameters);
		mAdLayout = new AdLayout(activity);
        mAdLayout.setLayoutParams(
                new ViewGroup.LayoutParams(
                        adSize.getWidthInPixels(activity),
                        adSize.getHeightInPixels(activity)
                )
        );

        mAdLayout.setListener(new AdListener() {
            @Override
            public final void onAdLoaded(Ad ad, AdProperties adProperties) {
            	// Only an AdLayout is handed to onReceivedAd as the banner view; for any other Ad
            	// type the mediation listener hears nothing.
            	if(ad instanceof com.amazon.device.ads.AdLayout) {
            		customEventBannerListener.onReceivedAd((AdLayout)ad);
            	}
            }

            @Override
            public final void onAdFailedToLoad(Ad ad, AdError adError) {
            	customEventBannerListener.onFailedToReceiveAd();
            }

            @Override
            public final void onAdExpanded(Ad ad) {
            	customEventBannerListener.onPresentScreen();
            }

            @Override
            public final void onAdCollapsed(Ad ad) {
            	customEventBannerListener.onDismissScreen();
            }
            
            @Override
            public final void onAdDismissed(Ad ad) {
            	customEventBannerListener.onDismissScreen();
            }

        });

        // The listener is attached before loadAd so no callback from this load can be missed; the
        // targeting carries only the age from LoginUtils.getAge().
        AdTargetingOptions opts = new AdTargetingOptions();
        opts.setAge(LoginUtils.getAge());
        mAdLayout.loadAd(opts);
	}
	
	/**
	 * Destroy AdLayout instance
	 * 
	 * @see com.google.ads.mediation.customevent.CustomEventBanner
	 * #destroy()
	 */
	@Override
	public void destroy() {
		// The null check makes destroy() do nothing when called twice or before any request.
		if (mAdLayout != null) {
			mAdLayout.destroy();
			mAdLayout = null;
		}
	}

}
