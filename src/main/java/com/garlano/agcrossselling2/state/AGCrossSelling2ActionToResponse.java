package com.garlano.agcrossselling2.state;

/**
 * What the manager should do after the state has read a server response.
 */
public enum AGCrossSelling2ActionToResponse {
	AGCrossSelling2ActionToResponseNothing,
	AGCrossSelling2ActionToResponseSendSessionPing,
	AGCrossSelling2ActionToResponseSendTokenPing
}
