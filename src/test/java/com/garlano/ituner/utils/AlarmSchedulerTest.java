package com.garlano.ituner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garlano.ituner.application.activities.AlarmActivity;
import com.garlano.ituner.application.fragments.navigation.SettingsPanel;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytunernews.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmSchedulerTest {

    private Host host;

    @Test
    public void alarmPlaysItsStationAndOffersSnoozeKeepPlayingAndDismiss() {
        host = new Host("alarm");
        host.launch();
        host.runUntil(10000, () -> host.current() instanceof MainActivity);
        SettingsPanel.open(host);

        // The alarm: on, today (at the alarm's time), five minutes from now, a favourite station.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 5);
        SettingsPanel.tap(host, R.string.pref_key_alarm);
        SettingsPanel.tap(host, R.string.pref_key_alarm_days);
        SettingsPanel.choose(host, new DateFormatSymbols().getWeekdays()[at.get(Calendar.DAY_OF_WEEK)]);
        SettingsPanel.ok(host);
        SettingsPanel.tap(host, R.string.pref_key_alarm_time);
        SettingsPanel.time(host, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        SettingsPanel.tap(host, R.string.pref_key_alarm_radio);
        SettingsPanel.chooseGrouped(host, "Golden Gate Rock");
        assertEquals("Golden Gate Rock", SettingsPanel.summary(host, R.string.pref_key_alarm_radio));

        // Less than an hour ahead, so the next-alarm notification shows at once.
        NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification next = shadowOf(notifications).getNotification(1);
        assertTrue(String.valueOf(shadowOf(next).getContentTitle()).startsWith("Next alarm at "));

        // The alarm's time comes: its station plays under the alarm screen, and snooze stops it
        // for ten minutes.
        AlarmActivity alarm = ring(at.getTimeInMillis());
        assertTrue(host.shoot().contains("Golden Gate Rock"));
        assertTrue(MediaService.sService.isPlaying());
        alarm.findViewById(R.id.btn_snooze_alarm).performClick();
        host.run(500);
        assertTrue(alarm.isFinishing());
        assertFalse(MediaService.sService.isPlaying());
        long snooze = System.currentTimeMillis() + 10 * 60 * 1000;

        // The snooze rings: keep playing closes the screen and the station plays on.
        alarm = ring(snooze);
        alarm.findViewById(R.id.btn_keep_playing).performClick();
        host.run(500);
        assertTrue(alarm.isFinishing());
        assertTrue(MediaService.sService.isPlaying());

        // The day's alarm rings again: dismiss stops the station.
        alarm = ring(at.getTimeInMillis());
        alarm.findViewById(R.id.btn_dismiss_alarm).performClick();
        host.run(500);
        assertFalse(MediaService.sService.isPlaying());
    }

    /**
     * The device fires the alarm set for this time (within a minute) when its time comes. The app
     * reads the real clock, which the test cannot move forward, so the test says when.
     */
    private AlarmActivity ring(long time) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            if ("AlarmScheduler.ACTION_ALARM_START".equals(action) && Math.abs(alarm.getTriggerAtMs() - time) < 60000) {
                alarms.fireAlarm(alarm);
                host.runUntil(10000, () -> host.current() instanceof AlarmActivity && MediaService.sService.isPlaying());
                return (AlarmActivity) host.current();
            }
        }
        throw new AssertionError("no alarm at " + new java.util.Date(time));
    }
}
