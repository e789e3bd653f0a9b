// Stand-in for Google's APK-expansion downloader library (com.google.android.vending.expansion.downloader.DownloadProgressInfo):
// how far a download has got, in bytes.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
