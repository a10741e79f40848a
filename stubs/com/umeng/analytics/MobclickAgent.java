// Replacement of Umeng's online config, which can't be had here. updateOnlineConfig reads the
// app's online parameters, one JSON object, from the file that the system property
// umeng.onlineconfig names (with none set nothing arrives), and hands them to the listener on the
// main thread.
package com.umeng.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MobclickAgent {
    public static final String CONFIG_FILE_PROPERTY = "umeng.onlineconfig";

    private static UmengOnlineConfigureListener sListener;

    public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
        sListener = listener;
    }

    public static void updateOnlineConfig(Context context) {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return;
        }
        final JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("MobclickAgent", "online config " + path + ": " + e);
            return;
        }
        // Posted, so that a listener set right after this call still gets the data.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    sListener.onDataReceived(data);
                }
            }
        });
    }
}
