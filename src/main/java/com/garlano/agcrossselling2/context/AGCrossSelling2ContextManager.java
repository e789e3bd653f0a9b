package com.garlano.agcrossselling2.context;

import android.content.Context;

/**
 * Holds the context given to the latest AGCrossSelling2.start(); the SDK uses it for files,
 * resources and its dialogs.
 */
public class AGCrossSelling2ContextManager {

	private static final AGCrossSelling2ContextManager singleton = new AGCrossSelling2ContextManager();

	private volatile Context currentContext;

	public static AGCrossSelling2ContextManager getSingletonObject() {
		return singleton;
	}

	public void setContext(Context context) {
		this.currentContext = context;
	}

	public Context getCurrentContext() {
		return currentContext;
	}
}
