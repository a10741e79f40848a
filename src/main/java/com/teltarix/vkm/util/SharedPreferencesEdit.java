/*
 * Reads and writes the app's settings in one private preferences file named vkm, opened through
 * the application context. String getters return the empty string for a key never written, and
 * boolean getters return false. Every write goes through apply. Each getInstance call builds a new
 * wrapper, but all of them read and write the same file.
 */
package com.teltarix.vkm.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. The key constants are also the keys of the online config's JSON.
 */
public class SharedPreferencesEdit {
	public static final String IN_AD_ID = "in_ad_id";
	public static final String BANNER_AD_ID = "banner_ad_id";
	public static final String VK_ID = "vk_id";
	public static final String FORCE_UPDATE = "force_update";
	public static final String ADMOB_SHOW = "admob_show";
	public static final String NEW_PACKAGE_NAME = "new_package_name";

	/**
	 * The user name and image address keys below are used only through this class's getters and
	 * setters.
	 */
	private static final String PREFERENCES_NAME = "vkm";
	private static final String USER_NAME = "user_name";
	private static final String IMAGE_URL = "image_url";

	private final SharedPreferences mPreferences;

	private SharedPreferencesEdit(Context context) {
		mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
	}

	public static SharedPreferencesEdit getInstance(Context context) {
		return new SharedPreferencesEdit(context);
	}

	private String getString(String key) {
		// An absent key reads as the empty string.
		return mPreferences.getString(key, "");
	}

	private void putString(String key, String value) {
		// apply writes to disk in the background, but a later read through any wrapper already
		// sees the new value.
		mPreferences.edit().putString(key, value).apply();
	}

	public String getInAdID() {
		return getString(IN_AD_ID);
	}

	public void setInAdID(String id) {
		putString(IN_AD_ID, id);
	}

	public String getBannerAdID() {
		return getString(BANNER_AD_ID);
	}

	public void setBannerAdID(String id) {
		putString(BANNER_AD_ID, id);
	}

	public String getVKID() {
		return getString(VK_ID);
	}

	public void setVKID(String id) {
		putString(VK_ID, id);
	}

	public String getNewPackageName() {
		return getString(NEW_PACKAGE_NAME);
	}

	public void setNewPackageName(String packageName) {
		putString(NEW_PACKAGE_NAME, packageName);
	}

	public void setForceUpdate(boolean forceUpdate) {
		mPreferences.edit().putBoolean(FORCE_UPDATE, forceUpdate).apply();
	}

	public boolean getAdmobShow() {
		return mPreferences.getBoolean(ADMOB_SHOW, false);
	}

	public void setAdmobshow(boolean show) {
		mPreferences.edit().putBoolean(ADMOB_SHOW, show).apply();
	}

	public String getUserName() {
		return getString(USER_NAME);
	}

	public void setUserName(String name) {
		putString(USER_NAME, name);
	}

	public String getImageUrl() {
		return getString(IMAGE_URL);
	}

	public void setImageURL(String url) {
		putString(IMAGE_URL, url);
	}
}
