package com.garlano.agcrossselling2.openudid;

import android.content.Context;

/**
 * The SDK's view of the device's OpenUDID: the data provider's lookup of the same id, which hands
 * it over from its own thread, so get() never waits on the caller's looper.
 */
public class OpenUDIDFuture extends com.garlano.mytuner.dataprovider.helpers.openudid.OpenUDIDFuture {

	public OpenUDIDFuture(Context context) {
		super(context);
	}
}
