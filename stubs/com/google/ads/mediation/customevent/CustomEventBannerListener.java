// Stand-in for the legacy Google AdMob SDK (not served): how a banner custom event reports back to mediation.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onReceivedAd(View view);

    void onFailedToReceiveAd();

    void onPresentScreen();

    void onDismissScreen();
}
