/*
 * Schedules weekly and snoozed alarms through AlarmManager and receives their broadcasts itself.
 * Each scheduled occurrence sets two exact wake-up alarms: one that starts playback through
 * MediaServiceCommandHelper, and one that posts a "Next alarm" notification up to an hour earlier,
 * whose Dismiss button skips that occurrence. Alarms are keyed by week day 1 to 7
 * (Calendar.DAY_OF_WEEK) or by SNOOZE_DAY, so each day has its own pair of PendingIntents and
 * rescheduling a day replaces its earlier pair. When a weekly alarm fires, onReceive schedules the
 * same day a week later, while a snooze fires only once.
 */
package com.garlano.ituner.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateFormat;

import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.itunerlib.R;

import java.text.Format;
import java.util.Calendar;
import java.util.Set;

public class AlarmScheduler extends BroadcastReceiver {

    /**
     * Actions handled by onReceive; every PendingIntent built here targets this receiver with one
     * of them.
     */
    private static final String ACTION_ALARM_START = "AlarmScheduler.ACTION_ALARM_START";
    private static final String ACTION_ALARM_NOTIF_SHOW = "AlarmScheduler.ACTION_ALARM_NOTIF_SHOW";
    private static final String ACTION_ALARM_NOTIF_DISMISS = "AlarmScheduler.ACTION_ALARM_NOTIF_DISMISS";

    private static final String EXTRA_WEEK_DAY = "AlarmScheduler.EXTRA_WEEK_DAY";
    private static final String EXTRA_CALENDAR = "AlarmScheduler.EXTRA_CALENDAR";
    private static final String EXTRA_CANCEL = "AlarmScheduler.EXTRA_CANCEL";

    /**
     * One notification slot is shared by every day and the snooze, so posting a new reminder
     * replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Request-code bases; the week day is added so each day gets distinct PendingIntents, e.g.
     * Monday (2) uses 0x1002 and 0x2002, and a snooze (-1) uses 0x0FFF and 0x1FFF.
     */
    private static final int REQUEST_CODE_ALARM = 0x1000;
    private static final int REQUEST_CODE_ALARM_NOTIF = 0x2000;

