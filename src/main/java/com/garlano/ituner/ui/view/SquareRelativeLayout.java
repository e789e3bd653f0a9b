/*
 * Relative layout, with the rounded-corner clipping of its parent class, that sizes one side from
 * the other. By default the height is the measured width times a ratio; with DIMENSION_HEIGHT the
 * width is the height times the ratio. Both settings come from XML at construction and can be
 * changed through the setters, which take effect on the next measure pass.
 */
package com.garlano.ituner.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.itunerlib.R;

/**
 * A rounded corners relative whose other dimension is derived from its width
 * or height ({@link #DIMENSION_WIDTH} or {@link #DIMENSION_HEIGHT}) times a ratio.
 */
public class SquareRelativeLayout extends RoundedCornersRelative {

    public static final float DEFAULT_RATIO = 1.0f;
    public static final int DIMENSION_WIDTH = 0, DIMENSION_HEIGHT = 1;

    private int mDimensionToUse = DIMENSION_WIDTH;
    private float mRatio = DEFAULT_RATIO;

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Runs after the parent constructor has read the corner radii; dimension_to_use defaults to
     * width and dimension_ratio to 1.0.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareView);
        mDimensionToUse = a.getInt(R.styleable.SquareView_dimension_to_use, DIMENSION_WIDTH);
        mRatio = a.getFloat(R.styleable.SquareView_dimension_ratio, DEFAULT_RATIO);
        a.recycle();
    }

    /**
     * The dimension to use to apply the ratio ({@link #DIMENSION_WIDTH} by default).
     */
    public void setDimensionToUse(int dimensionToUse) {
        mDimensionToUse = dimensionToUse;
    }

    /**
     * The ratio, {@link #DEFAULT_RATIO} by default.
     */
    public void setRatio(float ratio) {
        mRatio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent must supply MarginLayoutParams, otherwise this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();

        if (mDimensionToUse == DIMENSION_HEIGHT) {
            int spec = View.MeasureSpec.getSize(heightMeasureSpec);
            // Same formula as the width branch below, using the height and the vertical margins.
            float extraRatio = Math.max(0, ((1.0f / mRatio) - 1.0f));
            int margins = lp.topMargin + lp.bottomMargin;
            int newWidth = (int) (mRatio * (spec - (extraRatio * margins)));
            int widthSpec = View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightMeasureSpec);
        } else {
            int spec = View.MeasureSpec.getSize(widthMeasureSpec);
            // Ratios below 1 shrink the margins too: with width 300, margins of 10 and 10 and
            // ratio 0.5, extraRatio is 1 and the height is 0.5 * (300 - 20) = 140. With ratio 2,
            // extraRatio clamps to 0 and the height is 600.
            float extraRatio = Math.max(0, ((1.0f / mRatio) - 1.0f));
            int margins = lp.leftMargin + lp.rightMargin;
            int newHeight = (int) (mRatio * (spec - (extraRatio * margins)));
            // EXACTLY forces the derived height whatever mode the parent passed, and the cast
            // above truncates any fraction.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightSpec);
        }

    }
}
