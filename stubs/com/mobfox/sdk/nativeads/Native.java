// Stand-in for the MobFox native ad loader: a load reports a ready ad, or an error (Native.sFailLoads), on the main thread.
package com.mobfox.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Native {
    /** When true, every MobFox native load reports onNativeError. */
    public static volatile boolean sFailLoads = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private NativeListener mListener;

    public Native(Context context) {
    }

    public void setListener(NativeListener listener) {
        mListener = listener;
    }

    public void load(final String inventoryHash) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) return;
                if (sFailLoads || inventoryHash == null || inventoryHash.isEmpty()) {
                    mListener.onNativeError(new Exception("No ad for inventory " + inventoryHash));
                } else {
                    mListener.onNativeReady(Native.this, null, new NativeAd(""));
                }
            }
        });
    }
}
