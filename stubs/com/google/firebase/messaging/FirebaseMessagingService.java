// Stand-in for Firebase Cloud Messaging (not served): the app's push service. Whoever delivers a message starts it with the intent: a notification message (extras gcm.notification.title/body) is shown as a notification that opens the app.
package com.google.firebase.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String body = extras.getString("gcm.notification.body");
        if (body != null) {
            String title = extras.getString("gcm.notification.title", String.valueOf(getApplicationInfo().loadLabel(getPackageManager())));
            PendingIntent open = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(body.hashCode(),
                    new NotificationCompat.Builder(this).setSmallIcon(getApplicationInfo().icon).setContentTitle(title)
                            .setContentText(body).setAutoCancel(true).setContentIntent(open).build());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
