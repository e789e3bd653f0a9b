// Stand-in for the support library's android.support.v7.media.MediaRouter (mediarouter-v7): the host adds routes (for example a
// cast device) with addRoute; a route is picked with RouteInfo.select() and unpicked with unselect(); callbacks whose selector
// matches the route hear it on the main thread.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static final MediaRouter sInstance = new MediaRouter();

    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();
    private final List<RouteInfo> mRoutes = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RouteInfo mSelectedRoute;

    private MediaRouter() {}

    public static MediaRouter getInstance(Context context) {
        return sInstance;
    }

    /**
     * Offers a route, as a route provider would after discovering a device. The extras are what
     * RouteInfo.getExtras() gives back (a cast device puts itself there); the categories are the
     * control categories the route answers, matched against each callback's selector.
     */
    public static RouteInfo addRoute(String name, Bundle extras, String... controlCategories) {
        RouteInfo route = new RouteInfo(name, extras, Arrays.asList(controlCategories));
        synchronized (sInstance) {
            sInstance.mRoutes.add(route);
        }
        return route;
    }

    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        mCallbacks.put(callback, selector);
    }

    public synchronized void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Unpicks the selected route, if any.
     */
    public synchronized void unselect(int reason) {
        if (mSelectedRoute != null) {
            RouteInfo old = mSelectedRoute;
            mSelectedRoute = null;
            dispatch(old, false);
        }
    }

    public synchronized List<RouteInfo> getRoutes() {
        return new ArrayList<>(mRoutes);
    }

    public synchronized RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    private synchronized void select(RouteInfo route) {
        if (route == mSelectedRoute) {
            return;
        }
        unselect(0);
        mSelectedRoute = route;
        dispatch(route, true);
    }

    private void dispatch(final RouteInfo route, final boolean selected) {
        for (final Map.Entry<Callback, MediaRouteSelector> entry : mCallbacks.entrySet()) {
            if (route.matchesSelector(entry.getValue())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (selected) {
                            entry.getKey().onRouteSelected(MediaRouter.this, route);
                        } else {
                            entry.getKey().onRouteUnselected(MediaRouter.this, route);
                        }
                    }
                });
            }
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {}

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {}
    }

    public static final class RouteInfo {
        private final String mName;
        private final Bundle mExtras;
        private final List<String> mControlCategories;

        RouteInfo(String name, Bundle extras, List<String> controlCategories) {
            mName = name;
            mExtras = extras;
            mControlCategories = controlCategories;
        }

        public String getName() {
            return mName;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matches(mControlCategories);
        }

        public boolean isSelected() {
            return sInstance.mSelectedRoute == this;
        }

        public void select() {
            sInstance.select(this);
        }
    }
}
