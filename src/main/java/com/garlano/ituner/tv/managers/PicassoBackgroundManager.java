package com.garlano.ituner.tv.managers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.app.BackgroundManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.utils.picasso.transformations.BlurTransformation;
import com.garlano.itunerlib.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Loads background images with Picasso at full screen size and hands them to the leanback
 * BackgroundManager. It only has an effect on Android TV.
 */
public class PicassoBackgroundManager {

    private static final int DEFAULT_RES_ID = R.drawable.tv_bg;

    private BackgroundManager mBackgroundManager;
    /**
     * Kept as a field because Picasso holds targets weakly. A target created inline could be
     * collected before the load finishes.
     */
    private final PicassoBackgroundManagerTarget mBackgroundTarget = new PicassoBackgroundManagerTarget();

    private final DisplayMetrics mMetrics = new DisplayMetrics();

    public PicassoBackgroundManager(Activity activity) {
        // Display size is captured once at construction and used for every resize.
        activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

    public void updateBackground(Activity activity, int imageResId) {
        if (MyApplication.getInstance().isAndroidTV()) {
            // This overload has no guard; a failed load falls back to DEFAULT_RES_ID.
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
            Picasso.with(activity).load(imageURL).resize(mMetrics.widthPixels, mMetrics.heightPixels).centerCrop()
                    .transform(new BlurTransformation(mMetrics.widthPixels, mMetrics.heightPixels, 20, darken))
                    .error(DEFAULT_RES_ID)
                    .into(mBackgroundTarget);
        }
    }

    /**
     * Attaches the BackgroundManager to the decor view, copying the shared color and drawable
     * first. Call it only once per activity: a second attach throws.
     */
    public void onCreate(Activity activity) {
        mBackgroundManager = BackgroundManager.getInstance(activity);
        mBackgroundManager.mThemeDrawableResourceId = DEFAULT_RES_ID;

        // Attach the manager to the window's decor view
        BackgroundManager backgroundManager = mBackgroundManager;
        View bgView = activity.getWindow().getDecorView();
        if (backgroundManager.mAttached) {
            throw new IllegalStateException("Already attached to " + backgroundManager.mBgView);
        }

        backgroundManager.mBgView = bgView;
        backgroundManager.mAttached = true;

        int primaryColor = backgroundManager.mService.mColor;
        Drawable backgroundDrawable = backgroundManager.mService.mDrawable;
        backgroundManager.mBackgroundColor = primaryColor;
        // The drawable is mutated after copying so later changes do not alter the shared instance.
        backgroundManager.mBackgroundDrawable = backgroundDrawable == null ? null : backgroundDrawable.getConstantState().newDrawable().mutate();

        backgroundManager.updateImmediate();
    }

    public void onDestroy(Activity activity) {

    }

    public void onStart(Activity activity) {

    }

    /**
     * Releases the BackgroundManager; onStart does not reattach it.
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
            // Results that arrive while the manager is detached are dropped. A null bitmap clears
            // the background.
            if (mBackgroundManager != null && mBackgroundManager.mAttached) {
                BackgroundManager backgroundManager = mBackgroundManager;
                if (bitmap == null) {
                    backgroundManager.setDrawable(null);
                } else if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                    // Do not attempt to use bitmap when width and height is not valid
                } else {
                    Matrix matrix = null;
                    // Center-crops horizontally. The bitmap is scaled so it covers the screen,
                    // then shifted left by half of the excess width.
                    if (bitmap.getWidth() != backgroundManager.mWidthPx || bitmap.getHeight() != backgroundManager.mHeightPx) {
                        int bw = bitmap.getWidth();
                        int bh = bitmap.getHeight();
                        float scale;
                        int offsetX;
                        // Cross-multiplied aspect test. For a 1920x1080 screen and a 1000x500
                        // bitmap, 1080*1000 > 1920*500, so scale = 1080/500 = 2.16. That gives
                        // scaleW = 888 and offsetX = (1000-888)/2 = 56.
                        if (backgroundManager.mHeightPx * bw > backgroundManager.mWidthPx * bh) {
                            scale = (float) backgroundManager.mHeightPx / (float) bh;
                        } else {
                            // When scaling by width, any extra height is not offset, so the image
                            // stays top-aligned.
                            scale = (float) backgroundManager.mWidthPx / (float) bw;
                        }
                        int scaleW = (int) (backgroundManager.mWidthPx / scale);
                        int usingScaledW = Math.min(scaleW, bw);
                        offsetX = (bw - usingScaledW) / 2;
                        offsetX = Math.max(0, offsetX);
                        matrix = new Matrix();
                        matrix.setScale(scale, scale);
                        matrix.preTranslate(-offsetX, 0);
                    }
                    backgroundManager.mContext.getResources();
                    backgroundManager.setDrawable(new BackgroundManager.BitmapDrawable(bitmap, matrix));
                }
            }
        }

        @Override
        public void onBitmapFailed(Drawable placeHolderDrawable) {
            if (mBackgroundManager != null && mBackgroundManager.mAttached) {
                mBackgroundManager.setDrawable(placeHolderDrawable);
            }
        }

        @Override
        public int hashCode() {
            // Valid only after onCreate has set mBackgroundManager.
            return mBackgroundManager.hashCode();
        }

        public void release() {
            mBackgroundManager.release();
        }
    }

}
