// Stand-in for Google Mobile Ads (not served): an app-install native ad from another network, mapped to AdMob's fields; impressions and clicks go back to it.
package com.google.android.gms.ads.mediation;

import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

public class NativeAppInstallAdMapper {
    private String mHeadline;
    private String mBody;
    private double mStarRating;
    private String mCallToAction;
    private NativeAd.Image mIcon;
    private List<NativeAd.Image> mImages;

    public void setHeadline(String headline) {
        mHeadline = headline;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setStarRating(double starRating) {
        mStarRating = starRating;
    }

    public void setCallToAction(String callToAction) {
        mCallToAction = callToAction;
    }

    public void setIcon(NativeAd.Image icon) {
        mIcon = icon;
    }

    public void setImages(List<NativeAd.Image> images) {
        mImages = images;
    }

    public void recordImpression() {
    }

    public void handleClick(View view) {
    }
}
