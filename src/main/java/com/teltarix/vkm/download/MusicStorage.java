/*
 * Resolves the folder that downloads go to: a FileUtil music storage directory whose child name
 * defaults to the application id. Construction throws FileNotFoundException when external storage
 * is not writable, so an instance exists only after that check has passed.
 */
package com.teltarix.vkm.download;

import com.teltarix.vkm.common.Constants;

import java.io.File;
import java.io.FileNotFoundException;

public class MusicStorage {
    private File mMusicDir;

    public MusicStorage(String childFileName) throws FileNotFoundException {
        init(childFileName);
    }



    public  MusicStorage() throws FileNotFoundException {
        init(Constants.APPLICATION_ID);
    }
    private void init(String childFileName) throws FileNotFoundException {
        if (!FileUtil.isExternalStorageWritable()) {
            throw  new FileNotFoundException("sdcard can not access");
        }
        mMusicDir = FileUtil.getMusicStorageDir(childFileName);
    }

    public String getMusicDirPath() {
        return mMusicDir.getAbsolutePath();
    }

    public File getMusicDir(){
        return mMusicDir;
    }


}
