/*
 * Abstract base for a single TV ad network. Subclasses implement load, show and destroy, and
 * report results through the listener set here. The context is held weakly so the ad does not keep
 * it alive.
 */
package com.garlano.ituner.ad.tv;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class TVAdBase {
    protected TVAdListener mListener;
    protected final WeakReference<Context> mContext;

    public static class Factory {
        public static TVAdBase createInstance(Context context, String network) throws IllegalArgumentException {
            return null;
        }
    }

    protected TVAdBase(Context context) {
        this.mContext = new WeakReference<>(context);
    }

    public void setListener(TVAdListener listener) {
        this.mListener = listener;
    }

    public abstract void load();

    public abstract void show(String placement);

    public abstract void destroy();
}
