/*
 * Three tests set where the phone is and check which stations and default country follow. The
 * first sets a last location fix, opens the drawer screen with onboarding already done, taps Near
 * me, grants the permission request and reads the screen text. The other two run in a Portuguese
 * locale with no fix: one takes the country from the server's answer, the other sets StandInServer
 * failing and expects the phone's own country. noFix runs after each test and clears the fix and
 * the failure flag, which are set through static calls and would otherwise carry over into the
 * next test.
 */
package com.garlano.ituner.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytunernews.News;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import host.Host;
import host.Taps;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MytunerLocationManagerTest {

    @After
    public void noFix() {
        LocationServices.setLastLocation(null);
        StandInServer.setFailing(false);
    }

    @Test
    public void nearMeListsTheStationsClosestToTheDevicesFix() {
        // The device is in New York; a returning user opens the drawer screen from the widget.
        Location fix = new Location("fused");
        fix.setLatitude(40.75);
        fix.setLongitude(-73.99);
        LocationServices.setLastLocation(fix);
        Host host = new Host("near-me");
        Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);
        host.start(new Intent(host.app(), DrawerMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);
        Taps.tap(host.current(), "Near me");
        host.run(1000);

        // The list asks for the location permission; the user allows it.
        ShadowActivity activity = shadowOf(host.current());
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        activity.grantPermissions(asked.requestedPermissions);
        // Granting in the shadow alone does not notify the activity, so its callback is called
        // directly with the same request code and permissions.
        host.current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.run(1500);
        String screen = host.shoot();
        // New York's station, no longer those near the address the server placed in Los Angeles.
        assertTrue(screen, screen.contains("Near me | Top stations | Empire News Radio | "));
        assertFalse(screen, screen.contains("Golden Gate Rock"));
    }

    @Test
    @Config(qualifiers = "pt-rPT")
    public void withoutAFixTheDefaultCountryIsWhereTheServerPlacesTheAddress() {
        // A phone set to Portugal, with no fix, on an address the server places in Los Angeles.
        Host host = new Host("default-country-ip");
        News.start(host);
        host.run(500);
        assertEquals("us", Preferences.getDefaultCountryCode());
        String screen = host.shoot();
        // The code "us" comes from the server's answer, not from the pt-rPT locale, and the list
        // follows from it.
        assertTrue(screen, screen.contains("Pacific Pop FM | Golden Gate Rock | Empire News Radio | + |"));
    }

    @Test
    @Config(qualifiers = "pt-rPT")
    public void withoutAFixOrTheServerTheDefaultCountryIsThePhonesOwn() {
        StandInServer.setFailing(true);
        Host host = new Host("default-country-locale");
        News.start(host);
        host.run(500);
        // With the server failing and no fix, the code comes from the pt-rPT locale.
        assertEquals("pt", Preferences.getDefaultCountryCode());
    }
}
