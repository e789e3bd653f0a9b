// Stand-in for Google Mobile Ads (not served): how a native custom event reports back to mediation.
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.mediation.NativeAppInstallAdMapper;

public interface CustomEventNativeListener {
    void onAdLoaded(NativeAppInstallAdMapper mapper);

    void onAdFailedToLoad(int errorCode);

    void onAdClicked();

    void onAdImpression();
}
