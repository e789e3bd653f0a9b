// Stand-in for Google's APK-expansion downloader library (com.google.android.vending.expansion.downloader.IDownloaderService):
// what the app asks of the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);

    void requestContinueDownload();

    void requestPauseDownload();
}
