// Stand-in for Google Mobile Ads (not served): SDK set-up; sFailLoads makes every AdView and InterstitialAd load fail (no fill).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Stand-in only: when set, ad loads report onAdFailedToLoad(ERROR_CODE_NO_FILL) instead of onAdLoaded. */
    public static volatile boolean sFailLoads;

    public static void initialize(Context context) {
    }

    public static void setAppVolume(float volume) {
    }
}
