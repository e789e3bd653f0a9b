/*
 * Loads images with Picasso at full display size and shows them as the window background through
 * Leanback's BackgroundManager. The constructor records the display metrics, and onCreate must run
 * before any load can show: the shared target draws only when the manager exists and is attached.
 * Each update does nothing unless the app reports Android TV, and falls back to the default
 * drawable when loading fails. onStop releases the manager through the target.
 */
package com.garlano.ituner.tv.managers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import androidx.leanback.app.BackgroundManager;
import android.util.DisplayMetrics;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.utils.picasso.transformations.BlurTransformation;
import com.garlano.itunerlib.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoBackgroundManager {

    private static final int DEFAULT_RES_ID = R.drawable.tv_bg;

    private BackgroundManager mBackgroundManager;
    /**
     * One target instance receives every load, so a later load simply replaces the background set
     * by an earlier one.
     */
    private final PicassoBackgroundManagerTarget mBackgroundTarget = new PicassoBackgroundManagerTarget();

    private final DisplayMetrics mMetrics = new DisplayMetrics();

    public PicassoBackgroundManager(Activity activity) {
        // The metrics are read once here; later display changes are not picked up.
        activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

    public void updateBackground(Activity activity, int imageResId) {
        if (MyApplication.getInstance().isAndroidTV()) {
            // Resizing to the screen size and then center-cropping fills the whole background
            // without distortion.
            Picasso.with(activity).load(imageResId).resize(mMetrics.widthPixels, mMetrics.heightPixels).centerCrop()
                    .error(DEFAULT_RES_ID)
                    .into(mBackgroundTarget);
        }
    }

    public void updateBackground(Activity activity, String imageURL) {
        // A null or empty URL leaves the current background unchanged.
        if (MyApplication.getInstance().isAndroidTV() && imageURL != null && !imageURL.isEmpty()) {
            Picasso.with(activity).load(imageURL).resize(mMetrics.widthPixels, mMetrics.heightPixels).centerCrop()
                    .error(DEFAULT_RES_ID)
                    .into(mBackgroundTarget);
        }
    }

    public void updateBackgroundWithBlur(Activity activity, String imageURL, boolean darken) {
        if (MyApplication.getInstance().isAndroidTV() && imageURL != null && !imageURL.isEmpty()) {
            // The blur runs after resize and crop, using the screen size and the darken flag.
            Picasso.with(activity).load(imageURL).resize(mMetrics.widthPixels, mMetrics.heightPixels).centerCrop()
                    .transform(new BlurTransformation(mMetrics.widthPixels, mMetrics.heightPixels, 20, darken))
                    .error(DEFAULT_RES_ID)
                    .into(mBackgroundTarget);
        }
    }

    public void onCreate(Activity activity) {
        mBackgroundManager = BackgroundManager.getInstance(activity);
        // Sets the drawable shown before any loaded bitmap arrives.
        mBackgroundManager.setThemeDrawableResourceId(DEFAULT_RES_ID);

        // Attach the manager to the window's decor view; attach copies the shared color and
        // drawable (mutated, so later changes do not alter the shared instance) and draws them.
        mBackgroundManager.attach(activity.getWindow());
    }

    public void onDestroy(Activity activity) {

    }

    public void onStart(Activity activity) {

    }

    /**
     * Only release work happens here. The manager keeps its reference, and later loads pass
     * through the isAttached checks.
     */
    public void onStop(Activity activity) {
        if (mBackgroundTarget != null) {
            mBackgroundTarget.release();
        }
    }

    // Scales the loaded bitmap to the background size and hands it to the BackgroundManager
    public class PicassoBackgroundManagerTarget implements Target {

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Not used
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // Loads that finish before onCreate, or while not attached, are dropped.
            if (mBackgroundManager != null && mBackgroundManager.isAttached()) {
                BackgroundManager backgroundManager = mBackgroundManager;
                // A null bitmap clears the background; a bitmap with zero or negative size leaves
                // the background unchanged.
                if (bitmap == null) {
                    backgroundManager.setDrawable(null);
                } else if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                    // Do not attempt to use bitmap when width and height is not valid
                } else {
                    // Scaled to cover the screen and center-cropped horizontally.
                    backgroundManager.setBitmap(bitmap);
                }
            }
        }

        @Override
        public void onBitmapFailed(Drawable placeHolderDrawable) {
            // placeHolderDrawable here is the error drawable, DEFAULT_RES_ID, given to Picasso.
            if (mBackgroundManager != null && mBackgroundManager.isAttached()) {
                mBackgroundManager.setDrawable(placeHolderDrawable);
            }
        }

        @Override
        public int hashCode() {
            // Takes its hash from the BackgroundManager, so it requires onCreate to have run
            // first.
            return mBackgroundManager.hashCode();
        }

        public void release() {
            // Like hashCode, this needs mBackgroundManager set by onCreate.
            mBackgroundManager.release();
        }
    }

}
