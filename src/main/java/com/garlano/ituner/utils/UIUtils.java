/*
 * Height-sliding animations and night-mode setup for views and activities. expand makes a view
 * visible and grows it from 0 to a target height. collapse shrinks a view from its current height
 * to 0 and then hides it. Both drive a ValueAnimator that writes each frame's value into the
 * view's layout params. applyNightMode maps a stored preference string onto AppCompat's default
 * night mode and applies it to the activity right away when it can.
 */
package com.garlano.ituner.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

public class UIUtils {

    /**
     * Values read from the night-mode preference; when the preference is unset, "yes" is used.
     */
    private static final String NIGHT_MODE_YES = "yes";
    private static final String NIGHT_MODE_NO = "no";
    private static final String NIGHT_MODE_AUTO = "auto";


    /**
     * These match the framework layout param values, so they can be applied directly as the final
     * layout height. MEASURED_HEIGHT (0) only selects measuring the view first.
     */
    public static final int MATCH_PARENT = -1;
    public static final int WRAP_CONTENT = -2;
    public static final int MEASURED_HEIGHT = 0;

    /**
     * Perform an animation for expanding the given view
     *
     * @param v       -> view to expand
     * @param measure -> target height type: MATCH_PARENT, WRAP_CONTENT or MEASURED_HEIGHT
     */
    public static void expand(final View v, int measure) {
        // Only views that are not visible are expanded; a view that is already visible is left
        // alone. The view is made visible before it is measured and animated.
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);

            ValueAnimator mAnimator = null;

            // Any value other than the three constants falls through to the WRAP_CONTENT behavior,
            // so passing 5 acts like WRAP_CONTENT.
            switch (measure) {
                case MEASURED_HEIGHT:
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    //Wrap height measure specification to measure children's height
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    v.measure(widthSpec, heightSpec);

                    // The view keeps the measured pixel height when the animation ends, so it will
                    // not follow later content changes.
                    mAnimator = slideAnimator(v, 0, v.getMeasuredHeight());
                    break;
                case MATCH_PARENT:
                    // If the parent is 600px tall, the view grows from 0 to 600. Its height is
                    // then set to MATCH_PARENT so it follows later changes in the parent's size.
                    mAnimator = slideToLayoutHeight(v, ((View) v.getParent()).getHeight(), MATCH_PARENT);
                    break;
                case WRAP_CONTENT:
                    mAnimator = slideToLayoutHeight(v, measureWrapHeight(v), WRAP_CONTENT);
                    break;
                default:
                    mAnimator = slideToLayoutHeight(v, measureWrapHeight(v), WRAP_CONTENT);
                    break;
            }
            if (mAnimator != null)
                mAnimator.start();
        }
    }

    /**
     * Perform an animation for collapsing the given view
     *
     * @param v -> view to collapse
     */
    public static void collapse(final View v) {

        // Views that are already GONE are skipped; anything else shrinks from its current pixel
        // height.
        if (v.getVisibility() != View.GONE) {
            final int finalHeight = v.getHeight();

            final ValueAnimator mAnimator = slideAnimator(v, finalHeight, 0);

            // After the animation ends, the height param stays at 0 and the view is set to GONE. A
            // later expand rewrites the height through its own animation.
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    //Height=0, but it set visibility to GONE
                    v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            mAnimator.start();
        }
    }


    /**
     * Perform a custom slide animation by animating the view's height
     *
     * @param v     -> view to animate
     * @param start -> starting height
     * @param end   -> final height
     * @return the animator, not yet started
     */
    private static ValueAnimator slideAnimator(final View v, int start, int end) {

        // Each frame writes the integer value into the height param, and setLayoutParams requests
        // a new layout so the change is drawn.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                //Update Height
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Animates from 0 to the given pixel height, then swaps in a layout constant so the final size
     * tracks the parent or the content.
     */
    private static ValueAnimator slideToLayoutHeight(final View v, int end, final int layoutHeight) {
        ValueAnimator animator = slideAnimator(v, 0, end);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = layoutHeight;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Measures with the parent's exact width so that wrapping content reports the height it will
     * have at that width. The parent must already be laid out, because its width is read here.
     */
    private static int measureWrapHeight(View v) {
        int parentWidth = ((View) v.getParent()).getWidth();
        v.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return v.getMeasuredHeight();
    }

    public static void applyNightMode(Context activityContext) {
        String pref = PreferencesHelpers.getStringSetting(activityContext, R.string.pref_key_night_mode, NIGHT_MODE_YES);
        // A stored value matching none of the three cases leaves the default night mode unchanged,
        // but the delegate below still re-applies it.
        switch (pref) {
            case NIGHT_MODE_NO:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case NIGHT_MODE_YES:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case NIGHT_MODE_AUTO:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
                break;
        }

        // Only an AppCompatActivity gets its theme re-applied right away; other contexts only
        // change the global default.
        if (activityContext instanceof AppCompatActivity) {
            ((AppCompatActivity) activityContext).getDelegate().applyDayNight();
        }
    }

}
