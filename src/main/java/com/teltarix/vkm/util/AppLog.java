/*
 * Writes error lines to the Android log under one fixed app tag.
 */
package com.teltarix.vkm.util;

import android.util.Log;

public class AppLog {
	private static final String TAG = "VKMusic";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
