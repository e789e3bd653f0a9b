/*
 * Holds the common state and contract for interstitial wrappers of several ad networks: the
 * network name, the activity, a manager listener and an origin tag. The nested factory maps a
 * network name to a concrete wrapper and gives each AdMob name its own metadata key. The AdMob,
 * Amazon and Facebook wrappers read their keys in their constructors. Callers set the manager
 * listener before load so that results are delivered.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;

import com.garlano.itunerlib.R;

public abstract class InterstitialBase {

    protected final String mType;
    protected final Activity mActivity;

    /**
     * May stay null. The wrappers check it before each callback.
     */
    protected InterstitialListener mManagerListener;

    /**
     * Records what triggered an interstitial. This class only stores and returns it.
     */
    public static enum Origin {
        None,
        Zapping,
        Timer
    }

    /**
     * Stays None until setOrigin is called.
     */
    protected Origin mOrigin = Origin.None;

    /**
     * network_name becomes the type. For AdMob instances it is the factory name, for example
     * "admob_3".
     */
    protected InterstitialBase(String network_name, Activity activity) {
        mType = network_name;
        mActivity = activity;
    }

    public void setManagerListener(InterstitialListener mManagerListener) {
        this.mManagerListener = mManagerListener;
    }

    public String getType() {
        return mType;
    }

    public void setOrigin(Origin origin) {
        mOrigin = origin;
    }

    public Origin getOrigin() {
        return mOrigin;
    }

    public abstract void load();
    public abstract void destroy();
    public abstract boolean show();
    public abstract void loadKeys();

    // factory class
    public static class Factory {

        /**
         * Names are matched exactly and case-sensitively. A null name throws NullPointerException
         * from equals, and any other unknown name throws IllegalArgumentException. Each call
         * builds a new instance.
         */
        public static InterstitialBase createInstance(String network_name, Activity activity) throws IllegalArgumentException {

            if (network_name.equals("facebook")) {
                return new FacebookInterstitial(activity);

            } else if (network_name.equals("mopub")) {
                return new MopubInterstitial(activity);

            } else if (network_name.equals("amazon")) {
                return new AmazonInterstitial(activity);

            } else if (network_name.equals("admob")) {
                // The six AdMob names share one class and differ only in the string resource that
                // names their metadata key.
                return new AdMobInterstitial(activity, network_name, R.string.manifest_key_pub_admob_interstitial_1);

            } else if (network_name.equals("admob_2")) {
                return new AdMobInterstitial(activity, network_name, R.string.manifest_key_pub_admob_interstitial_2);

            } else if (network_name.equals("admob_3")) {
                return new AdMobInterstitial(activity, network_name, R.string.manifest_key_pub_admob_interstitial_3);

            } else if (network_name.equals("admob_4")) {
                return new AdMobInterstitial(activity, network_name, R.string.manifest_key_pub_admob_interstitial_4);

            } else if (network_name.equals("admob_5")) {
                return new AdMobInterstitial(activity, network_name, R.string.manifest_key_pub_admob_interstitial_5);

            } else if (network_name.equals("admob_cross_selling")) {
                return new AdMobInterstitial(activity, network_name, R.string.manifest_key_pub_admob_cross_selling_interstitial);
            }

            throw new IllegalArgumentException(String.format("Unknown network '%s'", network_name));
        }
    }
}
