// Stand-in for Google Play services (not served): a client whose connection always succeeds, reported on the main thread; it holds the options each API was added with.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    private final Context mContext;
    private final Map<Api<?>, Object> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks = new CopyOnWriteArrayList<>();
    private volatile boolean mConnected;
    private volatile boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = builder.mApis;
        mConnectionCallbacks.addAll(builder.mConnectionCallbacks);
    }

    public void connect() {
        if (mConnected || mConnecting) return;
        mConnecting = true;
        // Connecting always succeeds here, on the main looper; the real client may fail and call
        // its failure listeners.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) return;
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public ConnectionResult blockingConnect() {
        mConnecting = false;
        mConnected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    /**
     * The timeout is ignored here; the real call waits at most that long.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return blockingConnect();
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /**
     * Empty here; the real call stops the activity from managing this client's connection.
     */
    public void stopAutoManage(FragmentActivity activity) {
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mConnectionCallbacks.add(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        // Connections never fail here, so failure listeners are never called.
    }

    /** Stand-in only: lets the API stand-ins read the options their API was added with. */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) mApis.get(api);
    }

    /** Stand-in only: the context the client was built with. */
    public Context getContext() {
        return mContext;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final Map<Api<?>, Object> mApis = new HashMap<>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new CopyOnWriteArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api<?> api) {
            mApis.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The activity is ignored here; a real auto-managed client connects and disconnects with
         * it.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return addOnConnectionFailedListener(listener);
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
