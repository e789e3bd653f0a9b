// Stand-in for the Facebook Audience Network load error; sFailLoads switches every Facebook stand-in ad to failing.
package com.facebook.ads;

public class AdError {
    /** When true, every Facebook banner and interstitial load reports onError. */
    public static volatile boolean sFailLoads = false;

    private final String mErrorMessage;

    AdError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
