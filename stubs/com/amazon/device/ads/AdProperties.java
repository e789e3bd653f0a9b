// Stand-in for the Amazon Mobile Ads properties of a loaded ad (passed to onAdLoaded only).
package com.amazon.device.ads;

public class AdProperties {
    AdProperties() {
    }
}
