// Stand-in for Google's APK-expansion downloader library (com.google.android.vending.expansion.downloader.impl.DownloaderService):
// the service that would download the expansion files once the Play licence server hands out their addresses. The licence
// server stand-in always refuses (not licensed), so every attempt ends in STATE_FAILED_UNLICENSED and nothing is downloaded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public abstract class DownloaderService extends Service implements IDownloaderService {

    private final IStub mServiceStub = DownloaderServiceMarshaller.CreateStub(this);
    private IDownloaderClient mClient;
    private int mState = IDownloaderClient.STATE_IDLE;

    /** The app's licensing public key (base64). */
    public abstract String getPublicKey();

    /** The salt for the stored licence answer. */
    public abstract byte[] getSALT();

    /** The receiver the download alarms go to. */
    public abstract String getAlarmReceiverClassName();

    /**
     * Starts the service unless the files are known to be downloaded. Nothing is ever recorded
     * as downloaded without a licence, so the licence check is always required.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        context.startService(new Intent(context, serviceClass));
        return DownloaderClientMarshaller.LVL_CHECK_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        return startDownloadServiceIfRequired(context, (PendingIntent) null, serviceClass);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceStub.getMessenger().getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        mClient.onDownloadStateChanged(mState);
    }

    @Override
    public void requestContinueDownload() {
        checkLicence();
    }

    @Override
    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    /**
     * Asks the licence server for the expansion files; the stand-in server refuses.
     */
    private void checkLicence() {
        setState(IDownloaderClient.STATE_CONNECTING);
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf();
    }

    private void setState(int state) {
        mState = state;
        if (mClient != null) {
            mClient.onDownloadStateChanged(state);
        }
    }
}
