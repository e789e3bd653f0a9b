package com.garlano.ituner.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garlano.itunerlib.R;

/**
 * A relative layout that clips its children to a rounded rectangle,
 * with a radius for each corner.
 */
public class RoundedCornersRelative extends RelativeLayout {

    /**
     * Corner radii in pixels, named by start and end rather than left and right; dispatchDraw maps
     * them to physical corners.
     */
    private float mTopStartRadius;
    private float mTopEndRadius;
    private float mBottomEndRadius;
    private float mBottomStartRadius;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public RoundedCornersRelative(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * <p>
     * <p>
     * The method onFinishInflate() will be called after all children have been
     * added.
     * </p>
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @see #RoundedCornersRelative(Context, AttributeSet, int)
     */
    public RoundedCornersRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     * @see #RoundedCornersRelative(Context, AttributeSet)
     */
    public RoundedCornersRelative(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Draws through a software layer, so the non-rectangular path clip in dispatchDraw is
        // applied by the software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornersView);
            int radius = a.getDimensionPixelSize(R.styleable.RoundedCornersView_corner_radius, 0);
            // A positive corner_radius overrides all four per-corner attributes; when it is 0 or
            // absent those are read instead, each defaulting to 0.
            if (radius > 0) {
                mTopStartRadius = radius;
                mTopEndRadius = radius;
                mBottomEndRadius = radius;
                mBottomStartRadius = radius;
            } else {
                mTopStartRadius = a.getDimensionPixelSize(R.styleable.RoundedCornersView_top_start_radius, 0);
                mTopEndRadius = a.getDimensionPixelSize(R.styleable.RoundedCornersView_top_end_radius, 0);
                mBottomEndRadius = a.getDimensionPixelSize(R.styleable.RoundedCornersView_bottom_end_radius, 0);
                mBottomStartRadius = a.getDimensionPixelSize(R.styleable.RoundedCornersView_bottom_start_radius, 0);
            }
            a.recycle();
        } else {
            mTopStartRadius = 0;
            mTopEndRadius = 0;
            mBottomEndRadius = 0;
            mBottomStartRadius = 0;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The clip is applied only between this save and the restore, so it covers the children
        // alone. The layout's own background is drawn before dispatchDraw and is not clipped.
        final int count = canvas.save();

        // addRoundRect takes x and y radius pairs clockwise from top-left: top-left, top-right,
        // bottom-right, bottom-left. Equal x and y values give circular corners; in RTL the start
        // corners sit on the right.
        float[] d;

        // If it's RTL, the start and end radius swap
        if (getResources().getBoolean(R.bool.is_rtl)) {
            d = new float[]{mTopEndRadius, mTopEndRadius, mTopStartRadius, mTopStartRadius, mBottomStartRadius, mBottomStartRadius, mBottomEndRadius, mBottomEndRadius};
        } else {
            d = new float[]{mTopStartRadius, mTopStartRadius, mTopEndRadius, mTopEndRadius, mBottomEndRadius, mBottomEndRadius, mBottomStartRadius, mBottomStartRadius};
        }

        Path p = new Path();
        // Rebuilt on every draw from the canvas size, so the clip follows size changes.
        p.addRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), d, Path.Direction.CW);
        // INTERSECT keeps any clip already on the canvas; the intersect that follows uses the
        // same path, so the rounded rectangle within the parent clip remains the clip.
        canvas.clipPath(p, Region.Op.INTERSECT);
        canvas.clipPath(p);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
