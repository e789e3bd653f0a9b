/*
 * A Picasso transformation that blurs the image and scales it to a quarter of the requested size,
 * then darkens it if asked. Each intermediate bitmap is recycled once it has been replaced.
 */
package com.garlano.ituner.utils.picasso.transformations;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.garlano.ituner.utils.ImageHelpers;
import com.squareup.picasso.Transformation;

import java.util.Locale;

public class BlurTransformation implements Transformation {
    private final int mWidth;
    private final int mHeight;
    private final int mRadius;
    private final boolean mDimImage;

    public BlurTransformation(int width, int height, int radius, boolean dimImage) {
        mWidth = width;
        mHeight = height;
        mRadius = radius;
        mDimImage = dimImage;
    }

    public BlurTransformation(int width, int height, int radius) {
        this(width, height, radius, false);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Blurs at half scale with the configured radius. Picasso expects the source to be
        // recycled when a new bitmap is returned.
        Bitmap bitmap = ImageHelpers.fastblur(source, .5f, mRadius, true);

        if (!source.isRecycled()) {
            source.recycle();
        }

        // If the width is 800, the thumbnail is 200 wide. A zero size falls back to 200 by 355.
        int width = mWidth != 0 ? (mWidth / 4) : 200;
        int height = mHeight != 0 ? (mHeight / 4) : 355;

        // OPTIONS_RECYCLE_INPUT may already recycle the blurred bitmap, so the check below avoids
        // recycling it twice.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        if (mDimImage) {
            Bitmap darkBitmap = ImageHelpers.darkenBitmap(thumbnail, true);

            if (!thumbnail.isRecycled()) {
                thumbnail.recycle();
            }

            return darkBitmap;
        }

        return thumbnail;
    }

    @Override
    public String key() {
        // All four settings go into the key, so each configuration is cached apart.
        return String.format(Locale.US, "BlurTransformation: %d %d %d %b", mWidth, mHeight, mRadius, mDimImage);
    }
}
