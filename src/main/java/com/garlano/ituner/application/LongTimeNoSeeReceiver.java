package com.garlano.ituner.application;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Fired daily by the alarm from AppSettingsManager. It posts at most one reminder per week, and
 * only when the app has been unused for a week.
 */
public class LongTimeNoSeeReceiver extends BroadcastReceiver {

    private static final String TAG = LongTimeNoSeeReceiver.class.getSimpleName();

    private final static int[] MESSAGES_RES = {
            R.string.TRANS_REMEMBER_NOT_1,
            R.string.TRANS_REMEMBER_NOT_2,
            R.string.TRANS_REMEMBER_NOT_3
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "LongTimeNoSeeReceiver.onReceive");

        showLongTimeNoSeeNotification(context);
    }

    public void showLongTimeNoSeeNotification(final Context context) {
        // Do not Notify if one (or more) of the following situations occurs:
        // • The last notification sent was less than a week ago.
        // • The last time the app was closed occurred before the last time it was started (the app is in use).
        // • The last time the user accessed the app was less than a week ago.

        // App core stuff
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        Date oneWeekAgo = calendar.getTime();

        // < App was not closed >
        // Last time app started
        final long appLastStartedSeconds = Preferences.getLongSetting(
                R.string.pref_key_other_last_started_app_at,
                0
        );
        // Last time app finished
        final long appLastExitSeconds = Preferences.getLongSetting(
                R.string.pref_key_other_last_left_app_at,
                0
        );
        // Don't notify while the app is in use
        if (appLastStartedSeconds >= appLastExitSeconds) return;

        // < Last notification sent check >
        final long lastNotifSeconds = Preferences.getLongSetting(
                R.string.pref_key_last_long_time_no_see_notif,
                0
        );
        // The preferences hold seconds, so they are multiplied by 1000 to get milliseconds.
        // Example: 1,000,000 s becomes 1,000,000,000 ms. The arithmetic is long, so it does not
        // overflow.
        final Date lastNotifDate = new Date(lastNotifSeconds * 1000);
        if (lastNotifDate.compareTo(oneWeekAgo) >= 0) return;

        // < Last time the user accessed the app check >
        final Date appLastExitDate = new Date(appLastExitSeconds * 1000);
        if (appLastExitDate.compareTo(oneWeekAgo) >= 0) return;

        // < Notifiy just one time per week >

        // on click go to app
        Intent notificationIntent = new Intent("com.garlano.ituner.NOTIFICATION_LAUNCH_ACTIVITY");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.setPackage(context.getPackageName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The index is in the range 0 to MESSAGES_RES.length - 1, so one of the three messages is
        // picked at random.
        int msgIndex = new Random().nextInt(MESSAGES_RES.length);

        final String message = context.getString(MESSAGES_RES[msgIndex]);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(message);
        builder.setAutoCancel(true);
        builder.setContentIntent(resultPendingIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // The fixed id replaces any earlier reminder that is still showing, instead of stacking a
        // new one.
        notificationManager.notify(10, builder.build());

        // Stored in seconds to match the read above. Skipping this would allow a reminder on every
        // daily alarm.
        Preferences.setLongSetting(R.string.pref_key_last_long_time_no_see_notif, Utils.getCurrentTimeInSeconds());
    }
}
