/*
 * Shows a short toast whose text comes from a string resource id.
 */
package com.teltarix.vkm.util;

import android.content.Context;
import android.widget.Toast;

public class MessagePop {
	public static void ToastMessage(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
