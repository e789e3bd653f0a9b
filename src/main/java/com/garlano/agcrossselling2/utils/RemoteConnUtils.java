package com.garlano.agcrossselling2.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteConnUtils {

	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Runs a GET request; the answer is read with JSONUtils.getStringFromHttpResponse.
	 * @throws IOException when the server cannot be reached or answers with an error status
	 */
	public static HttpURLConnection executeGetRequestAndGetResponse(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		int status = connection.getResponseCode();
		if (status < 200 || status >= 300) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " from " + url);
		}
		return connection;
	}
}
