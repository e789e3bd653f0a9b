// Stand-in for the MoPub error codes; sFailLoads switches every MoPub stand-in ad to failing.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    INTERNAL_ERROR,
    UNSPECIFIED;

    /** When true, every MoPub banner and interstitial load reports failure with NO_FILL. */
    public static volatile boolean sFailLoads = false;
}
