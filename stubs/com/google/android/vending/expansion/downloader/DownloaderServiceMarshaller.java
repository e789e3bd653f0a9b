// Stand-in for Google's APK-expansion downloader library (com.google.android.vending.expansion.downloader.
// DownloaderServiceMarshaller): carries the app's requests to the downloader service as Messenger messages. CreateProxy is the
// app's sending end; CreateStub hands the requests to the service on the main thread.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Only client-update, continue and pause requests cross here; the library's IDownloaderService
 * also has abort, status and download-flag requests, which this stub has no message for.
 */
public class DownloaderServiceMarshaller {

    private static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 3;

    public static IDownloaderService CreateProxy(final Messenger messenger) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message message = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                message.replyTo = clientMessenger;
                send(message);
            }

            @Override
            public void requestContinueDownload() {
                send(Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
            }

            @Override
            public void requestPauseDownload() {
                send(Message.obtain(null, MSG_REQUEST_PAUSE_DOWNLOAD));
            }

            private void send(Message message) {
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    Log.w("DownloaderService", "the service has gone", e);
                }
            }
        };
    }

    public static IStub CreateStub(final IDownloaderService service) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_REQUEST_CLIENT_UPDATE) {
                    service.onClientUpdated(msg.replyTo);
                } else if (msg.what == MSG_REQUEST_CONTINUE_DOWNLOAD) {
                    service.requestContinueDownload();
                } else if (msg.what == MSG_REQUEST_PAUSE_DOWNLOAD) {
                    service.requestPauseDownload();
                }
            }
        });
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
            }

            @Override
            public void disconnect(Context c) {
            }
        };
    }
}
