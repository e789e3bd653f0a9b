// Stand-in for the Bosch mySPIN server SDK's com.bosch.myspin.serversdk.utils.Logger: writes to the Android log.
package com.bosch.myspin.serversdk.utils;

import android.util.Log;

public final class Logger {

    private Logger() {}

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }
}
