package com.garlano.agcrossselling2.openudid;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

/**
 * Serves this install's OpenUDID to apps that bind to it: every transaction is answered with the
 * id as a string.
 */
public class OpenUDID_service extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
				try {
					String openUDID = new OpenUDIDFuture(OpenUDID_service.this).get();
					if (reply != null)
						reply.writeString(openUDID);
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		};
	}
}
