package com.garlano.agcrossselling2.utils;

import java.util.HashMap;

public class GSONUtils {

	/**
	 * Gson reads every JSON number of a raw map as a Double; this gives it back as a Long.
	 * @return the value as a Long, or null if it is absent or not a number
	 */
	public static Long getLongFromMap(HashMap<String, Object> map, String key) {
		Object value = map.get(key);
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof String) {
			try {
				return Long.parseLong((String) value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
