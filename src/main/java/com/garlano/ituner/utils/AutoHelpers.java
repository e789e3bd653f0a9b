/*
 * Two static helpers for car use. One asks UiModeManager whether the device is in car UI mode. The
 * other writes three booleans into a Bundle of extras under fixed keys that a car media host reads
 * by name.
 */
package com.garlano.ituner.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Helpers for Android Auto and car mode.
 */
public class AutoHelpers {

    /**
     * These keys are plain strings, so any change in spelling means the host never finds the flag.
     */
    private static final String SLOT_RESERVATION_QUEUE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not being in car mode.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Keeps the car's queue, next and previous slots free for those actions even when they are
     * not available.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reserveQueueSlot,
                                               boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
        // All three flags are always written, so false explicitly turns a reservation off instead
        // of leaving an earlier value in the bundle.
        extras.putBoolean(SLOT_RESERVATION_QUEUE, reserveQueueSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
    }
}
