package com.garlano.agcrossselling2.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class JSONUtils {

	/**
	 * Reads the whole body of the answer as UTF-8 text and closes the connection.
	 */
	public static String getStringFromHttpResponse(HttpURLConnection response) throws IOException {
		try {
			InputStream in = response.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				body.write(buffer, 0, read);
			in.close();
			return body.toString("UTF-8");
		} finally {
			response.disconnect();
		}
	}
}
