package com.teltarix.vkm.util;

import android.os.Build;

public class BaseTools {
	/**
	 * The platform's SDK level.
	 */
	public static int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}
}
