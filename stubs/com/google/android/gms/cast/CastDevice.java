// Stand-in for Google Play services cast (not served): a receiver device on the network, passed in a media route's extras; it runs one receiver app at a time, holds its volume and the app's message channels.
package com.google.android.gms.cast;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class CastDevice {
    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";
    /** Devices by id, so every route selection of one device reaches the same receiver. */
    private static final Map<String, CastDevice> sDevices = new HashMap<>();

    private final String mDeviceId;
    private final String mFriendlyName;
    String mApplicationId;
    String mSessionId;
    double mVolume = 0.5;
    final Map<String, Cast.MessageReceivedCallback> mChannels = new HashMap<>();

    public CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    /** Puts this device into a media route's extras, where getFromBundle finds it. */
    public void putInBundle(Bundle bundle) {
        bundle.putString(EXTRA_DEVICE_ID, mDeviceId);
        bundle.putString(EXTRA_FRIENDLY_NAME, mFriendlyName);
    }

    public static CastDevice getFromBundle(Bundle extras) {
        String id = extras == null ? null : extras.getString(EXTRA_DEVICE_ID);
        if (id == null) return null;
        synchronized (sDevices) {
            CastDevice device = sDevices.get(id);
            if (device == null) {
                device = new CastDevice(id, extras.getString(EXTRA_FRIENDLY_NAME));
                sDevices.put(id, device);
            }
            return device;
        }
    }

    @Override
    public String toString() {
        return mFriendlyName + " (" + mDeviceId + ")";
    }
}
