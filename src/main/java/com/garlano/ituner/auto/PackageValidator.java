package com.garlano.ituner.auto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which clients may browse the media tree: the app itself, the system, and the car and
 * watch hosts, when the package really belongs to the calling uid.
 */
public class PackageValidator {

    private static final String TAG = PackageValidator.class.getSimpleName();

    private static final Set<String> ALLOWED_PACKAGES = new HashSet<>(Arrays.asList(
            "com.google.android.projection.gearhead", // Android Auto
            "com.google.android.mediasimulator",      // Android Auto media simulator
            "com.google.android.wearable.app",        // Android Wear
            "com.google.android.autosimulator"));

    private final PackageManager mPackageManager;

    public PackageValidator(Context context) {
        mPackageManager = context.getPackageManager();
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        if (callingPackage == null || !ALLOWED_PACKAGES.contains(callingPackage)) {
            Log.w(TAG, "Caller not allowed: " + callingPackage);
            return false;
        }
        String[] packages = mPackageManager.getPackagesForUid(callingUid);
        if (packages != null) {
            for (String pkg : packages) {
                if (callingPackage.equals(pkg)) {
                    return true;
                }
            }
        }
        Log.w(TAG, "Package " + callingPackage + " does not belong to uid " + callingUid);
        return false;
    }
}
