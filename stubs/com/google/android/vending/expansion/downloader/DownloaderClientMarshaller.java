// Stand-in for Google's APK-expansion downloader library (com.google.android.vending.expansion.downloader.
// DownloaderClientMarshaller): carries the service's reports to the app as Messenger messages. CreateStub binds to the
// service and hands the reports to the app's IDownloaderClient on the main thread; CreateProxy is the service's sending end.
package com.google.android.vending.expansion.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Progress crosses as a two-long array of total and done bytes, so only those two reach the app,
 * while the library's DownloadProgressInfo also carries speed and time remaining; the stub binds
 * the given service class on connect and hands the service's Messenger to the client once bound.
 */
public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    private static final int MSG_ONDOWNLOADPROGRESS = 11;

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
                    long[] bytes = (long[]) msg.obj;
                    client.onDownloadProgress(new DownloadProgressInfo(bytes[0], bytes[1]));
                }
            }
        });
        return new IStub() {
            private boolean mBound;

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }

    public static IDownloaderClient CreateProxy(final Messenger messenger) {
        return new IDownloaderClient() {
            @Override
            public void onServiceConnected(Messenger m) {
            }

            @Override
            public void onDownloadStateChanged(int newState) {
                send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress) {
                send(Message.obtain(null, MSG_ONDOWNLOADPROGRESS, new long[]{progress.mOverallTotal, progress.mOverallProgress}));
            }

            private void send(Message message) {
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    Log.w("DownloaderClient", "the app has gone", e);
                }
            }
        };
    }
}
