package com.teltarix.vkm.base;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Base class of the app's activities: each one is kept in AppManager while it lives.
 */
public class BaseActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}
}
