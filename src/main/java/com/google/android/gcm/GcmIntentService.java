/*
 * Handles each incoming cloud-messaging intent on the IntentService worker thread. A data message
 * whose extras carry a "message" string is posted as a notification with the app's label as its
 * title and the app's icon. Tapping it opens the app's launch activity, and the notification then
 * clears itself. Send-error and deleted types are recognised but do nothing. Every intent that
 * returns normally ends with completeWakefulIntent.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging.getInstance(this);
        String messageType = GoogleCloudMessaging.getMessageType(intent);

        // A null or empty bundle skips all processing but still reaches the wakeful completion at
        // the end.
        if (extras != null && !extras.isEmpty()) {
            /* check the message categories */
    		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	        }
	    	else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	        }
	    	else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
	            /* message process and post */
	            final String msg = extras.getString("message");
	            if (msg != null){
	            	mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	            	/* get the information of application */
	            	int titleLabelId = getApplicationInfo().labelRes;
	            	String title;
	            	// A labelRes of 0 means the label was not given as a string resource, so the
	            	// PackageManager label is used instead.
	            	if (titleLabelId != 0) {
	                    title = getString(titleLabelId);
	                } else {
	                    title = (String)getPackageManager().getApplicationLabel(getApplicationInfo());
	                }
	            	int iconRid = getApplicationInfo().icon;
	            	// With request code 0 and flags 0, every notification shares one PendingIntent
	            	// for the same launch intent.
	            	PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	            	        getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);
	                NotificationCompat.Builder builder =
	                        new NotificationCompat.Builder(this)
	                .setSmallIcon(iconRid)
	                .setContentTitle(title)
	                .setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(msg))
	                .setContentText(msg)
	                .setAutoCancel(true);
	                builder.setContentIntent(contentIntent);
	                // The id comes from the text's hash, so two pushes with the same text replace
	                // each other instead of stacking, while different texts usually get separate
	                // notifications.
	                mNotificationManager.notify(msg.hashCode(), builder.build());
	            }
	            Log.i("GCM Demo", "Received: " + extras.toString());
	        }
        }

        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
