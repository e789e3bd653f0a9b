package com.garlano.agcrossselling2.server;

import com.google.gson.JsonElement;

/**
 * Sends one GET request and reports the parsed JSON answer, or the failure, to its delegate.
 */
public interface AGCrossSelling2RemoteConnection {

	void sendGetRequestToUrlWithDelegate(String url, AGCrossSelling2RemoteConnectionDelegate delegate);

	interface AGCrossSelling2RemoteConnectionDelegate {
		void receivedResponseFromTheServer(JsonElement serverResponse);

		void unableToReachToServer();
	}
}
