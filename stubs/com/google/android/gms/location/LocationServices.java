// Stand-in for Google Play services location (not served): the fused location provider's last fix is the one a run set; none by default.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private static volatile Location sLastLocation;

    /** Stand-in only: the device's last known fix (null: no fix). */
    public static void setLastLocation(Location location) {
        sLastLocation = location;
    }

    public static class FusedLocationProviderApi {
        public Location getLastLocation(GoogleApiClient client) {
            return sLastLocation;
        }
    }
}
