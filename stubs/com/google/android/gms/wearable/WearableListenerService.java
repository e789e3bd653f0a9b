// Stand-in for Google Play services wearable (not served): a service that, while it exists, gets the messages sent over the in-process wearable link.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        WearableLink.INSTANCE.mServices.add(this);
    }

    @Override
    public void onDestroy() {
        WearableLink.INSTANCE.mServices.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
