package com.garlano.agcrossselling2.exception;

/**
 * Thrown by the manifest check when a required element is missing; the message names it.
 */
public class AGCrossselling2ServiceNotRegisteredException extends Exception {

	public AGCrossselling2ServiceNotRegisteredException(String name) {
		super("Service not declared in the manifest: " + name);
	}
}
