/*
 * Wraps MySpinServerSDK calls behind one gate: each method acts only when AppSettingsManager
 * reports isRadioPro and MyApplication reports the device is not a tablet. Otherwise the methods
 * do nothing, or report not connected. MySpinException from the register and unregister calls is
 * printed and swallowed, so callers never see it.
 */
package com.garlano.ituner.utils;

import android.app.Application;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

/**
 * Utilities related with myspin devices.
 */
public class MySpinUtils {

    public static void registerApplication(Application application) {
        if (AppSettingsManager.getInstance().isRadioPro() && !MyApplication.getInstance().isTablet()) {
            try {
                MySpinServerSDK.sharedInstance().registerApplication(application);
            } catch (MySpinException e) {
                e.printStackTrace();
            }
        }
    }

    public static void registerConnectionStateListener(MySpinServerSDK.ConnectionStateListener connectionStateListener) {
        if (AppSettingsManager.getInstance().isRadioPro() && !MyApplication.getInstance().isTablet()) {
            try {
                MySpinServerSDK.sharedInstance().registerConnectionStateListener(connectionStateListener);
            } catch (MySpinException e) {
                e.printStackTrace();
            }
        }
    }

    public static void unregisterConnectionStateListener(MySpinServerSDK.ConnectionStateListener connectionStateListener) {
        if (AppSettingsManager.getInstance().isRadioPro() && !MyApplication.getInstance().isTablet()) {
            try {
                MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(connectionStateListener);
            } catch (MySpinException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isConnected() {
        // The && chain stops at the first false check, so sharedInstance() is never reached on
        // tablets or in non-pro apps.
        return (AppSettingsManager.getInstance().isRadioPro() && !MyApplication.getInstance().isTablet() && MySpinServerSDK.sharedInstance().isConnected());
    }
}
