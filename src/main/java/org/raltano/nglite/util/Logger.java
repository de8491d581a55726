package org.raltano.nglite.util;

import android.util.Log;

/**
 * Writes the library's messages to the Android log.
 */
public class Logger {
	private static final String TAG = "NGLite";
	
	/**
	 * Every message goes out at warning level under the tag NGLite.
	 */
	public void w(String message) {
		Log.w(TAG, message);
	}
}
