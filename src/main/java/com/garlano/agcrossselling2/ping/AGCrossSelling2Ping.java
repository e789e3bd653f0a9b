package com.garlano.agcrossselling2.ping;

import java.util.HashMap;

/**
 * One ping to the server: the attributes sent as its query parameters.
 */
public interface AGCrossSelling2Ping {
	HashMap<String, Object> getAttributes();
}
