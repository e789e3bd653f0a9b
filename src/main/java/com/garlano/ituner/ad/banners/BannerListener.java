/*
 * Callbacks a banner uses to report whether its ad loaded.
 */
package com.garlano.ituner.ad.banners;

public interface BannerListener {
    void onLoadSuccess();

    void onLoadError();
}
