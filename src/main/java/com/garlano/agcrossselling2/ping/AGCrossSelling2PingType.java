/*
 * Kinds of ping; the manager chooses which one each call sends.
 */
package com.garlano.agcrossselling2.ping;

public enum AGCrossSelling2PingType {
	AGCrossSelling2PingInitial,
	AGCrossSelling2PingSession,
	AGCrossSelling2PingUpdate,
	AGCrossSelling2PingTracking,
	AGCrossSelling2PingToken,
	AGCrossSelling2PingGoal
}
