// Stand-in for the support library's android.support.v7.app.MediaRouteButton (mediarouter-v7): a cast button; a tap lists the
// routes matching its selector in a chooser dialog, where one is picked, or offers to stop casting to the route already picked.
// It is drawn filled while its route is picked.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteButton extends View {

    private final MediaRouter mRouter;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MediaRouteSelector mSelector;

    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            setContentDescription(route.getName());
            invalidate();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            setContentDescription(null);
            invalidate();
        }
    };

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRouter = MediaRouter.getInstance(context);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
        setClickable(true);
        setFocusable(true);
    }

    /**
     * A null selector is accepted here, while the library throws IllegalArgumentException for
     * null.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        if (mSelector != null) {
            mRouter.removeCallback(mCallback);
        }
        mSelector = selector;
        if (isAttachedToWindow()) {
            mRouter.addCallback(selector, mCallback, 0);
        }
        invalidate();
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (mSelector == null) {
            return handled;
        }
        if (isRouteSelected()) {
            // A picked route gets a plain AlertDialog with a single stop button; the library opens
            // its own controller dialog fragment with volume and playback controls instead.
            new AlertDialog.Builder(getContext())
                    .setTitle(mRouter.getSelectedRoute().getName())
                    .setPositiveButton("Stop casting", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mRouter.unselect(0);
                        }
                    })
                    .show();
        } else {
            final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
                if (route.matchesSelector(mSelector)) {
                    routes.add(route);
                    names.add(route.getName());
                }
            }
            // Tapping an item selects that route at once, and an empty match list still opens the
            // dialog with no items.
            new AlertDialog.Builder(getContext())
                    .setTitle("Cast to")
                    .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            routes.get(which).select();
                        }
                    })
                    .show();
        }
        // Gives true whenever a selector is set, even with no matching routes; the library returns
        // whether its dialog was shown or the click was already handled.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSelector != null) {
            mRouter.addCallback(mSelector, mCallback, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mRouter.removeCallback(mCallback);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A screen outline with a corner arc: the usual cast mark, filled while a route is picked.
        float w = getWidth(), h = getHeight(), unit = Math.min(w, h) / 8f;
        float left = (w - 6 * unit) / 2f, top = (h - 5 * unit) / 2f;
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStrokeWidth(unit / 2f);
        mPaint.setStyle(isRouteSelected() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawRect(left + 2 * unit, top, left + 6 * unit, top + 4 * unit, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(left - 2 * unit, top + 3 * unit, left + 2 * unit, top + 7 * unit, 270, 90, false, mPaint);
    }

    private boolean isRouteSelected() {
        MediaRouter.RouteInfo route = mRouter.getSelectedRoute();
        return mSelector != null && route != null && route.matchesSelector(mSelector);
    }
}
