/*
 * Application start-up installs the crash handler, initialises the VK SDK, routes custom
 * push-notification clicks to NewAppActivity, and requests online configuration. The configuration
 * callback copies ad unit ids, the VK id, the new package name and the force-update and ad-display
 * flags into the SharedPreferencesEdit store, which MainActivity later reads. The store therefore
 * reflects the last configuration received, with earlier stored values kept for any id that came
 * back empty.
 */
package com.teltarix.vkm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.teltarix.vkm.activity.NewAppActivity;
import com.teltarix.vkm.base.AppExceptionHandler;
import com.teltarix.vkm.base.BaseApplication;
import com.teltarix.vkm.util.SharedPreferencesEdit;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.vk.sdk.VKSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class VKMusciApplication extends BaseApplication {
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Installed before the SDKs start, so failures during their initialisation reach this
		// handler.
		AppExceptionHandler.getAppExceptionHandler().init(this);
		VKSdk.initialize(this);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
			
			@Override 
			public void dealWithCustomAction(Context context, UMessage msg) {
				// The click arrives outside any activity, so FLAG_ACTIVITY_NEW_TASK is required to
				// start an activity from the application context.
				Intent intent = new Intent(VKMusciApplication.this, NewAppActivity.class);
				// The message's custom payload is passed as the package name that NewAppActivity
				// opens in the store.
				intent.putExtra(NewAppActivity.NEW_PACKAGE_NAME, msg.custom);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			
		};
		
		mPushAgent.setNotificationClickHandler(notificationClickHandler);
		
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() {
			
			@Override
			public void onDataReceived(JSONObject data) {
				if (data != null) {
					final SharedPreferencesEdit sharedPreferencesEdit = SharedPreferencesEdit
							.getInstance(VKMusciApplication.this);
					String inID = "";
					String bannerID = "";
					String vkID = "";
					String forceUpdate = "";
					String newPackageName = "";
					boolean singleForceUpdate = false;
					boolean adShow = false;
					// Keys are read in order and getString throws on the first missing one, so
					// later values keep their defaults: if FORCE_UPDATE is absent, inID, bannerID
					// and vkID are read, but adShow stays false and newPackageName stays empty.
					try {
						inID = data.getString(SharedPreferencesEdit.IN_AD_ID);
						bannerID = data
								.getString(SharedPreferencesEdit.BANNER_AD_ID);
						vkID = data.getString(SharedPreferencesEdit.VK_ID);
						forceUpdate = data
								.getString(SharedPreferencesEdit.FORCE_UPDATE);
						if ("true".equals(forceUpdate)) {
							singleForceUpdate = true;
						}
						String strAdShow = data.getString(SharedPreferencesEdit.ADMOB_SHOW);
						if ("true".equals(strAdShow)) {
							adShow = true;
						}
						newPackageName = data.getString(SharedPreferencesEdit.NEW_PACKAGE_NAME);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.d("VKMusciApplication", "inID=" + inID);
					Log.d("VKMusciApplication", "bannerID=" + bannerID);
					Log.d("VKMusciApplication", "vkID=" + vkID);
					Log.d("VKMusciApplication", "forceUpdate=" + forceUpdate);
					Log.d("VKMusciApplication", "newPackageName=" + newPackageName);
					// Ids and the package name are written only when non-empty and changed, so a
					// missing key never erases a value stored earlier.
					if (!sharedPreferencesEdit.getInAdID().equals(inID)
							&& (!TextUtils.isEmpty(inID))) {
						sharedPreferencesEdit.setInAdID(inID);
					}
					if (!sharedPreferencesEdit.getBannerAdID().equals(bannerID)
							&& (!TextUtils.isEmpty(bannerID))) {
						sharedPreferencesEdit.setBannerAdID(bannerID);
					}
					if (!sharedPreferencesEdit.getVKID().equals(vkID)
							&& (!TextUtils.isEmpty(vkID))) {
						sharedPreferencesEdit.setVKID(vkID);
					}
					if (!sharedPreferencesEdit.getNewPackageName().equals(newPackageName)
							&& (!TextUtils.isEmpty(newPackageName))) {
						sharedPreferencesEdit.setNewPackageName(newPackageName);
					}
					// Both flags are always written, so a failed read above turns force update and
					// ad display off.
					sharedPreferencesEdit.setForceUpdate(singleForceUpdate);
					sharedPreferencesEdit.setAdmobshow(adShow);
				}

			}
		});
		
	}

}