    /**
     * Marks a one-shot snooze alarm; it is also the default when an intent carries no week-day
     * extra.
     */
    private static final int SNOOZE_DAY = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        int weekDay = intent.getIntExtra(EXTRA_WEEK_DAY, SNOOZE_DAY);
        Calendar calendar = (Calendar) intent.getSerializableExtra(EXTRA_CALENDAR);
        boolean cancel = intent.getBooleanExtra(EXTRA_CANCEL, false);

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_ALARM_START:
                dismissAlarmNotification(context);
                MediaServiceCommandHelper.issueAlarmCommand(context);
                // The calendar extra holds the time that just fired, which is now in the past, so
                // scheduleAlarm moves it one week ahead; a snooze is not repeated.
                if (weekDay != SNOOZE_DAY) {
                    scheduleAlarm(context, weekDay, calendar, false);
                }
                break;
            case ACTION_ALARM_NOTIF_SHOW:
                if (cancel) {
                    dismissAlarmNotification(context);
                } else {
                    showAlarmNotification(context, weekDay, calendar);
                }
                break;
            case ACTION_ALARM_NOTIF_DISMISS:
                dismissAlarmNotification(context);
                // Cancels the pending pair for this day, then re-arms it with forceNextWeek, so
                // the upcoming occurrence is skipped and the one after it is kept; a dismissed
                // snooze simply stays cancelled.
                cancelAlarm(context, weekDay, calendar);
                if (weekDay != SNOOZE_DAY) {
                    scheduleAlarm(context, weekDay, calendar, true);
                }
                break;
        }
    }

    /**
     * Posts the reminder with the alarm time in the device's 12/24-hour format; the Dismiss
     * button's request code is the bare week day, outside the 0x1000 and 0x2000 ranges used for
     * the alarms.
     */
    private static void showAlarmNotification(Context context, int weekDay, Calendar calendar) {
        Format timeFormat = DateFormat.getTimeFormat(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_status);
        builder.setContentTitle("Next alarm at " + timeFormat.format(calendar.getTime()));

        Intent intent = new Intent(context, AlarmScheduler.class);
        intent.setAction(ACTION_ALARM_NOTIF_DISMISS);
        intent.putExtra(EXTRA_WEEK_DAY, weekDay);
        intent.putExtra(EXTRA_CALENDAR, calendar);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, weekDay, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(new NotificationCompat.Action(0, "Dismiss", pendingIntent));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification notification = builder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private static void dismissAlarmNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Sets a one-shot alarm ten minutes from now; all snoozes share one request code, so a
     * repeated snooze replaces the earlier one.
     */
    public static void snoozeAlarm(Context context) {
        // Snooze for 10 minutes
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 10);
        scheduleAlarm(context, SNOOZE_DAY, calendar, false);
    }

    private static void cancelAlarm(Context context, int weekDay, Calendar calendar) {
        scheduleAlarm(context, weekDay, calendar, false, true);
    }

    private static void scheduleAlarm(Context context, int weekDay, Calendar calendar, boolean forceNextWeek) {
        scheduleAlarm(context, weekDay, calendar, forceNextWeek, false);
    }

    /**
     * Arms, or with cancel removes, the alarm and notification pair for one day. The calendar
     * argument is cloned, so callers may keep mutating it between calls.
     */
    private static void scheduleAlarm(Context context, int weekDay, Calendar calendar, boolean forceNextWeek, boolean cancel) {
        // Next alarm is next week if the alarm is before Now
        Calendar alarmCalendar = (Calendar) calendar.clone();
        Calendar nowCalendar = Calendar.getInstance();
        // An occurrence earlier than now moves to the same weekday of the next week.
        if (forceNextWeek || alarmCalendar.before(nowCalendar)) {
            alarmCalendar.add(Calendar.WEEK_OF_YEAR, 1);
        }

        // Notification is shown an hour before, or 9 minutes before if that is already past
        Calendar alarmNotifCalendar = (Calendar) alarmCalendar.clone();
        alarmNotifCalendar.add(Calendar.HOUR_OF_DAY, -1);
        // Example: an alarm at 07:00 with now at 06:30 puts the notification at 06:00, which is
        // already past, so it becomes 06:51; if the alarm is under nine minutes away the time
        // stays past and AlarmManager fires it at once.
        if (alarmNotifCalendar.before(nowCalendar)) {
            alarmNotifCalendar.add(Calendar.HOUR_OF_DAY, 1);
            alarmNotifCalendar.add(Calendar.MINUTE, -9);
        }

        Intent intent = new Intent(context, AlarmScheduler.class);
        intent.setAction(ACTION_ALARM_START);
        intent.putExtra(EXTRA_WEEK_DAY, weekDay);
        intent.putExtra(EXTRA_CALENDAR, alarmCalendar);
        intent.putExtra(EXTRA_CANCEL, cancel);

        Intent notifIntent = new Intent(context, AlarmScheduler.class);
        notifIntent.setAction(ACTION_ALARM_NOTIF_SHOW);
        notifIntent.putExtra(EXTRA_WEEK_DAY, weekDay);
        notifIntent.putExtra(EXTRA_CALENDAR, alarmCalendar);
        notifIntent.putExtra(EXTRA_CANCEL, cancel);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code and
        // intent, so the new extras apply; AlarmManager matches alarms by these too, which lets
        // cancel and re-set target a single day.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_ALARM + weekDay, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent notifPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_ALARM_NOTIF + weekDay, notifIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (cancel) {
            alarmManager.cancel(pendingIntent);
            alarmManager.cancel(notifPendingIntent);

            // Dismiss alarm notification
            dismissAlarmNotification(context);
        } else {
            // From KitKat on, plain set() may be deferred or batched, so setExact keeps the alarm
            // on time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), pendingIntent);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmNotifCalendar.getTimeInMillis(), notifPendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), pendingIntent);
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmNotifCalendar.getTimeInMillis(), notifPendingIntent);
            }
        }
    }

    /**
     * Re-applies the whole weekly setting: each day 1 to 7 is armed at hour:minute when its number
     * is in weekDays and the alarm is enabled, and cancelled otherwise. Disabling also cancels a
     * pending snooze. Setting DAY_OF_WEEK stays within the current week, so days already past are
     * pushed a week ahead by scheduleAlarm.
     */
    public static void scheduleAlarmForWeek(Context context, Set<String> weekDays, int hour, int minute, boolean alarmEnabled) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so the alarm fires exactly on the minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        for (int i = 1; i <= 7; i++) {
            calendar.set(Calendar.DAY_OF_WEEK, i);
            scheduleAlarm(context, i, calendar, false, !weekDays.contains(String.valueOf(i)) || !alarmEnabled);
        }

        if (!alarmEnabled) {
            scheduleAlarm(context, SNOOZE_DAY, calendar, false, true);
        }
    }
}
