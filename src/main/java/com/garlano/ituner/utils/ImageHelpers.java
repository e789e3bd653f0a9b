package com.garlano.ituner.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Bitmap effects for the blurred player and TV backgrounds.
 */
public class ImageHelpers {

    private static final int BLUR_PASSES = 3;
    private static final int DARKEN_COLOR = Color.argb(128, 0, 0, 0);

    /**
     * A new bitmap: the source scaled by scale and blurred with the given radius (in pixels of
     * the scaled bitmap; three box-blur passes). The source is recycled when recycleSource is set.
     */
    public static Bitmap fastblur(Bitmap source, float scale, int radius, boolean recycleSource) {
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap bitmap = scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (scaled != source) {
            scaled.recycle();
        }
        if (recycleSource && !source.isRecycled()) {
            source.recycle();
        }

        if (radius > 0) {
            int[] pixels = new int[width * height];
            int[] transposed = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < BLUR_PASSES; i++) {
                // Each call blurs the rows and writes them as columns, so two calls blur both ways.
                blurRowsTransposed(pixels, transposed, width, height, radius);
                blurRowsTransposed(transposed, pixels, height, width, radius);
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return bitmap;
    }

    private static void blurRowsTransposed(int[] in, int[] out, int width, int height, int radius) {
        int div = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + Math.min(Math.max(i, 0), width - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int leaving = in[row + Math.max(x - radius, 0)];
                int entering = in[row + Math.min(x + radius + 1, width - 1)];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    /**
     * A darkened copy of the source, which is recycled when recycleSource is set.
     */
    public static Bitmap darkenBitmap(Bitmap source, boolean recycleSource) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(bitmap).drawColor(DARKEN_COLOR);
        if (recycleSource && !source.isRecycled()) {
            source.recycle();
        }
        return bitmap;
    }
}
