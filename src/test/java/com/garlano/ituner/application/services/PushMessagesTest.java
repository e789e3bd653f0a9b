/*
 * Two Robolectric tests deliver a push message the two ways the platform does and wait for the app
 * to post a notification. The first broadcasts a C2DM receive intent to the app's package with a
 * message extra, then starts the notification's content intent and waits for MainActivity. The
 * second resolves the service that handles the Firebase messaging event and starts it with title
 * and body extras. Both find the notification through await, which polls the notification
 * manager's shadow under an id equal to the message text's hashCode, so the app has to post under
 * that id for either test to pass.
 */
package com.garlano.ituner.application.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.garlano.mytunernews.News;
import com.garlano.mytunernews.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import host.Host;

/** Push messages from the app's servers, as Google Play services hands them to the app. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    @Test
    public void gcmMessageShowsANotificationThatOpensTheApp() {
        Host host = new Host("push-gcm");
        News.start(host);
        host.current().onBackPressed();
        host.run(500);

        // Play services broadcasts the message to the app's receiver.
        host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(host.app().getPackageName()).putExtra("message", "New stations this week"));
        // The id looked up is the message text's hashCode, not a fixed number, so changing the
        // text here changes the id the app is expected to post under.
        Notification shown = await(host, "New stations this week".hashCode());
        assertEquals("Radio News", String.valueOf(shadowOf(shown).getContentTitle()));

        // Tapping it opens the app from its launcher screen.
        host.start(shadowOf(shown.contentIntent).getSavedIntent());
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
    }

    @Test
    public void firebaseNotificationMessageIsShown() {
        Host host = new Host("push-firebase");
        News.start(host);

        // Play services hands the message to the service that takes the messaging event.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(host.app().getPackageName());
        // setPackage keeps the lookup inside the app, and resolveService returns null when nothing
        // handles the action, which would throw here; the resolved class name is then set so
        // startService reaches that service directly.
        ServiceInfo service = host.app().getPackageManager().resolveService(event, 0).serviceInfo;
        host.app().startService(event.setClassName(service.packageName, service.name)
                .putExtra("from", "100000000001").putExtra("gcm.notification.title", "Morning Brief")
                .putExtra("gcm.notification.body", "A new episode is out"));
        Notification shown = await(host, "A new episode is out".hashCode());
        assertEquals("Morning Brief", String.valueOf(shadowOf(shown).getContentTitle()));
        assertEquals("A new episode is out", String.valueOf(shadowOf(shown).getContentText()));
    }

    private static Notification await(Host host, int id) {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE));
        // Polls for up to 5000 until a notification with this id exists; assertNotNull then fails
        // the test if it never appeared.
        host.runUntil(5000, () -> notifications.getNotification(id) != null);
        Notification shown = notifications.getNotification(id);
        assertNotNull(shown);
        return shown;
    }
}
