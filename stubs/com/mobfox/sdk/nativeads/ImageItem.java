// Stand-in for a MobFox native ad image asset (type such as "icon", "main").
package com.mobfox.sdk.nativeads;

import android.graphics.Bitmap;

public class ImageItem {
    private final String mType;
    private final Bitmap mImg;

    ImageItem(String type, Bitmap img) {
        mType = type;
        mImg = img;
    }

    public String getType() {
        return mType;
    }

    public int getW() {
        return mImg.getWidth();
    }

    public int getH() {
        return mImg.getHeight();
    }

    public Bitmap getImg() {
        return mImg;
    }
}
