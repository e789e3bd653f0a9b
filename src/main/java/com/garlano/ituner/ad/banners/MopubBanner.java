/*
 * Adapts the MoPub banner view to BannerBase. The constructor reads separate phone and tablet ad
 * unit ids from the app's metadata bundle. load() builds a fresh MoPubView, picks the id for the
 * current device, sets age and gender targeting and requests an ad. The view's loaded and failed
 * callbacks reach the manager listener as onLoadSuccess() and onLoadError().
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Locale;

public class MopubBanner extends BannerBase implements MoPubView.BannerAdListener {

    private MoPubView mBannerView;

    /**
     * Ad unit ids read by loadKeys(); either may be null or empty, which makes load() fail on that
     * device class.
     */
    private String mMopubPhoneBannerKey, mMopubTabletBannerKey;

    protected MopubBanner(Activity activity, int screenWidth, int screenHeight, BannerListener managerListener) {
        super("mopub", activity, screenWidth, screenHeight, managerListener);
        loadKeys();
    }

    @Override
    public void load() {
        if (mActivity != null) {
            // A new view is built on every load() call, and it is what getView() returns.
            mBannerView = new MoPubView(mActivity);

            final boolean isTablet = MyApplication.getInstance().isTablet();
            if (isTablet) {
                // With no id for this device class, the listener hears an error and no ad is
                // requested, which lets the wrapper try its next type.
                if (mMopubTabletBannerKey == null || mMopubTabletBannerKey.isEmpty()) {
                    if (mManagerListener != null) {
                        mManagerListener.onLoadError();
                    }
                    return;
                } else {
                    mBannerView.setAdUnitId(mMopubTabletBannerKey);
                }
            } else {
                if (mMopubPhoneBannerKey == null || mMopubPhoneBannerKey.isEmpty()) {
                    if (mManagerListener != null) {
                        mManagerListener.onLoadError();
                    }
                    return;
                } else {
                    mBannerView.setAdUnitId(mMopubPhoneBannerKey);
                }
            }

            mBannerView.setBannerAdListener(this);
            // Targeting keywords: age 30 and gender "Male" give "m_age:30,m_gender:M". An empty
            // gender string leaves the gender keyword out.
            String gender = LoginUtils.getUserGender();
            mBannerView.setKeywords(gender.isEmpty()
                    ? String.format(Locale.US, "m_age:%d", LoginUtils.getAge())
                    : String.format(Locale.US, "m_age:%d,m_gender:%s", LoginUtils.getAge(), gender.charAt(0)));
            // The result arrives later through onBannerLoaded() or onBannerFailed().
            mBannerView.loadAd();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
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
        // Both key names come from string resources; without a metadata bundle both ids stay null.
        final Bundle metadata = MyApplication.getInstance().getMetadataBundle();
        if (metadata != null) {
            mMopubPhoneBannerKey = metadata.getString(
                    MyApplication.getInstance().getString(
                            R.string.manifest_key_pub_mopub_banner_phone
                    )
            );
            mMopubTabletBannerKey = metadata.getString(
                    MyApplication.getInstance().getString(
                            R.string.manifest_key_pub_mopub_banner_tablet
                    )
            );
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        if (mManagerListener != null) {
            mManagerListener.onLoadSuccess();
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        if (mManagerListener != null) {
            mManagerListener.onLoadError();
        }
    }

    /**
     * Clicks, expansion and collapse are not forwarded; the wrapper reacts only to load success or
     * failure.
     */
    @Override
    public void onBannerClicked(MoPubView banner) {

    }

    @Override
    public void onBannerExpanded(MoPubView banner) {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {

    }
}
