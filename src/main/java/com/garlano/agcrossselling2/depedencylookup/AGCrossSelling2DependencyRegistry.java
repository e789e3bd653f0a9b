/*
 * Process-wide map from the key constants below to the SDK's shared objects. An object must be
 * registered before get finds it; get returns null for an unknown key. Registering again under a
 * key replaces the earlier object. Both methods synchronize on the class, so threads see one
 * another's entries.
 */
package com.garlano.agcrossselling2.depedencylookup;

import java.util.HashMap;

/**
 * Registry of the SDK's shared objects, looked up by key.
 */
public class AGCrossSelling2DependencyRegistry {

	public static final String AGCS2_DEP_REG_DIALOG_DISPLAYER = "dialog_displayer";
	public static final String AGCS2_DEP_REG_URL_PROCESSOR = "url_processor";
	public static final String AGCS2_DEP_USER_INFO = "user_info";
	public static final String AGCS2_DEP_DEVELOPER_INFO = "developer_info";
	public static final String AGCS2_ATTRIBUTES_MATRIX = "attributes_matrix";
	public static final String AGCS2_DEP_STATE = "state";
	public static final String AGCS2_DEP_REG_REMOTE_CONNECTION = "remote_connection";
	public static final String AGCS2_SERVER_BRIDGE = "server_bridge";
	public static final String AGCS2_ACTION_MANAGER = "action_manager";
	public static final String AGCS2_GCM_MANAGER = "gcm_manager";

	/**
	 * Values are stored as Object; each caller casts to the type it expects.
	 */
	private static final HashMap<String, Object> dependencies = new HashMap<String, Object>();

	public static synchronized void register(Object dependency, String key) {
		dependencies.put(key, dependency);
	}

	public static synchronized Object get(String key) {
		return dependencies.get(key);
	}
}
