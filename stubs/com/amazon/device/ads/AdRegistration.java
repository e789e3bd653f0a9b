// Stand-in for the Amazon Mobile Ads registration: holds the app key that requests need.
package com.amazon.device.ads;

public class AdRegistration {
    private static String sAppKey;

    public static void setAppKey(String appKey) {
        sAppKey = appKey;
    }

    /** Requests made before an app key is set fail, as they would with the network. */
    static boolean hasAppKey() {
        return sAppKey != null && !sAppKey.isEmpty();
    }
}
