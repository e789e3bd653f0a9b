package com.garlano.agcrossselling2.server;

import java.util.HashMap;

/**
 * Receives each server answer, as a map, from the server bridge.
 */
public interface AGCrossSelling2ServerBridgeDelegate {
	void receivedResponseFromServer(HashMap<String, Object> serverResponse);
}
