// Stand-in for the Facebook Audience Network "Ad" type: any ad object that reports to an AdListener.
package com.facebook.ads;

public interface Ad {
}
