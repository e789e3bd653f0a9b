package com.garlano.agcrossselling2.action;

import java.util.AbstractMap;

/**
 * Runs the in-app message a server answer carries, and reports how it ended to its delegate.
 */
public class AGCrossSelling2ActionManagerImp {

	private AGCrossSelling2ActionDelegate delegate;

	public void setDelegate(AGCrossSelling2ActionDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Shows the HTML message described by the settings, e.g. {html_content: "<p>Hi</p>"}.
	 */
	public void executeActionWithSettings(AbstractMap<String, Object> settings) {
		AGCrossSelling2ActionWeb.actionWithSettingsAndDelegate(settings, delegate).execute();
	}
}
