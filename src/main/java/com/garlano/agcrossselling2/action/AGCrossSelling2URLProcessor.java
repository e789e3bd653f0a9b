package com.garlano.agcrossselling2.action;

/**
 * Opens a URL a message's link leads to.
 */
public interface AGCrossSelling2URLProcessor {
	void openURL(String url);
}
