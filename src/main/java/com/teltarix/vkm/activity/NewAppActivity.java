/*
 * Invisible hop from a push notification to the store: it opens the market details page for the
 * package name in the intent extra, falling back to a market search when that intent cannot be
 * started, and always finishes. An empty or missing name finishes at once.
 */
package com.teltarix.vkm.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

public class NewAppActivity extends Activity {
	public static final String NEW_PACKAGE_NAME = "NEW_PACKAGE_NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String packageName = getIntent().getStringExtra(NEW_PACKAGE_NAME);
		if (!TextUtils.isEmpty(packageName)) {
			download(packageName);
		} else {
			finish();
		}
	}

	private void download(final String packageName) {
		String url = "market://details?id=".concat(packageName);
		boolean error = false;
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			error = true;
		}
		if (error) {
			List<PackageInfo> packages = getPackageManager()
					.getInstalledPackages(PackageManager.GET_ACTIVITIES);
			for (int i = 0; i < packages.size(); i++) {
				PackageInfo packageInfo = packages.get(i);
				if (packageInfo.packageName.equals("com.android.vending")) {
					// Takes everything after the last "id=", recovering the package name for the
					// search query.
					url = url.substring(url.lastIndexOf("id=") + 3);
					Uri uri = Uri.parse("market://search?q=" + url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			}
		}
		finish();
	}

}
