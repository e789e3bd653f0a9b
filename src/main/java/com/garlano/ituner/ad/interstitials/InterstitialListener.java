/*
 * Callbacks an interstitial wrapper fires on load success, load failure and dismissal.
 */
package com.garlano.ituner.ad.interstitials;

public interface InterstitialListener {

    public void onLoadSuccess();

    public void onLoadError();

    public void onDismiss();
}
