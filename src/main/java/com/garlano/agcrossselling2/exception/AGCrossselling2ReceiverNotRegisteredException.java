package com.garlano.agcrossselling2.exception;

/**
 * Thrown by the manifest check when a required element is missing; the message names it.
 */
public class AGCrossselling2ReceiverNotRegisteredException extends Exception {

	public AGCrossselling2ReceiverNotRegisteredException(String name) {
		super("No receiver declared in the manifest for: " + name);
	}
}
