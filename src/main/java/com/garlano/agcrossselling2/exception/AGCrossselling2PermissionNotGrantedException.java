package com.garlano.agcrossselling2.exception;

/**
 * Thrown by the manifest check when a required element is missing; the message names it.
 */
public class AGCrossselling2PermissionNotGrantedException extends Exception {

	public AGCrossselling2PermissionNotGrantedException(String name) {
		super("Permission not requested in the manifest: " + name);
	}
}
