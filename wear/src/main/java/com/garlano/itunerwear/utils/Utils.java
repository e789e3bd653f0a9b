/*
 * Turns a Wearable data Asset into a Bitmap. It blocks on DataApi.getFdForAsset, decodes the
 * stream as ARGB_8888 and closes it. A null asset or a null stream yields null. Because await()
 * blocks the calling thread, callers must stay off the main thread.
 */
package com.garlano.itunerwear.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

    public static Bitmap loadBitmapFromAsset(GoogleApiClient apiClient, Asset asset) {
        if (asset == null) {
            return null;
        }
        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(apiClient, asset).await().getInputStream();

        if (assetInputStream == null) {
            return null;
        }
        // decode the stream into a bitmap
        BitmapFactory.Options assestOptions = new BitmapFactory.Options();
        // ARGB_8888 keeps full alpha at four bytes per pixel.
        assestOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            return BitmapFactory.decodeStream(assetInputStream, null, assestOptions);
        } finally {
            // Closing in finally releases the stream even when decoding throws or returns null.
            try {
                assetInputStream.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
    }

}
