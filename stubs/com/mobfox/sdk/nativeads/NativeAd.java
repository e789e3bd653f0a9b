// Stand-in for a loaded MobFox native ad: its assets, click link and impression trackers.
package com.mobfox.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NativeAd {
    public interface ImagesLoadedListener {
        void onImagesLoaded(NativeAd nativeAd);
    }

    private final String mLink;
    private final List<TextItem> mTexts = new ArrayList<TextItem>();
    private final List<ImageItem> mImages = new ArrayList<ImageItem>();
    private int mImpressions;

    NativeAd(String link) {
        mLink = link;
    }

    public String getLink() {
        return mLink;
    }

    public List<TextItem> getTexts() {
        return mTexts;
    }

    public List<ImageItem> getImages() {
        return mImages;
    }

    /** Images are held in memory already, so loading only reports back on the main thread. */
    public void loadImages(Context context, final ImagesLoadedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onImagesLoaded(NativeAd.this);
            }
        });
    }

    public void fireTrackers(Context context) {
        mImpressions++;
    }
}
