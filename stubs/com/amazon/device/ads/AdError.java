// Stand-in for the Amazon Mobile Ads load error; sFailLoads switches every Amazon stand-in ad to failing.
package com.amazon.device.ads;

public class AdError {
    /** When true, every Amazon banner and interstitial load reports onAdFailedToLoad. */
    public static volatile boolean sFailLoads = false;

    public final String message;

    AdError(String message) {
        this.message = message;
    }
}
