package com.teltarix.vkm.base;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Keeps the live activities, newest last, so that the app can be quit as a whole.
 */
public class AppManager {

	private static final AppManager INSTANCE = new AppManager();

	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getAppManager() {
		return INSTANCE;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * The newest live activity, or null when none is open.
	 */
	public Activity currentActivity() {
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	/**
	 * Finishes every activity, then ends the process.
	 */
	public void quitApp(Context context) {
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			activity.finish();
		}
		activityStack.clear();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
