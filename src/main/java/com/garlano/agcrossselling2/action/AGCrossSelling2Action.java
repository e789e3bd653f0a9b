package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;

import java.util.AbstractMap;

/**
 * Something the server asks the SDK to do, built from the settings it sent.
 */
public class AGCrossSelling2Action {

	protected AGCrossSelling2ActionType type;
	protected AGCrossSelling2ActionDelegate delegate;
	protected AbstractMap<String, Object> settings;

	public AGCrossSelling2Action(AbstractMap<String, Object> settings) {
		this.settings = settings;
	}

	public void execute() {
		AGCrossSelling2Logger.log("Executing action " + type);
	}
}
