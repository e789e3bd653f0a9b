package com.google.admob.mobfox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;

/**
 * MobFox Native mapped image used for Admob Mediation
 */
public class MobfoxNativeMappedImage extends NativeAd.Image {

    /**
     * Image width and height
     */
    private final int mWidth, mHeight;

    /**
     * Image drawable
     */
    private final Drawable mDrawable;

    /**
     * Constructor of the mapped MobFox image.
     *
     * @param context used to get the resources for the drawable
     * @param width   of the Image
     * @param height  of the Image
     * @param img     the Image bitmap
     */
    public MobfoxNativeMappedImage(Context context, int width, int height, Bitmap img) {
        this.mWidth = width;
        this.mHeight = height;
        // Using the context's resources gives the drawable that display's density.
        this.mDrawable = new BitmapDrawable(context.getResources(), img);
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public Uri getUri() {
        // There is no URI; the image is provided only as a drawable.
        return null;
    }

    @Override
    public double getScale() {
        return (double) mWidth / mHeight;
    }
}
