/*
 * Checks the recommendations posted after boot on a TV device. Once a latitude is known, a
 * BOOT_COMPLETED broadcast leads to four notifications in the recommendation category. Sending
 * one's content intent opens the TV activity and plays that station, and all four stay posted.
 * Recommendations are collected by title from the active notifications.
 */
package com.garlano.ituner.tv.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.tv.activities.TVPlayerActivity;
import com.garlano.ituner.tv.activities.TVActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;
import java.util.TreeMap;

import host.Host;
import host.Tv;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class BootupReceiverTest {

    /** The network is up before the app starts, so its IP geolocation is answered. */
    @BeforeClass
    public static void networkUp() {
        StandInServer.start();
    }

    @Test
    public void bootPostsRecommendationsThatOpenTheAppAndStayBesideThePlayer() throws Exception {
        Host host = Tv.device("tv-recommendations");
        // The latitude is awaited before the boot broadcast is sent, so the location is known when
        // it arrives.
        host.runUntil(10000, () -> MytunerLocationManager.getLatitude() != null);
        host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.runUntil(20000, () -> recommendations(host).size() == 4);
        assertEquals("[Golden Gate Rock, Morning Brief, Pacific Pop FM, Tech Talk Weekly]",
                recommendations(host).keySet().toString());

        // send() fires the PendingIntent as if the recommendation had been picked.
        recommendations(host).get("Pacific Pop FM").contentIntent.send();
        host.runUntil(20000, () -> host.current() instanceof TVActivity && Tv.played.contains("Pacific Pop FM"));
        // Playing a recommended station must leave all four recommendations posted.
        assertEquals(4, recommendations(host).size());
    }

    /**
     * Keys by EXTRA_TITLE in a TreeMap, so keySet prints in sorted order; notifications of other
     * categories are skipped, and a duplicate title keeps the last one.
     */
    private static Map<String, Notification> recommendations(Host host) {
        Map<String, Notification> shown = new TreeMap<>();
        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            if (Notification.CATEGORY_RECOMMENDATION.equals(posted.getNotification().category)) {
                shown.put(posted.getNotification().extras.getString(Notification.EXTRA_TITLE), posted.getNotification());
            }
        }
        return shown;
    }
}
