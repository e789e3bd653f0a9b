/*
 * Measures the ImageView with one dimension's size forced exact on the other, so the result comes
 * out square. The dimension that is copied comes from the dimension_to_use styleable attribute or
 * from setDimensionToUse, and it defaults to width.
 */
package com.garlano.ituner.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garlano.itunerlib.R;

/**
 * An image view as high as it is wide ({@link SquareRelativeLayout#DIMENSION_WIDTH}) or as wide
 * as it is high ({@link SquareRelativeLayout#DIMENSION_HEIGHT}).
 */
public class SquareImageView extends ImageView {

    private int mDimensionToUse = SquareRelativeLayout.DIMENSION_WIDTH;

    /**
     * This constructor reads no attributes, so width is used until setDimensionToUse is called.
     */
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareView);
        mDimensionToUse = a.getInt(R.styleable.SquareView_dimension_to_use, SquareRelativeLayout.DIMENSION_WIDTH);
        // Recycling returns the TypedArray to the pool once the value has been read.
        a.recycle();
    }

    /**
     * The dimension the other one copies ({@link SquareRelativeLayout#DIMENSION_WIDTH} by default).
     */
    public void setDimensionToUse(int dimensionToUse) {
        mDimensionToUse = dimensionToUse;
        // requestLayout makes the new choice take effect on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDimensionToUse == SquareRelativeLayout.DIMENSION_HEIGHT) {
            // The height spec's size, whatever its mode, becomes an EXACTLY width; for example, a
            // 300px height spec gives an exact 300px width.
            int size = MeasureSpec.getSize(heightMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            // Any value other than DIMENSION_HEIGHT lands here, so an unknown setting behaves like
            // width.
            int size = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        }
    }
}
