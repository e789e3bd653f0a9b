/*
 * Loads an AdMob banner whose ad unit id is read from the app's manifest metadata under the string
 * resource chosen at construction, and reports each load outcome to the listener held by
 * BannerBase. Every load picks an ad size, replaces any earlier AdView with a new one, and builds
 * a request carrying the user's gender, birthday and media-service keywords. getView returns the
 * view from the latest load, which is null before the first load and after destroy has run.
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class AdMobBanner extends BannerBase {
    private final int mKeyStringId;
    private String mAdMobBannerKey;
    private AdView mBannerView;
    /**
     * Forwards SDK results to the manager; the null checks matter because destroy clears that
     * listener.
     */
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            if (mManagerListener != null) mManagerListener.onLoadSuccess();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (mManagerListener != null) mManagerListener.onLoadError();
        }
    };

    protected AdMobBanner(String type, Activity activity, int width, int height, BannerListener managerListener, int keyStringId) {
        super(type, activity, width, height, managerListener);
        mKeyStringId = keyStringId;
        // The key is read once here, so load sees it without reading the metadata again.
        loadKeys();
    }

    @Override
    public void load() {
        AdSize adSize;
        boolean isTablet = MyApplication.getInstance().isTablet();
        // Only tablets in landscape get a fixed size; example: if mWidth converts to 700 dp, which
        // is narrower than the leaderboard width, BANNER is used.
        if (isTablet && MyApplication.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int screenWidthDp = Utils.pxToDp(MyApplication.getInstance().getApplicationContext(), mWidth);
            if (screenWidthDp < AdSize.LEADERBOARD.getWidth()) {
                adSize = AdSize.BANNER;
            } else {
                adSize = AdSize.LEADERBOARD;
            }
        } else {
            adSize = AdSize.SMART_BANNER;
        }

        // A missing or empty key fails at once through onLoadError, so no AdView is created.
        if (mAdMobBannerKey != null && !mAdMobBannerKey.isEmpty()) {
            // With no activity, nothing is created and no callback is sent.
            if (mActivity != null) {
                if (mBannerView != null) {
                    mBannerView.destroy();
                    mBannerView = null;
                }
                mBannerView = new AdView(mActivity);
                mBannerView.setAdListener(mAdListener);
                mBannerView.setAdUnitId(mAdMobBannerKey);
                mBannerView.setAdSize(adSize);

                // Any gender value other than "female" is sent as male.
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                        .setGender(LoginUtils.getUserGender().equals("female")
                                ? AdRequest.GENDER_FEMALE
                                : AdRequest.GENDER_MALE)
                        .setBirthday(LoginUtils.getBirthday());

                List<String> keywords = null;
                if (MediaService.sService != null) {
                    keywords = MediaService.sService.getAdKeywords();
                }
                if (keywords != null) {
                    for (String keyword : keywords) {
                        adRequestBuilder.addKeyword(keyword);
                    }
                }
                if (mBannerView != null) {
                    mBannerView.loadAd(adRequestBuilder.build());
                }
            }

        } else {
            if (mManagerListener != null) mManagerListener.onLoadError();
        }
    }

    @Override
    public void destroy() {
        // The superclass clears the listener first, so callbacks arriving after this point go
        // nowhere.
        super.destroy();

        // The AdView is destroyed later on the main thread, so getView can still return the old
        // view until that posted task runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mBannerView != null) {
                    mBannerView.destroy();
                    mBannerView = null;
                }
            }
        });
    }

    @Override
    public View getView() {
        return mBannerView;
    }

    @Override
    public void loadKeys() {
        Bundle bundle = MyApplication.getInstance().getMetadataBundle();
        // Without a metadata bundle the key stays null, and load then reports an error.
        if (bundle != null) {
            mAdMobBannerKey = bundle.getString(MyApplication.getInstance().getString(mKeyStringId));
        }
    }
}
