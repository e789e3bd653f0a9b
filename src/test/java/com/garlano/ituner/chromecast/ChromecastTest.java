/*
 * One test drives casting end to end. It adds a MediaRouter route carrying a CastDevice under the
 * app's cast category, starts a station from the drawer screen, picks the route from the route
 * button's dialog, and waits for log lines from the cast player and metadata channel. It then
 * checks that volume keys reach the device, stops the cast and waits until the phone reopens its
 * stream, and finally selects and unselects the route back to back to check that the half-made
 * client is closed. count reads Robolectric's captured log, and find walks the view tree.
 */
package com.garlano.ituner.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytunernews.activities.MainActivity;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import host.Host;

/**
 * A cast device appears on the network; the route button lists it, picking it moves
 * playback to the receiver with the station's title and image on the metadata channel, and
 * stopping the cast brings playback back to the phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChromecastTest {

    @Test
    public void pickingTheCastDeviceMovesPlaybackThereAndBack() {
        Host host = new Host("chromecast");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        Bundle extras = new Bundle();
        // The device goes into the route's extras, and the route's category is built from the app
        // id in resources, so it is listed as a cast route for this app.
        new CastDevice("standin-tv", "Living Room TV").putInBundle(extras);
        MediaRouter.RouteInfo route = MediaRouter.addRoute("Living Room TV", extras,
                CastMediaControlIntent.categoryForCast(host.app().getString(R.string.chromecast_app_id)));
        // the widget's tap opens the drawer screen, whose action bar holds the route button
        host.start(new Intent(host.app(), DrawerMainActivity.class));
        click(find(host.current().getWindow().getDecorView(), "Pacific Pop FM"));
        host.runUntil(10000, () -> MediaService.sService.isPlaying());

        View routeButton = find(host.current().getWindow().getDecorView(), MediaRouteButton.class);
        routeButton.performClick();
        ListView devices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Only the first entry of the device dialog is compared with the route's name.
        assertEquals("Living Room TV", devices.getAdapter().getItem(0));
        devices.performItemClick(null, 0, 0);
        // the receiver loads the phone's restream; the title and image follow on the metadata channel
        host.runUntil(10000, () -> logged("ChromecastMediaPlayer", "media loaded successfully")
                && logged("ChromecastMetadataChannel", "image:http://127.0.0.1:18080/tvos_radios/1.png")
                && logged("ChromecastMetadataChannel", " - "));
        assertTrue(MediaService.sService.isPlaying());
        host.shoot();
        // volume keys now turn the device's volume (the stand-in device starts at 0.5)
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One volume-up step takes 0.5 to 0.6; the 1e-9 tolerance absorbs floating-point rounding.
        assertEquals(0.6, Cast.CastApi.getVolume(ChromecastManager.getInstance().getGoogleApiClient()), 1e-9);

        // The number of "nextUrl" log lines under MediaService's tag before stopping; playback
        // returning to the phone shows as this count rising.
        int opened = count(MediaService.class.getName(), "nextUrl");
        routeButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Stopping is complete when the manager has dropped its client, MediaService has logged
        // another nextUrl and it is playing again.
        host.runUntil(10000, () -> ChromecastManager.getInstance().getGoogleApiClient() == null
                && count(MediaService.class.getName(), "nextUrl") > opened && MediaService.sService.isPlaying());
        host.shoot();

        // Picked again and stopped at once, while the client connects: the connection is closed too
        route.select();
        MediaRouter.getInstance(host.app()).unselect(0);
        // Runs main-looper tasks one at a time, at most 100, only until a client exists, so the
        // client captured below is the one this selection started, before its connection has had
        // more time to proceed.
        for (int task = 0; task < 100 && ChromecastManager.getInstance().getGoogleApiClient() == null; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        GoogleApiClient client = ChromecastManager.getInstance().getGoogleApiClient();
        host.run(1000);
        // After a further second of running, the captured client must be neither connected nor
        // still connecting.
        assertFalse(client.isConnected() || client.isConnecting());
    }

    private static boolean logged(String tag, String text) {
        return count(tag, text) > 0;
    }

    private static int count(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    private static void click(View view) {
        // Climbs from the matched text view to the nearest clickable ancestor, since the text
        // itself may not take clicks.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Depth-first search: a Class matches any instance of it, anything else matches a TextView
     * whose text equals it; returns the first match or null.
     */
    static View find(View view, Object what) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(view)
                : view instanceof TextView && what.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
