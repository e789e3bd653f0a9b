/*
 * Writes messages at debug level and exceptions with their stack trace at error level, all under
 * one tag.
 */
package com.garlano.agcrossselling2.utils;

import android.util.Log;

import com.garlano.agcrossselling2.AGCrossSelling2;

/**
 * Logs only while AGCrossSelling2.AGCS2_DEBUG is set.
 */
public class AGCrossSelling2Logger {

	private static final String TAG = "AGCrossselling2";

	public static void log(String message) {
		if (AGCrossSelling2.AGCS2_DEBUG)
			Log.d(TAG, String.valueOf(message));
	}

	public static void logException(Exception e) {
		if (AGCrossSelling2.AGCS2_DEBUG)
			Log.e(TAG, "Exception", e);
	}
}
