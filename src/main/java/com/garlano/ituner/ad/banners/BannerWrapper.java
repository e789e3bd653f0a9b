/*
 * Rotates banner ads in one container by walking an ordered list of ad types, falling through to
 * the next type when one fails to load or show. load() copies the priorities, starts at index 0
 * and schedules a reset. loadNextBanner() creates the banner for the current index and posts its
 * load on mHandler. The banner answers through onLoadSuccess(), which shows it, or onLoadError(),
 * which advances the index cyclically. At index 0 a random in-house banner is also put in the
 * container while the network banner loads, and mIsRunning, set only by onStart(), gates every
 * step.
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BannerWrapper implements BannerListener {

    private static final String TAG = BannerWrapper.class.getSimpleName();

    private static final int RESET_TIME = 1000 * 60 * 2; // 2 minutes.
    private static final int DEFAULT_REFRESH_TIME = 1000 * 20; // 20 seconds.

    private ViewGroup mContainer;
    private Activity mActivity;

    /**
     * Priority order supplied by the activity; it is copied into mCurrentPrioritiesList on every
     * load(), so a later setup() takes effect at the next load or reset.
     */
    private String[] mPriorities;
    private final List<String> mCurrentPrioritiesList = new ArrayList<>();
    /**
     * Index into mCurrentPrioritiesList of the type being tried; stopAdRotation() and each
     * successful show put it back to 0.
     */
    private int mCurrentType = 0;

    /**
     * Both Handlers use the looper of the thread that builds this object; mHandler carries the
     * delayed banner loads and mResetHandler the reset, so each can be cleared without touching
     * the other.
     */
    private final Handler mHandler = new Handler();
    private final Handler mResetHandler = new Handler();

    /**
     * True only between onStart() and onStop()/onDestroy(); while it is false, load(),
     * showBanner() and loadNextBanner() do nothing but stop the rotation.
     */
    private boolean mIsRunning = false;

    /**
     * Network banner currently owned by this wrapper; it is destroyed before being replaced or
     * dropped.
     */
    private BannerBase mBanner;

    /**
     * Kept in a field so the Picasso target stays strongly referenced until the in-house image
     * arrives.
     */
    private Target mInHouseTarget;

    public synchronized void setup(final Activity activity, final ViewGroup container,
                          final String[] activityPriorities) {
        mActivity = activity;
        mContainer = container;
        mPriorities = activityPriorities;
    }

    public synchronized void onCreate() {
        mIsRunning = false;
    }

    public synchronized void onStart(final Activity activity, final ViewGroup container,
                        final String[] activityPriorities) {
        setup(activity, container, activityPriorities);
        mIsRunning = true;
        load();
    }

    public synchronized void onStop() {
        // Clearing the flag first makes any callback still in flight stop at the guard instead of
        // loading another banner.
        mIsRunning = false;
        stopAdRotation();
        destroyBanner();
    }

    public synchronized void onDestroy() {
        mIsRunning = false;
        stopAdRotation();
        destroyBanner();
    }

    private void load() {
        // Pending loads and resets are cancelled before the guard, so a stopped wrapper stays
        // quiet; the old banner is destroyed before the list is rebuilt.
        stopAdRotation();
        if (mActivity == null || mContainer == null || !mIsRunning) {
            return;
        }
        destroyBanner();
        mCurrentPrioritiesList.clear();

        Collections.addAll(mCurrentPrioritiesList, mPriorities);

        // false here means the first banner loads with no delay and the container is not hidden,
        // even at index 0.
        loadNextBanner(false);
        scheduleReset();
    }

    private void scheduleReset() {
        mResetHandler.removeCallbacksAndMessages(null);
        // After RESET_TIME, load() runs again and rebuilds the rotation from index 0, even while a
        // banner is showing.
        mResetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "BannerWrapper reset!");
                load();
                mResetHandler.postDelayed(this, RESET_TIME);
            }
        }, RESET_TIME);
    }

    private void stopAdRotation() {
        mHandler.removeCallbacksAndMessages(null);
        mResetHandler.removeCallbacksAndMessages(null);
        // Resetting the index means the next load() starts from the first priority.
        mCurrentType = 0;
    }

    private void destroyBanner() {
        if (mBanner != null) {
            mBanner.destroy();
            mBanner = null;
        }
    }

    private synchronized void showBanner() {
        if (mActivity == null ||
                mCurrentPrioritiesList.isEmpty() ||
                mContainer == null ||
                !mIsRunning) {
            stopAdRotation();
            return;
        }

        // A banner with no view counts as a failure and goes through onLoadError() to the next
        // type.
        final View bannerView = (mBanner != null) ?
                mBanner.getView() : null;
        final String bannerType = (mBanner != null) ?
                mBanner.getType() : null;
        if (bannerView != null) {
            Log.e(TAG, "showing " + bannerType + " banner");
            // A View may have only one parent, so it is detached before being added to the
            // container.
            if (bannerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
            // Container changes are posted to the main looper, since Android views may only be
            // changed on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mContainer.removeAllViews();
                    mContainer.addView(bannerView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
                    mContainer.setVisibility(View.VISIBLE);

                    // Back to index 0, so a later onLoadError() from this banner moves on to the
                    // second priority.
                    mCurrentType = 0;

                    if (bannerType != null && !bannerType.isEmpty()) {
                        AnalyticsManager.getInstance().reportEvent(
                                "VIEW_ADS",
                                "BANNER",
                                bannerType,
                                0);
                    }
                }
            });
        } else {
            onLoadError();
        }
    }


    @Override
    public void onLoadError() {
        // "INVALID" covers an index past the end, for example an empty list.
        Log.e(TAG, String.format(Locale.US, "Error when showing %s banner.",
                (mCurrentType < mCurrentPrioritiesList.size() ?
                        mCurrentPrioritiesList.get(mCurrentType) : "INVALID")));
        // Cyclic advance: with three types, 0 goes to 1, 1 to 2 and 2 back to 0; with an empty
        // list size minus one is -1, so the index stays 0.
        mCurrentType = (mCurrentType >= mCurrentPrioritiesList.size() - 1) ?
                0 : mCurrentType + 1;
        loadNextBanner(true);
    }

    @Override
    public void onLoadSuccess() {
        showBanner();
    }

    private synchronized void loadNextBanner(boolean firstException) {
        if (mActivity == null || mCurrentPrioritiesList.isEmpty() || mContainer == null || !mIsRunning) {
            stopAdRotation();
            return;
        }

        if (mBanner != null) {
            mBanner.destroy();
            mBanner = null;
        }

        // Index 0 also shows a random in-house banner at once; it stays until a network banner is
        // shown over it.
        if (mCurrentType == 0) {
            final APIResponse.AppBanner banner = AdManager.getInstance().getRandomAppBanner();
            if (banner != null) {
                final ImageView inHouseBannerView = new ImageView(mActivity);
                inHouseBannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // -1 is MATCH_PARENT for both width and height.
                inHouseBannerView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                inHouseBannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Opens the banner link with ACTION_VIEW; any failure, such as no app
                            // to handle it, is only logged.
                            final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(banner.mLink));
                            mActivity.startActivity(browserIntent);
                            AnalyticsManager.getInstance().reportEvent("CUSTOM_BANNER_CLICKED", banner.mId + "", "", 0);
                        } catch (Exception e) {
                            Log.e(TAG, "error when clicking inhouse banner", e);
                        }
                    }
                });
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mContainer.removeAllViews();
                        mContainer.addView(inHouseBannerView);
                        mContainer.setVisibility(View.VISIBLE);

                        mInHouseTarget = new Target() {
                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                inHouseBannerView.setImageBitmap(bitmap);
                                // The view event is counted only once the image has loaded, so a
                                // failed image reports nothing.
                                AnalyticsManager.getInstance().reportEvent("VIEW_ADS", "BANNER", "CUSTOM_IN_HOUSE_BANNER", 0);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                            }
                        };
                        Picasso.with(mActivity).load(banner.mImageUrl).into(mInHouseTarget);
                    }
                });
            }
        }

        try {
            // The container's current size goes to the factory, and this wrapper becomes the
            // listener for the banner's success or error callbacks.
            mBanner = BannerBase.Factory.createInstance(
                    mCurrentPrioritiesList.get(mCurrentType),
                    mActivity,
                    mContainer.getWidth(),
                    mContainer.getHeight(),
                    this);

            // Cancels any earlier scheduled load so only one is pending.
            mHandler.removeCallbacksAndMessages(null);
            // The load starts at once except after a full failed cycle back to index 0. For
            // example, with types [A, B], A fails (to 1, no wait), then B fails (to 0 with
            // firstException), so A is retried after DEFAULT_REFRESH_TIME.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If mBanner was cleared before this runs, the error path tries the next type
                    // or stops at the guard.
                    if (mBanner != null) {
                        mBanner.load();
                    } else {
                        BannerWrapper.this.onLoadError();
                    }
                }
            }, (mCurrentType == 0 && firstException) ? DEFAULT_REFRESH_TIME : 0);

            // After a full failed cycle the container is hidden, and NO_AD_SERVED is reported only
            // when the network is up, so offline failures are not counted.
            if (mCurrentType == 0 && firstException) {
                if (MyApplication.getInstance().isNetworkAvailable()) {
                    AnalyticsManager.getInstance().reportEvent("NO_AD_SERVED", "BANNER", "", 0);
                }
                mContainer.setVisibility(View.GONE);
            }

        } catch (IllegalArgumentException e) {
            // A type the factory rejects with IllegalArgumentException is skipped through
            // onLoadError() with the same delay rule as a normal load.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BannerWrapper.this.onLoadError();
                }
            }, (mCurrentType == 0 && firstException) ? DEFAULT_REFRESH_TIME : 0);
        }
    }

}
