/*
 * Callbacks an ad reports back: load failed, load succeeded, or a shown ad was dismissed.
 */
package com.garlano.ituner.ad.tv;

public interface TVAdListener {
    void onLoadError();
    void onLoadSuccess();
    void onDismiss();
}
