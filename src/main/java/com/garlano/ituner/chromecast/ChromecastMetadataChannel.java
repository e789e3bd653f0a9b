package com.garlano.ituner.chromecast;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

/**
 * The custom channel on which the now-playing title ("title:...") and artwork ("image:...") are
 * sent to the receiver app.
 */
public class ChromecastMetadataChannel implements Cast.MessageReceivedCallback {

    private static final String TAG = ChromecastMetadataChannel.class.getSimpleName();
    private static final String NAMESPACE = "urn:x-cast:com.garlano.ituner.metadata";

    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // the receiver sends nothing the app acts on
        Log.d(TAG, "onMessageReceived: " + message);
    }
}
