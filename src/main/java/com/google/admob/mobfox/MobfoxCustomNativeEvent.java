/*
 * Adapts a MobFox native ad to the Google native app-install format for mediation. requestNativeAd
 * starts a Native load with serverParameter. When the ad is ready, its text items fill a
 * NativeAppInstallAdMapper, then its images are loaded, and the icon and main image are wrapped as
 * MobfoxNativeMappedImage before the mapper is reported through onAdLoaded. The mapper's
 * impression and click hooks fire the ad's trackers or open its link, and each also notifies the
 * mediation listener. Errors are reported with code 0, and pause, resume and destroy do nothing.
 */
package com.google.admob.mobfox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.mediation.NativeAppInstallAdMapper;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.mobfox.sdk.nativeads.ImageItem;
import com.mobfox.sdk.nativeads.Native;
import com.mobfox.sdk.nativeads.NativeAd;
import com.mobfox.sdk.nativeads.NativeListener;
import com.mobfox.sdk.nativeads.TextItem;

import java.util.ArrayList;
import java.util.List;

/**
 * MobFox Mediation Custom Native Event for Admob Mediation
 */
public class MobfoxCustomNativeEvent implements CustomEventNative {

    @Override
    public void requestNativeAd(final Context context,
            final CustomEventNativeListener customEventNativeListener,
            String serverParameter, NativeMediationAdRequest nativeMediationAdRequest, Bundle bundle) {

        Native requestedNative = new Native(context);
        requestedNative.setListener(new NativeListener() {

            @Override
            public void onNativeReady(final Native readyNative,
                    com.mobfox.sdk.customevents.CustomEventNative mobfoxCustomEventNative, final NativeAd nativeAd) {

                // Created before its fields are filled so that recordImpression and handleClick
                // can capture nativeAd and context; it is only handed to the listener once the
                // images finish loading.
                final NativeAppInstallAdMapper mappedAppInstallAd = new NativeAppInstallAdMapper() {

                    @Override
                    public void recordImpression() {
                        nativeAd.fireTrackers(context);
                        customEventNativeListener.onAdImpression();
                    }

                    @Override
                    public void handleClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The flag is needed because context may not be an Activity, and starting
                        // an activity from a non-Activity context without NEW_TASK throws.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse(nativeAd.getLink()));
                        // The link is opened only if some app can handle it, which avoids
                        // ActivityNotFoundException; onAdClicked is reported either way.
                        if (i.resolveActivity(context.getPackageManager()) != null) context.startActivity(i);
                        customEventNativeListener.onAdClicked();
                    }
                };

                // Empty defaults mean a missing text type leaves that mapper field unset below.
                // With duplicate types the last item wins, and types other than title, desc,
                // rating and ctatext are ignored.
                String headline = "";
                String body = "";
                String rating = "";
                String cta = "";

                // We need to load strings such as headline and body CTA, starRating
                for (TextItem textItem : nativeAd.getTexts()) {
                    if(textItem != null){
                        switch (textItem.getType()) {
                            case "title":
                                headline = textItem.getText();
                                break;
                            case "desc":
                                body = textItem.getText();
                                break;
                            case "rating":
                                rating = textItem.getText(); // A String is assumed, but we need a double
                                break;
                            case "ctatext":
                                cta = textItem.getText();
                                break;
                        }
                    }
                }

                if (headline != null && !headline.isEmpty())
                    mappedAppInstallAd.setHeadline(headline);
                if (body != null && !body.isEmpty())
                    mappedAppInstallAd.setBody(body);
                if (rating != null && !rating.isEmpty()) {
                    // A rating such as "4.5" becomes 4.5; text that does not parse leaves the star
                    // rating unset instead of failing the whole ad.
                    try {
                        mappedAppInstallAd.setStarRating(Double.parseDouble(rating));
                    } catch (NumberFormatException e) {
                    }
                }
                if (cta != null && !cta.isEmpty())
                    mappedAppInstallAd.setCallToAction(cta);

                // Then, we need to load images
                nativeAd.loadImages(context, new NativeAd.ImagesLoadedListener() {

                    @Override
                    public void onImagesLoaded(NativeAd nAd) {

                        // If several images share a type, the last one is used; an absent type
                        // leaves icon or main null and the matching mapper field unset.
                        ImageItem icon = null;
                        ImageItem main = null;
                        for(ImageItem imageItem: nAd.getImages()) {
                            switch (imageItem.getType()) {
                                case "icon":
                                    icon = imageItem;
                                    break;
                                case "main":
                                    main = imageItem;
                                    break;
                            }
                        }
                        if (icon != null) {
                            // Width and height are passed so that MobfoxNativeMappedImage can
                            // report a scale of width divided by height; for example, 80 by 40
                            // gives 2.0.
                            com.google.android.gms.ads.formats.NativeAd.Image iconMapped = new MobfoxNativeMappedImage(
                                    context, icon.getW(), icon.getH(), icon.getImg());
                            mappedAppInstallAd.setIcon(iconMapped);
                        }
                        if (main != null) {
                            com.google.android.gms.ads.formats.NativeAd.Image mainMapped = new MobfoxNativeMappedImage(
                                    context, main.getW(), main.getH(), main.getImg());
                            // The mapper takes a list, but only the single main image is put in
                            // it.
                            List<com.google.android.gms.ads.formats.NativeAd.Image> images =
                                    new ArrayList<com.google.android.gms.ads.formats.NativeAd.Image>();
                            images.add(mainMapped);
                            mappedAppInstallAd.setImages(images);
                        }

                        // This is reported even when no image was found, so the ad can load with
                        // text alone.
                        customEventNativeListener.onAdLoaded(mappedAppInstallAd);
                    }
                });
            }

            @Override
            public void onNativeError(Exception e) {
                // The exception is dropped and a fixed error code of 0 is passed on.
                customEventNativeListener.onAdFailedToLoad(0);
            }

            @Override
            public void onNativeClick(NativeAd nativeAd) {
                // This click comes from the MobFox SDK and is separate from the mapper's
                // handleClick path.
                customEventNativeListener.onAdClicked();
            }
        });
        requestedNative.load(serverParameter);
    }

    /**
     * Nothing is kept between calls, so there is no state to pause, resume or release.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }
}
