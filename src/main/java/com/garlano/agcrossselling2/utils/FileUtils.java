/*
 * Saves, loads and deletes whole UTF-8 text files by name, through the context held by the context
 * manager, so that context must be set first. Errors are logged, not thrown.
 */
package com.garlano.agcrossselling2.utils;

import android.content.Context;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The SDK's files, kept in the app's private files directory.
 */
public class FileUtils {

	public static void saveStringToFileWithName(String content, String name) {
		try {
			// MODE_PRIVATE replaces any earlier content rather than appending to it.
			FileOutputStream out = getContext().openFileOutput(name, Context.MODE_PRIVATE);
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			AGCrossSelling2Logger.logException(e);
		}
	}

	/**
	 * @return the file's content, or null if there is no such file
	 */
	public static String loadStringFromFileWithName(String name) {
		try {
			FileInputStream in = getContext().openFileInput(name);
			try {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				// Reads in 4096-byte chunks until read returns -1, so a file of any length is read
				// whole.
				while ((read = in.read(buffer)) != -1)
					content.write(buffer, 0, read);
				return content.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// A missing file is an expected case and is not logged. A read error is logged, and
			// both cases return null.
			return null;
		} catch (IOException e) {
			AGCrossSelling2Logger.logException(e);
			return null;
		}
	}

	public static void deleteFileWithName(String name) {
		getContext().deleteFile(name);
	}

	private static Context getContext() {
		return AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();
	}
}
