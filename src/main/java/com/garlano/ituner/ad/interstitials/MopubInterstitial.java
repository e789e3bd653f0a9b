/*
 * Adapts a MoPub interstitial to InterstitialBase. The constructor reads phone and tablet ad unit
 * keys from the app metadata. load builds the SDK object for the device kind and requests an ad
 * with age and gender keywords. The SDK's loaded, failed and dismissed callbacks are passed on to
 * the manager listener as load success, load error and dismissal.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Locale;

public class MopubInterstitial extends InterstitialBase implements MoPubInterstitial.InterstitialAdListener {
    private MoPubInterstitial mInterstitialAdView;
    private String            mMopubPhoneInterstitialKey,
                              mMopubTabletInterstitialKey;

    protected MopubInterstitial(Activity activity) {
        super("mopub", activity);
        loadKeys();
    }

    @Override
    public void load() {
        if(mActivity != null) {
            // The SDK object is built once and reused for later loads until destroy clears it.
            if(mInterstitialAdView == null) {
                if(MyApplication.getInstance().isTablet()) {
                    if((mMopubTabletInterstitialKey != null) && !mMopubTabletInterstitialKey.isEmpty()) {
                        mInterstitialAdView = new MoPubInterstitial(mActivity, mMopubTabletInterstitialKey);
                    } else {
                        // A missing or empty key reports a load error at once, inside this call,
                        // so the wrapper moves to its next priority without any request being
                        // made.
                        if(mManagerListener != null)
                            mManagerListener.onLoadError();
                        return;
                    }
                } else {
                    if((mMopubPhoneInterstitialKey != null) && !mMopubPhoneInterstitialKey.isEmpty()) {
                        mInterstitialAdView = new MoPubInterstitial(mActivity, mMopubPhoneInterstitialKey);
                    } else {
                        if(mManagerListener != null)
                            mManagerListener.onLoadError();
                        return;
                    }
                }

                mInterstitialAdView.setInterstitialAdListener(this);
            }

            // Keywords are set on every load, so profile changes reach each request. For example,
            // age 30 and gender "female" give "m_age:30,m_gender:f". An empty gender string leaves
            // the gender keyword out.
            String gender = LoginUtils.getUserGender();
            mInterstitialAdView.setKeywords(gender.isEmpty()
                    ? String.format(Locale.US, "m_age:%d", LoginUtils.getAge())
                    : String.format(Locale.US, "m_age:%d,m_gender:%s", LoginUtils.getAge(), gender.charAt(0)));
            mInterstitialAdView.load();
        }
    }

    /**
     * Clearing the reference makes the next load build a new SDK object.
     */
    @Override public void destroy() {
        if(mInterstitialAdView != null) {
            mInterstitialAdView.destroy();
            mInterstitialAdView = null;
        }
    }

    /**
     * Returns false when no ad object exists, which the wrapper treats as a failed show.
     */
    @Override public boolean show() {
        if(mInterstitialAdView != null) {
            return mInterstitialAdView.show();
        }

        return false;
    }

    @Override public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Log.e(this.getClass().getName(),"mopub ad interstitial loaded");
        if(mManagerListener != null)
            mManagerListener.onLoadSuccess();
    }

    @Override public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Log.e(this.getClass().getName(),"mopub ad interstitial error");
        if(mManagerListener != null)
            mManagerListener.onLoadError();
    }

    /**
     * Shown and clicked events are not forwarded to the manager listener.
     */
    @Override public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        Log.e(this.getClass().getName(),"mopub ad interstitial dismissed");
        if(mManagerListener != null)
            mManagerListener.onDismiss();
    }

    /**
     * When the metadata bundle is null both keys stay null, which load treats as a missing key.
     */
    @Override public void loadKeys() {
        // get the app's metadata bundle
        Bundle bundle = MyApplication.getInstance().getMetadataBundle();
        if (bundle != null) {
            mMopubPhoneInterstitialKey =
                    bundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_pub_mopub_interstitial_phone));
            mMopubTabletInterstitialKey =
                    bundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_pub_mopub_interstitial_tablet));
        }
    }
}
