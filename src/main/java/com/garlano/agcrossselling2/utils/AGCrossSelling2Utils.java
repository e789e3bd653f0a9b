package com.garlano.agcrossselling2.utils;

import com.garlano.agcrossselling2.R;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;

import java.util.AbstractMap;

public class AGCrossSelling2Utils {

	/**
	 * Ping endpoint: the agcs2_remote_url setting followed by "ping". Read from the context of the
	 * first start(), the first time the SDK's thread needs this class.
	 */
	public static final String AGCS2_REMOTE_URL = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext()
					.getString(R.string.agcs2_remote_url) + "ping";

	public static final String AGCS2_ORIENTATION_CHANGED_INTENT_ACTION_NAME = "com.garlano.agcrossselling2.ORIENTATION_CHANGED";

	// Private files of the SDK
	public static final String AGCS2_REMOTE_REQUESTS_FILENAME = "agcs2_remote_requests";
	public static final String AGCS2_MATRIX_FILENAME = "agcs2_matrix";
	public static final String AGCS2_STATE_FILENAME = "agcs2_state";
	public static final String AGCS2_USER_INFO_FILENAME = "agcs2_user_info";

	/**
	 * Lowest matrix id accepted; an older stored or received matrix is replaced by the default.
	 */
	public static final String AGCS2_MATRIX_CURRENT_ID = "1";

	private static final String DEVICE_ATTRIBUTES = "\"app_version_t\":1,\"app_build\":1,\"dev_model\":1,\"display\":1,"
					+ "\"os_version_t\":1,\"utc_offset\":1,\"country_code\":1,\"lang_code\":1,\"locale\":1,\"yn_opudid\":1,";

	/**
	 * Attributes sent with each ping type until the server sends its own matrix.
	 */
	public static final String AGCS2_MATRIX_DEFAULT = "{\"mx\":{\"id\":1,\"data\":[{"
					+ "\"initial\":{\"app_id\":1,\"ost\":1,\"sdk_version\":1,\"udid\":1,\"token\":1," + DEVICE_ATTRIBUTES + "\"idid\":0},"
					+ "\"update\":{\"app_id\":1,\"ost\":1,\"sdk_version\":1,\"udid\":1,\"token\":1," + DEVICE_ATTRIBUTES + "\"idid\":1},"
					+ "\"session\":{\"app_id\":1,\"ost\":1,\"sdk_version\":1,\"udid\":1,\"idid\":1,\"token\":1,\"app_version_t\":1},"
					+ "\"tracking\":{\"app_id\":1,\"udid\":1,\"idid\":1,\"button_id\":1},"
					+ "\"token\":{\"app_id\":1,\"udid\":1,\"idid\":1,\"token\":1},"
					+ "\"goal\":{\"app_id\":1,\"udid\":1,\"idid\":1,\"goal_id\":1}"
					+ "}]}}";

	/**
	 * Puts the value only when it is not null.
	 */
	public static void putObjectInMapSafely(AbstractMap<String, Object> map, String key, Object value) {
		if (value != null)
			map.put(key, value);
	}
}
