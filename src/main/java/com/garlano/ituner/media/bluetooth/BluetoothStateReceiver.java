/*
 * Reacts to headset connection-state broadcasts: it stops playback when the link drops and reopens
 * the last radio when it connects again, acting only while the media service instance exists.
 */
package com.garlano.ituner.media.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garlano.ituner.media.service.MediaService;

public class BluetoothStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Bundle bundle = intent.getExtras();

		MediaService service = MediaService.sService;

		// With no extras there is no state to read, and with no service there is nothing to
		// control.
		if(action != null && bundle != null && service != null) {

			if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action)) {

				int mState = bundle.getInt(android.bluetooth.BluetoothProfile.EXTRA_STATE);

				if ((mState == android.bluetooth.BluetoothA2dp.STATE_DISCONNECTING)
						|| (mState == android.bluetooth.BluetoothA2dp.STATE_DISCONNECTED)) {
					service.stop("BLUETOOTH");
				}

				// A reopen needs both a connected state and stopped playback.
				if ((service.isStoped()) && (mState == android.bluetooth.BluetoothA2dp.STATE_CONNECTED))
					service.openLastRadio();

			}
		}
	}

}
