/*
 * Discovers Cast routes that support the app's receiver id, connects to the device the user
 * selects, launches the receiver application on it and opens a metadata channel for title and
 * image messages. There is one process-wide instance, and its route listening is counted by
 * onResume/onPause pairs. Selecting a route builds a new Google API client, and its asynchronous
 * callbacks launch the receiver. When the launch succeeds, they store the session id, broadcast a
 * route-change event and register the channel. Unselection, receiver disconnection, connection
 * failure and launch failure all go through teardown, which drops the client and session so the
 * next selection starts again.
 */
package com.garlano.ituner.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class ChromecastManager {

    private static final String TAG = ChromecastManager.class.getSimpleName();
    /**
     * Step on the Cast volume scale of 0.0 to 1.0; for example, volume up at 0.95 sets min(1.05,
     * 1.0) = 1.0.
     */
    private static final double  VOLUME_INCREMENT = 0.1;
    private static ChromecastManager sInstance;


    /**
     * Number of onResume calls not yet matched by onPause; the router callback is removed only
     * when this count drops back to zero.
     */
    private int mStartedCount = 0;


    /**
     * Returns the single cast manager, creating it on first use.
     *
     */
    public static ChromecastManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChromecastManager();
            // init runs once, straight after construction, so the selector and router exist before
            // any caller reaches onResume or getMediaRouteSelector.
            sInstance.init();
        }
        return sInstance;
    }


    /**
     * Set when the connection is suspended, so that the next onConnected is treated as a reconnect
     * to the running session and the receiver is not launched again.
     */
    private boolean mWaitingForReconnect;

    private ChromecastMetadataChannel mMetadataChannel;

    private CastDevice mCastDevice;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Becomes true only after a successful launch; teardown uses it to decide whether to stop the
     * receiver application with mSessionId.
     */
    private boolean mApplicationStarted;
    private String mSessionId;

    private ChromecastManager() {}


    private void init() {
        // Configure Cast device discovery
        Context ctx = MyApplication.getInstance().getApplicationContext();
        mMediaRouter = MediaRouter.getInstance(ctx);
        // The selector matches only routes that can run the receiver whose application id is
        // stored in resources; launchApplication uses the same id later.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.
                        categoryForCast(ctx.getString(R.string.chromecast_app_id)))
                .build();
    }

    public void onResume() {
        // The discovery flag asks the router to scan actively while at least one caller is
        // resumed.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        mStartedCount++;
    }

    /**
     * Stops listening for routes once no caller is resumed anymore
     */
    public void onPause() {
        mStartedCount = mStartedCount - 1;
        if (mStartedCount == 0) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mMediaRouteSelector;
    }



    // Callback triggered when a device has been selected or unselected
    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
            // launchReceiver builds its Cast options from this device, so it must be set before
            // that call.
            mCastDevice = CastDevice.getFromBundle(route.getExtras());
            launchReceiver();
        }


        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
            mCastDevice = null;

            // Any client or session left from this route is dropped before listeners are told that
            // the selection changed.
            teardown();

            notifyRouteSelectionChanged();

        }
    };

    private Cast.Listener mCastListener = new Cast.Listener() {

        @Override
        public void onApplicationStatusChanged() {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Log.d(TAG, "onApplicationStatusChanged: "
                        + Cast.CastApi.getApplicationStatus(mGoogleApiClient));
            }
        }

        @Override
        public void onVolumeChanged() {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Log.d(TAG, "onVolumeChanged: " + Cast.CastApi.getVolume(mGoogleApiClient));
            }
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            // When the receiver application disconnects, the whole client is torn down; only a new
            // route selection builds another one.
            teardown();
        }
    };

    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks =
            new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            // After a suspension, the client reconnects to the session that is already running, so
            // the flag is cleared and nothing is relaunched.
            if (mWaitingForReconnect) {
                mWaitingForReconnect = false;
            } else {
                try {
                    String ccCastAppId = MyApplication.getInstance().getString(R.string.chromecast_app_id);
                    Cast.CastApi.launchApplication(mGoogleApiClient, ccCastAppId).setResultCallback(
                            new ResultCallback<Cast.ApplicationConnectionResult>() {
                        @Override
                        public void onResult(Cast.ApplicationConnectionResult result) {
                            Status status = result.getStatus();
                            if (status.isSuccess()) {
                                // The session id is kept so that teardown can stop this exact
                                // application later.
                                mSessionId = result.getSessionId();
                                mApplicationStarted = true;
                                notifyRouteSelectionChanged();

                                // Create and register the channel to send metadata
                                mMetadataChannel = new ChromecastMetadataChannel();
                                // Register the channel when the application connects
                                try {
                                    // If registration throws, the exception is only printed;
                                    // mMetadataChannel stays set, so sendMetadataMessage will
                                    // still try to use the namespace.
                                    Cast.CastApi.setMessageReceivedCallbacks(mGoogleApiClient,
                                            mMetadataChannel.getNamespace(),
                                            mMetadataChannel);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A failed launch releases the connection and clears all device
                                // and session state.
                                teardown();
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Failed to launch application", e);
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            mWaitingForReconnect = true;
        }
    };

    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener =
            new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            teardown();
        }
    };



    /**
     * Builds a new client for mCastDevice each time a route is selected. connect() returns at
     * once, and the outcome arrives later in mConnectionCallbacks or mOnConnectionFailedListener.
     */
    private void launchReceiver() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                MyApplication.getInstance().getApplicationContext());

        mGoogleApiClient = builder.addApi(Cast.API, new Cast.CastOptions
                .Builder(mCastDevice, mCastListener)
                .setVerboseLoggingEnabled(true)
                .build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mOnConnectionFailedListener)
                .build();

        mGoogleApiClient.connect();
    }



    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }



    /**
     * Consumes volume up and down keys for the Cast device, with both the down and up actions
     * returning true. Only ACTION_DOWN changes the volume. If the Cast call throws, the break
     * skips the assignment to handled and false is returned. For example, volume down at 0.05 sets
     * max(-0.05, 0.0) = 0.0. All other keys return false.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        double volume;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    try {
                        volume = Cast.CastApi.getVolume(mGoogleApiClient);
                        // Already at maximum: nothing is sent, but the key still counts as
                        // handled.
                        if (volume < 1.0) {
                            Cast.CastApi.setVolume(mGoogleApiClient,
                                    Math.min(volume + VOLUME_INCREMENT, 1.0));
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    try {
                        volume = Cast.CastApi.getVolume(mGoogleApiClient);
                        if (volume > 0.0) {
                            Cast.CastApi.setVolume(mGoogleApiClient, Math.max(volume -
                                    VOLUME_INCREMENT, 0.0));
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    private void notifyRouteSelectionChanged() {
        Context ctx = MyApplication.getInstance().getApplicationContext();
        // Listeners receive this event both after a successful launch and after a route is
        // unselected.
        EventsHelper.sendEvent(ctx, "com.garlano.mytuner.events.CHROMECAST_ROUTE_SELECTION_CHANGED");
    }

    public void sendMetadataImageUrl(String imageUrl) {
        // The receiver gets a "prefix:value" text message; string concatenation turns a null url
        // into the text "null".
        String message = "image:" + imageUrl;
        sendMetadataMessage(message);
    }

    public void sendMetadataTitle(String title) {
        // A null title is sent as an empty value, giving the message "title:".
        title = (title == null) ? "" : title;
        String message = "title:" + title;
        sendMetadataMessage(message);
    }

    private void sendMetadataMessage(String message) {
        // Messages sent before the receiver has launched, or after teardown has cleared the
        // client, are dropped without any log.
        if (mGoogleApiClient != null && mMetadataChannel != null) {
            try {
                Cast.CastApi.sendMessage(mGoogleApiClient,
                        mMetadataChannel.getNamespace(), message)
                        .setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status result) {
                                        if (!result.isSuccess()) {
                                            Log.e(TAG, "Sending message failed");
                                        } else {
                                            Log.e(TAG, "Sending message success");
                                        }
                                    }
                                });
            } catch (Exception e) {
                Log.e(TAG, "Exception while sending message", e);
            }
        }
    }


    /**
     * Disconnects when the client is connected or connecting, and stops the receiver first when
     * the app had started. In every case the client, device, reconnect flag and session id are
     * cleared, so the next route selection starts from scratch. With no client it only clears
     * fields, so repeated calls are harmless.
     */
    private void teardown() {
        Log.d(TAG, "teardown");
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                if (mApplicationStarted) {
                    try {
                        // Stopping the receiver needs the session id captured at launch, so it
                        // happens while the client is still connected.
                        Cast.CastApi.stopApplication(mGoogleApiClient, mSessionId);
                        if (mMetadataChannel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(
                                    mGoogleApiClient,
                                    mMetadataChannel.getNamespace());
                            // The channel is cleared only on this path, when the application had
                            // started and the client was connected or connecting.
                            mMetadataChannel = null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception while removing channel", e);
                    }
                }
                mGoogleApiClient.disconnect();

                mApplicationStarted = false;
            }
            mGoogleApiClient = null;
        }
        mCastDevice = null;
        mWaitingForReconnect = false;
        mSessionId = null;
    }
}
