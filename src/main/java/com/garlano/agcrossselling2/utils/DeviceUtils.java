package com.garlano.agcrossselling2.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;

public class DeviceUtils {

	/**
	 * @return manufacturer and model, e.g. "samsung SM-G930F", or the model alone when it already
	 * starts with the manufacturer
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model == null)
			return manufacturer;
		if (manufacturer == null || model.startsWith(manufacturer))
			return model;
		return manufacturer + " " + model;
	}

	/**
	 * @return the diagonal of the display in inches
	 */
	public static double getDeviceDisplayInches(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		double width = metrics.widthPixels / (double) metrics.xdpi;
		double height = metrics.heightPixels / (double) metrics.ydpi;
		return Math.sqrt(width * width + height * height);
	}

	/**
	 * @return width and height of the display in pixels
	 */
	public static Pair<Number, Number> getDeviceDisplaySize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Pair<Number, Number>(metrics.widthPixels, metrics.heightPixels);
	}
}
