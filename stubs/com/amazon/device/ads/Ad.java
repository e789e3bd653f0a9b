// Stand-in for the Amazon Mobile Ads "Ad" type: any ad object that reports to an AdListener.
package com.amazon.device.ads;

public interface Ad {
}
