package com.garlano.agcrossselling2.utils;

import com.google.gson.Gson;

/**
 * The SDK's one Gson. Its fromJson(String, ...) reads leniently, which the matrix file needs.
 */
public class AGCrossSelling2Gson {

	private static final Gson singleton = new Gson();

	public static Gson getSingleton() {
		return singleton;
	}
}
