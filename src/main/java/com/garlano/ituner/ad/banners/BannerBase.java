/*
 * Defines the common shape of a banner: its network type, the host activity, its size, and a
 * listener that hears whether a load worked. A subclass reads its keys in loadKeys, creates and
 * requests its view in load, and exposes that view through getView. The nested Factory turns a
 * network name into the matching subclass and rejects any name it does not know.
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.view.View;

import com.garlano.ituner.ad.AdManager;
import com.garlano.itunerlib.R;

public abstract class BannerBase {
    protected final String mType;
    protected final Activity mActivity;
    protected final int mHeight;
    /**
     * The AdMob subclass converts this from pixels to dp when choosing a size.
     */
    protected final int mWidth;
    /**
     * Not final, so destroy can clear it and cut the banner off from its manager.
     */
    protected BannerListener mManagerListener;

    /**
     * The parameters come as width then height, even though the fields are assigned in the other
     * order.
     */
    protected BannerBase(String type, Activity activity, int width, int height, BannerListener managerListener) {
        mType = type;
        mActivity = activity;
        mHeight = height;
        mWidth = width;
        mManagerListener = managerListener;
    }

    public abstract View getView();

    public abstract void loadKeys();

    public abstract void load();

    /**
     * Subclasses call this first, so SDK callbacks that arrive during or after teardown reach no
     * listener.
     */
    public void destroy() {
        mManagerListener = null;
    }

    public String getType() {
        return mType;
    }

    public static class Factory {

        /**
         * The AdMob variants and cross-selling all use AdMobBanner and differ only in the resource
         * that names their manifest key. An unknown type throws IllegalArgumentException, and a
         * null type throws NullPointerException at the first equals.
         */
        public static BannerBase createInstance(String type, Activity activity, int width, int height, BannerListener managerListener) throws IllegalArgumentException {
            BannerBase bannerBase;
            if (type.equals(AdManager.NETWORK_FACEBOOK)) {
                bannerBase = new FacebookBanner(activity, width, height, managerListener);
            } else if (type.equals(AdManager.NETWORK_MOPUB)) {
                bannerBase = new MopubBanner(activity, width, height, managerListener);
            } else if (type.equals(AdManager.NETWORK_AMAZON)) {
                bannerBase = new AmazonBanner(activity, width, height, managerListener);
            } else if (type.equals(AdManager.NETWORK_ADMOB_1)) {
                bannerBase = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_banner_1);
            } else if (type.equals(AdManager.NETWORK_ADMOB_2)) {
                bannerBase = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_banner_2);
            } else if (type.equals(AdManager.NETWORK_ADMOB_3)) {
                bannerBase = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_banner_3);
            } else if (type.equals(AdManager.NETWORK_ADMOB_4)) {
                bannerBase = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_banner_4);
            } else if (type.equals(AdManager.NETWORK_ADMOB_5)) {
                bannerBase = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_banner_5);
            } else if (type.equals(AdManager.NETWORK_ADMOB_CROSS_SELLING)) {
                bannerBase = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_cross_selling_banner);
            } else {
                throw new IllegalArgumentException();
            }
            return bannerBase;
        }
    }
}
