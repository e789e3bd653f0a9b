/*
 * Wraps a Google Mobile Ads interstitial. Its ad unit id is read from the application's metadata
 * bundle under a string-resource key that the factory supplies, so several AdMob slots share this
 * class. load builds a request with gender, birthday and keywords, then posts view creation and
 * loading to the main looper. SDK callbacks are forwarded to the manager listener held by the base
 * class.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.utils.LoginUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public class AdMobInterstitial extends InterstitialBase {

    private InterstitialAd mInterstitialAdView;

    private String mAdMobInterstitialKey;

    /**
     * String resource id whose text is the metadata key for this instance's ad unit id. It differs
     * per factory name; for example "admob_2" uses the second AdMob key.
     */
    private final int mKeyStringId;

    protected AdMobInterstitial(Activity activity, String type, int keyStringId) {
        super(type, activity);
        mKeyStringId = keyStringId;
        // mKeyStringId must be assigned before this call because loadKeys resolves it.
        loadKeys();
    }

    @Override
    public void load() {
        // A missing or empty ad unit id is reported as a load error straight away, without any SDK
        // call.
        if (mAdMobInterstitialKey == null || mAdMobInterstitialKey.isEmpty()) {
            if (mManagerListener != null) {
                mManagerListener.onLoadError();
            }
            return;
        }

        // abort if activity is null
        Activity activity = mActivity;
        // Without an activity the call returns quietly and no listener callback fires.
        if (activity == null) {
            return;
        }

        final AdRequest.Builder adRequest = new AdRequest.Builder();
        // Any value other than the exact string "female" is sent as male.
        adRequest.setGender(LoginUtils.getUserGender().equals("female") ?
                AdRequest.GENDER_FEMALE : AdRequest.GENDER_MALE);
        adRequest.setBirthday(LoginUtils.getBirthday());

        // add devices for testing
        adRequest.addTestDevice("6A16791B6F9FC1F9DA8D23E71B5CDE50");

        // add keywords to ad request
        List<String> keywords = null;
        // Keywords come from the static media service instance when it exists. A null service or a
        // null list adds no keywords.
        if (MediaService.sService != null) {
            keywords = MediaService.sService.getAdKeywords();
        }
        if (keywords != null) {
            for (String keyword : keywords) {
                adRequest.addKeyword(keyword);
            }
        }

        // The view is created and loaded on the main thread. The builder is captured here and only
        // built when the posted task runs.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view is made once and reused by later loads, so the listener and ad unit id
                // are set only on the first load.
                if (mInterstitialAdView == null) {

                    // create ad view
                    mInterstitialAdView = new InterstitialAd(mActivity);
                    mInterstitialAdView.setAdListener(mAdListener);

                    // set ad unit id
                    mInterstitialAdView.setAdUnitId(mAdMobInterstitialKey);
                }

                // load ad
                mInterstitialAdView.loadAd(adRequest.build());
            }
        });
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean show() {
        // A true result only means a view exists. Whether an ad has finished loading is not
        // checked here.
        if (mInterstitialAdView != null) {
            mInterstitialAdView.show();
            return true;
        }

        return false;
    }

    @Override
    public void loadKeys() {
        // If the bundle is null the key stays null, and load then reports an error.
        Bundle metaData = MyApplication.getInstance().getMetadataBundle();
        if (metaData != null) {
            String metaDataKey = MyApplication.getInstance().getString(mKeyStringId);
            mAdMobInterstitialKey = metaData.getString(metaDataKey);
        }
    }

    /**
     * Maps SDK callbacks onto the three manager events. Each one null-checks the listener, since
     * it may never have been set.
     */
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();

            if (mManagerListener != null) {
                mManagerListener.onDismiss();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            if (mManagerListener != null) {
                mManagerListener.onLoadError();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            if (mManagerListener != null) {
                mManagerListener.onLoadSuccess();
            }
        }
    };
}
