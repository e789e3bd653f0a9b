// Stand-in for Google Play services cast (not served): the Cast API against a stand-in receiver held by CastDevice; launching always starts the app, messages sent on a channel come back to that channel's callback.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.UUID;

public final class Cast {
    public static final Api<CastOptions> API = new Api<>("Cast.API");
    public static final CastApi CastApi = new CastApi();

    /** The options of a connected client whose receiver app is running, or null. */
    static CastOptions running(GoogleApiClient client) {
        CastOptions options = client.getApiOptions(API);
        if (options == null || !client.isConnected() || options.mDevice == null
                || options.mDevice.mSessionId == null) {
            return null;
        }
        return options;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class CastApi {
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            CastOptions options = client.getApiOptions(API);
            if (options == null || options.mDevice == null || !client.isConnected()) {
                return new PendingResult<ApplicationConnectionResult>(
                        new ConnectionResult(new Status(2000, "Not connected to a cast device"), null));
            }
            CastDevice device = options.mDevice;
            synchronized (device) {
                // This stub launches any application id, while in Play services the receiver
                // device is asked and can refuse an id it does not know.
                if (!applicationId.equals(device.mApplicationId)) {
                    device.mApplicationId = applicationId;
                    device.mSessionId = UUID.randomUUID().toString();
                    device.mChannels.clear();
                }
                return new PendingResult<ApplicationConnectionResult>(
                        new ConnectionResult(Status.RESULT_SUCCESS, device.mSessionId));
            }
        }

        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            CastOptions options = running(client);
            if (options == null || !options.mDevice.mSessionId.equals(sessionId)) {
                return new PendingResult<>(new Status(2005, "No such session"));
            }
            synchronized (options.mDevice) {
                options.mDevice.mApplicationId = null;
                options.mDevice.mSessionId = null;
                options.mDevice.mChannels.clear();
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            CastOptions options = running(client);
            if (options == null) throw new IOException("No receiver application is running");
            synchronized (options.mDevice) {
                options.mDevice.mChannels.put(namespace, callbacks);
            }
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            CastOptions options = client.getApiOptions(API);
            if (options == null || options.mDevice == null || !client.isConnected()) throw new IOException("Not connected");
            synchronized (options.mDevice) {
                options.mDevice.mChannels.remove(namespace);
            }
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, final String namespace, final String message) {
            final CastOptions options = running(client);
            final MessageReceivedCallback channel;
            if (options == null || (channel = options.mDevice.mChannels.get(namespace)) == null) {
                return new PendingResult<>(new Status(2001, "No channel for " + namespace));
            }
            post(new Runnable() {
                @Override
                public void run() {
                    channel.onMessageReceived(options.mDevice, namespace, message);
                }
            });
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        /** The running receiver app's id, or null. */
        public String getApplicationStatus(GoogleApiClient client) {
            // Play services returns the receiver app's descriptive status text here, while this
            // stub returns the application id.
            CastOptions options = running(client);
            return options == null ? null : options.mDevice.mApplicationId;
        }

        public double getVolume(GoogleApiClient client) {
            CastOptions options = client.getApiOptions(API);
            if (options == null || !client.isConnected()) throw new IllegalStateException("Not connected");
            return options.mDevice.mVolume;
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            final CastOptions options = client.getApiOptions(API);
            if (options == null || !client.isConnected()) throw new IllegalStateException("Not connected");
            options.mDevice.mVolume = Math.max(0.0, Math.min(1.0, volume));
            post(new Runnable() {
                @Override
                public void run() {
                    options.mListener.onVolumeChanged();
                }
            });
        }
    }

    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        String getSessionId();
    }

    private static final class ConnectionResult implements ApplicationConnectionResult {
        private final Status mStatus;
        private final String mSessionId;

        ConnectionResult(Status status, String sessionId) {
            mStatus = status;
            mSessionId = sessionId;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        @Override
        public String getSessionId() {
            return mSessionId;
        }
    }

    public static final class CastOptions {
        final CastDevice mDevice;
        final Listener mListener;

        private CastOptions(Builder builder) {
            mDevice = builder.mDevice;
            mListener = builder.mListener;
        }

        public static final class Builder {
            private final CastDevice mDevice;
            private final Listener mListener;

            public Builder(CastDevice castDevice, Listener castListener) {
                mDevice = castDevice;
                mListener = castListener;
            }

            /**
             * This stub ignores the flag, while in Play services it turns on verbose logging.
             */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }
}
