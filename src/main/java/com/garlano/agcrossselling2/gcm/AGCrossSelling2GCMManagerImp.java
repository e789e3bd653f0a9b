package com.garlano.agcrossselling2.gcm;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers the app for push messages with GCM and hands the token back on the SDK's thread.
 */
public class AGCrossSelling2GCMManagerImp {

	public interface Delegate {
		void receivedPushToken(String token);
	}

	/**
	 * Registration blocks, so it runs on its own thread; a failure is only logged.
	 */
	public void registerForPushNotifications(final String senderId, final Delegate delegate) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String token = GoogleCloudMessaging.getInstance(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext()).register(senderId);
					AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
						@Override
						public void run() {
							delegate.receivedPushToken(token);
						}
					});
				} catch (Exception e) {
					AGCrossSelling2Logger.log("GCM registration failed: " + e.getMessage());
				}
			}
		}).start();
	}
}
