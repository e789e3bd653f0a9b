/*
 * Schedules a repeating wake-up alarm that starts UpdateRecommendationsService after the device
 * finishes booting, but only when the application reports it is running on Android TV. Other
 * broadcasts, and any device that is not a TV, are ignored.
 */
package com.garlano.ituner.tv.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.tv.services.UpdateRecommendationsService;

public class BootupReceiver extends BroadcastReceiver {
    private static final String TAG = "BootupReceiver";
    private static final long INITIAL_DELAY = 5000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, TAG + " initiated");

        if (MyApplication.getInstance().isAndroidTV()) {
            String action = intent.getAction();

            if (action.endsWith(Intent.ACTION_BOOT_COMPLETED)) {
                scheduleRecommendationUpdate(context);
            }
        }
    }

    private void scheduleRecommendationUpdate(Context context) {
        Log.d(TAG, "Scheduling recommendations update");

        final AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent recommendationIntent =
                new Intent(context, UpdateRecommendationsService.class);
        final PendingIntent alarmIntent = PendingIntent.getService(
                context, 0, recommendationIntent, 0);

        // The trigger time is on the elapsed-since-boot clock, so 5000 means five seconds after
        // boot; the service then repeats about every 30 minutes, waking the device, with timing
        // left inexact so the system can batch it.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                INITIAL_DELAY,
                AlarmManager.INTERVAL_HALF_HOUR,
                alarmIntent);
    }
}
