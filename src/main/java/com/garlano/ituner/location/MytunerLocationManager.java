/*
 * Gets the device's last known location through Google Play Services and stores its latitude and
 * longitude as string settings. If neither location permission is held, it asks for them first.
 * The host must pass the permission result to onRequestPermissionsResult, which triggers the
 * update again once permission is granted. Each update builds a new GoogleApiClient, reads the
 * location once in onConnected and disconnects. getLatitude and getLongitude read the stored
 * values back and fall back to IP-based settings when no device value is stored.
 */
package com.garlano.ituner.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Class that manages location updates
 */
public class MytunerLocationManager {
    /**
     * Request code passed with every permission request here; results carrying any other code are
     * ignored by both onRequestPermissionsResult overloads.
     */
    private static final int REQUEST_CODE = 4196;
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Requests the location permissions if they are missing, otherwise
     * stores the last known location retrieved through Google Play Services.
     */
    public static void triggerLocationUpdate(final Activity activity) {
        // Without permission the request goes to the activity, so nothing is stored until
        // onRequestPermissionsResult is called with a granted result.
        if (!hasPermission(activity)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        } else {
            triggerUpdateInternal(activity);
        }
    }

    /**
     * Requests the location permissions if they are missing, otherwise
     * stores the last known location retrieved through Google Play Services.
     */
    public static void triggerLocationUpdate(final Fragment fragment) {
        // Uses the fragment's own requestPermissions, so the result arrives in that fragment's
        // callback, which should forward it to the Fragment overload below.
        if (!hasPermission(fragment.getContext())) {
            fragment.requestPermissions(PERMISSIONS, REQUEST_CODE);
        } else {
            triggerUpdateInternal(fragment.getContext());
        }
    }

    /**
     * Builds a one-shot client whose only job is a single last-location read, then connects it;
     * the read happens asynchronously in onConnected.
     */
    private static void triggerUpdateInternal(final Context c) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(c)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {

                // Permission is checked again at connect time because getLastLocation needs it and
                // the client connects asynchronously.
                if (hasPermission(c)) {
                    // The lint check cannot see the hasPermission guard above, so it is suppressed
                    // here.
                    @SuppressLint("MissingPermission")
                    Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    // getLastLocation may return null when no fix is known; then nothing is stored
                    // and no event is sent, so earlier stored values stay.
                    if (location != null) {
                        PreferencesHelpers.setStringSetting(c, R.string.pref_key_location_latitude,
                                String.valueOf(location.getLatitude()));

                        PreferencesHelpers.setStringSetting(c, R.string.pref_key_location_longitude,
                                String.valueOf(location.getLongitude()));

                        // Sent only after both coordinates are written, so listeners can read a
                        // matching latitude and longitude pair.
                        EventsHelper.sendEvent(c, "com.garlano.mytuner.location.LOCATION_UPDATED");
                    }
                }

                // Disconnects whether or not a location was stored, since the client is not
                // reused.
                googleApiClient.disconnect();
            }

            @Override
            public void onConnectionSuspended(int i) {
                // A suspended connection is dropped rather than waited on, so this update yields
                // nothing.
                googleApiClient.disconnect();
            }
        });

        // On a failed connection nothing is stored or sent.
        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

            }
        });

        googleApiClient.connect();
    }

    /**
     * Checks if location permission is granted
     * @return true if permission is granted
     */
    private static boolean hasPermission(Context c) {
        // Either permission is enough; coarse location alone suffices for the last known location.
        return ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the device latitude stored by triggerUpdateInternal, or the IP-based latitude if
     * none is stored, or null if neither exists. For example, a stored "40.42" returns 40.42.
     */
    public static Double getLatitude() {
        Double latitude = null;
        try {
            String latitude_temp = Preferences.getStringSetting(R.string.pref_key_location_latitude, null);
            if (latitude_temp != null) {
                // If the stored device value cannot be parsed, the catch below returns null
                // without trying the IP value.
                latitude = Double.parseDouble(latitude_temp);
            } else {
                String temp_ip_latitude = Preferences.getStringSetting(R.string.pref_key_location_ip_latitude, null);
                if (temp_ip_latitude != null) {
                    latitude = Double.parseDouble(temp_ip_latitude);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return latitude;
    }

    /**
     * Same lookup as getLatitude with the longitude keys. Each coordinate falls back on its own,
     * so a caller should expect either value to be null.
     */
    public static Double getLongitude() {
        Double longitude = null;
        try {
            String longitude_temp = Preferences.getStringSetting(R.string.pref_key_location_longitude, null);
            if (longitude_temp != null) {
                longitude = Double.parseDouble(longitude_temp);
            } else {
                String temp_ip_longitude = Preferences.getStringSetting(R.string.pref_key_location_ip_longitude, null);
                if (temp_ip_longitude != null) {
                    longitude = Double.parseDouble(temp_ip_longitude);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return longitude;
    }

    /**
     * Parses the result of the permission request
     */
    public static void onRequestPermissionsResult(@NonNull final Activity activity, int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults, boolean promptIfDenied) {
        // Only the first grant result is read, which is coarse location given the PERMISSIONS
        // order. triggerLocationUpdate checks again, and coarse location alone is enough to
        // update. An empty result array is ignored.
        if (requestCode == REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                triggerLocationUpdate(activity);
            } else {
                // The rationale check runs first, and the snackbar appears only if some requested
                // permission still allows a rationale and the caller asked for a prompt.
                if (shouldShowRequestPermissionRationale(activity, permissions) && promptIfDenied) {
                    Utils.showSnackbar(activity, "Allow myTuner to setup my country through my location?", "Allow", null, new Utils.SnackbarCallback() {
                        @Override
                        public void onActionClicked(Snackbar snackbar) {
                            // Asks again with the same permissions and code, so the answer returns
                            // through this method.
                            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar) {}
                    });
                }
            }
        }
    }

    /**
     * Parses the result of the permission request
     */
    public static void onRequestPermissionsResult(@NonNull final Fragment fragment, int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        // Unlike the Activity overload, a denial here is dropped without any prompt.
        if (requestCode == REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                triggerLocationUpdate(fragment);
            }
        }
    }

    /**
     * Returns whether a rationale should be shown for any of the given permissions.
     */
    private static boolean shouldShowRequestPermissionRationale(Activity activity, @NonNull String[] permission) {
        // Starts false, so an empty permission array returns false.
        boolean showRationale = false;
        for (String p : permission) {
            // OR-accumulates, so the result is true if any single permission wants a rationale.
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
        }
        return showRationale;
    }
}
