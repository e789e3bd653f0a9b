/*
 * Hands each received broadcast to the expansion downloader library, which starts this package's
 * DownloaderService if a download is still needed. A NameNotFoundException is only printed.
 */
package com.garlano.ituner.data.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            com.google.android.vending.expansion.downloader.impl.DownloaderService.startDownloadServiceIfRequired(context, intent, DownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
