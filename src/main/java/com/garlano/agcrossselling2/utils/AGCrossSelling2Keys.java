package com.garlano.agcrossselling2.utils;

/**
 * Names of the ping types, of the query parameters sent to the server, of the fields read from
 * its answers and of the fields kept in the SDK's files.
 */
public class AGCrossSelling2Keys {

	// Ping types, sent as the value of ATTR_PING_TYPE
	public static final String PING_TYPE_INITIAL = "initial";
	public static final String PING_TYPE_SESSION = "session";
	public static final String PING_TYPE_UPDATE = "update";
	public static final String PING_TYPE_TRACKING = "tracking";
	public static final String PING_TYPE_TOKEN = "token";
	public static final String PING_TYPE_GOAL = "goal";

	// Ping attributes
	public static final String ATTR_PING_TYPE = "ping_type";
	public static final String ATTR_APP_ID = "app_id";
	public static final String ATTR_OST = "ost";
	public static final String ATTR_SDK_VERSION = "sdk_version";
	public static final String ATTR_IDID = "idid";
	public static final String ATTR_TOKEN = "token";
	public static final String ATTR_UDID = "udid";
	public static final String ATTR_YN_OPUDID = "yn_opudid";
	public static final String ATTR_DEV_MODEL = "dev_model";
	public static final String ATTR_DEV_TYPE = "dev_type";
	public static final String ATTR_DISPLAY = "display";
	public static final String ATTR_APP_VERSION_T = "app_version_t";
	public static final String ATTR_APP_BUILD = "app_build";
	public static final String ATTR_OS_VERSION_T = "os_version_t";
	public static final String ATTR_UTC_OFFSET = "utc_offset";
	public static final String ATTR_COUNTRY_CODE = "country_code";
	public static final String ATTR_LANG_CODE = "lang_code";
	public static final String ATTR_LOCALE = "locale";
	public static final String ATTR_GOAL_ID = "goal_id";
	public static final String ATTR_BUTTON_ID = "button_id";

	// Attributes matrix: {mx: {id: <number>, data: [{<ping type>: {<attribute>: 1|0}}]}}
	public static final String ATTR_MATRIX = "mx";
	public static final String ATTR_MATRIX_ID = "id";
	public static final String ATTR_MATRIX_DATA = "data";
	public static final Number ATTR_MATRIX_DEFAULT_ID = 1;

	// In-app HTML message: the answer's ATTR_IAM object holds the settings below
	public static final String ATTR_IAM = "iam";
	public static final String ATTR_IAM_HTML_CONTENT = "html_content";
	public static final String ATTR_IAM_HTML_CONTENT_URL = "html_content_url";
	public static final String ATTR_IAM_HTML_DISMISS_IDENTIFIER = "html_dismiss_identifier";

	// Kept in the state file only
	public static final String AUX_ATTR_REACHED_GOALS = "reached_goals";
}
