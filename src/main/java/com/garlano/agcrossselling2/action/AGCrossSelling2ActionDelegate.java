package com.garlano.agcrossselling2.action;

/**
 * Told which button or link ended an action.
 */
public interface AGCrossSelling2ActionDelegate {
	void actionfinishedWithButtonIdentifier(AGCrossSelling2Action action, String identifier);
}
