/*
 * Turns hardware media-button presses into actions on the running media service. Next and previous
 * open the neighbour of the current playable. When there is no neighbour, an app event is
 * broadcast instead so another component can handle the step. The play, pause, stop and
 * headset-hook keys all share one toggle between stopping and playing the current item.
 */
package com.garlano.ituner.media.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		MediaService service = MediaService.sService;

		// The service comes from its static field, so presses that arrive before it exists are
		// only logged and dropped.
		if(service == null) {
			Log.e(getClass().getName(), "MediaButtonIntentReceiver service == null");
		} else {

			String intentAction = intent.getAction();
			if(intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {

				KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

				if(event == null){
					Log.e(getClass().getName(), "MediaButtonIntentReceiver event == null");
				} else {

					final int eventKeycode = event.getKeyCode();

					// Only key-down events act and the matching key-up is ignored, so one press
					// gives one action.
					if(event.getAction() == KeyEvent.ACTION_DOWN) {

						Log.e(getClass().getName(), "MediaButtonIntentReceiver event keycode: " + eventKeycode);

						switch(eventKeycode) {
							case KeyEvent.KEYCODE_MEDIA_NEXT: {
								Playable currentPlayable = service.getCurrentPlayable();
								// A null current playable skips the lookup and falls through to
								// the event below.
								Playable nextPlayable = currentPlayable != null ? currentPlayable.getNextPlayable(MyApplication.getInstance().getDaoSession()) : null;
								if (nextPlayable != null) {
									service.open(nextPlayable, "BLUETOOTH");
								} else {
									EventsHelper.sendEvent(context, "com.garlano.mytuner.events.CAR_PLAY_NEXT");
								}
								break;
							}
							case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
								Playable currentPlayable = service.getCurrentPlayable();
								Playable prevPlayable = currentPlayable != null ? currentPlayable.getPreviousPlayable(MyApplication.getInstance().getDaoSession()) : null;
								if (prevPlayable != null) {
									service.open(prevPlayable, "BLUETOOTH");
								} else {
									EventsHelper.sendEvent(context, "com.garlano.mytuner.events.CAR_PLAY_PREV");
								}
								break;
							}
							case KeyEvent.KEYCODE_HEADSETHOOK:
							case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							case KeyEvent.KEYCODE_MEDIA_STOP:
							case KeyEvent.KEYCODE_MEDIA_PAUSE:
							// All five keys toggle, so an explicit play key stops playback if
							// something is already playing, and stop or pause starts it when idle.
							case KeyEvent.KEYCODE_MEDIA_PLAY: {

								if(service.isPlaying()) {
									service.stop(false, "BLUETOOTH");
								}
								else {
									service.playCurrentPlayable("BLUETOOTH");
								}

								break;
							}
						}

					}
				}
			}

		}
	}

}
