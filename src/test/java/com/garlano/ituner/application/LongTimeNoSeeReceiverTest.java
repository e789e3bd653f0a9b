package com.garlano.ituner.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.format.DateUtils;

import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytunernews.News;
import com.garlano.mytunernews.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LongTimeNoSeeReceiverTest {

    private Host host;

    @Test
    public void aWeekAwayTheDailyAlarmRemindsOnceAndTheReminderOpensTheApp() {
        host = new Host("long-time-no-see");
        News.start(host);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE));
        // The app's start set a daily alarm, first due a day from now.
        ShadowAlarmManager.ScheduledAlarm daily = daily();
        assertEquals(DateUtils.DAY_IN_MILLIS, daily.getIntervalMs());
        assertTrue(daily.getTriggerAtMs() > System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS);

        // While the app is in use, and in the week after the user left it, no reminder.
        ring();
        assertNull(notifications.getNotification(10));
        host.current().onBackPressed();
        host.run(500);
        ring();
        assertNull(notifications.getNotification(10));

        // Eight days later. The app reads the real clock, which the test cannot move forward, so
        // the times the app stored when it was last used move eight days back instead.
        awayFor(8);
        ring();
        Notification reminder = notifications.getNotification(10);
        assertEquals("Radio News", String.valueOf(shadowOf(reminder).getContentTitle()));
        assertTrue(Arrays.asList(host.app().getString(R.string.TRANS_REMEMBER_NOT_1), host.app().getString(R.string.TRANS_REMEMBER_NOT_2),
                host.app().getString(R.string.TRANS_REMEMBER_NOT_3)).contains(String.valueOf(shadowOf(reminder).getContentText())));

        // The next day: at most one reminder a week.
        awayFor(1);
        ring();
        assertSame(reminder, notifications.getNotification(10));

        // Tapping it opens the app's main screen (the device resolves the reminder's action).
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        ActivityInfo screen = host.app().getPackageManager().resolveActivity(open, 0).activityInfo;
        host.start(new Intent(open).setClassName(screen.packageName, screen.name));
        assertTrue(host.current() instanceof MainActivity);
    }

    private ShadowAlarmManager.ScheduledAlarm daily() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && LongTimeNoSeeReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no daily alarm");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The device fires the daily alarm when its time comes. */
    private void ring() {
        alarms().fireAlarm(daily());
        host.run(100);
    }

    private static void awayFor(int days) {
        for (int key : new int[]{R.string.pref_key_other_last_started_app_at, R.string.pref_key_other_last_left_app_at,
                R.string.pref_key_last_long_time_no_see_notif}) {
            long at = Preferences.getLongSetting(key, 0);
            if (at > 0) {
                Preferences.setLongSetting(key, at - days * DateUtils.DAY_IN_MILLIS / 1000);
            }
        }
    }
}
