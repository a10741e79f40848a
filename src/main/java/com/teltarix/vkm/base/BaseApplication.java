/*
 * Application subclass whose onCreate only defers to the superclass, adding no setup.
 */
package com.teltarix.vkm.base;

import android.app.Application;

public class BaseApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
