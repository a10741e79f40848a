package com.teltarix.vkm.download;

import android.os.Environment;

import java.io.File;

public class FileUtil {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The named folder in the public Music directory, made when it is missing.
     */
    public static File getMusicStorageDir(String name) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
