/*
 * Queues audio downloads through the system DownloadManager into the folder MusicStorage provides,
 * and reads that folder back as a track list. The file name carries the track's identity. download
 * writes title__artist.mp3, hasDownloaded looks for that file, and isDownloading looks for the
 * same name plus .tmp. getAudioFiles splits each name back into title and artist. Callers get an
 * instance through initTask.
 */
package com.teltarix.vkm.download;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.vk.sdk.api.model.VKApiAudio;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

public class AudioDownloadTask {
    private static final String AUDIO_TEMP = ".tmp";
    private static final String AUDIO_TYPE = ".mp3";
    private DownloadManager downloadManager;
    private MusicStorage musicStorage;

    /**
     * If external storage is not writable, MusicStorage throws, the trace is printed and
     * musicStorage stays null; getAudioFiles treats that as an empty folder.
     */
    private AudioDownloadTask(Context context) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            musicStorage = new MusicStorage();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }


    /**
     * Returns the id DownloadManager assigns to the queued request. The destination is the same
     * path hasDownloaded checks.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public long download(VKApiAudio vkAudio) {
        Uri uri = Uri.parse(vkAudio.url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        File downloadFile = new File(musicStorage.getMusicDir(), getAudioFileName(vkAudio));
        request.setDestinationUri(Uri.fromFile(downloadFile));

        // allowScanningByMediaScanner exists only from API 11, so the media scanner is asked to
        // index the file only on those releases.
        if (Build.VERSION.SDK_INT >= 11) {
            request.allowScanningByMediaScanner();
        }
        return downloadManager.enqueue(request);
    }

    public boolean hasDownloaded(VKApiAudio vkAudio) {
        File audioFile = new File(musicStorage.getMusicDir(), getAudioFileName(vkAudio));
        return audioFile.exists() && audioFile.isFile();
    }

    public boolean isDownloading(VKApiAudio vkAudio) {
        File audioFileTemp = new File(musicStorage.getMusicDir(), getAudioFileName(vkAudio) + AUDIO_TEMP);
        return audioFileTemp.exists();
    }

    /**
     * Example: title "A/B" and artist "C" give A_B__C.mp3.
     */
    private String getAudioFileName(VKApiAudio vkAudio) {
        return toFileNamePart(vkAudio.title) + "__" + toFileNamePart(vkAudio.artist) + AUDIO_TYPE;
    }

    /**
     * String.valueOf turns a null title or artist into the text "null". Slashes, backslashes and
     * NUL characters become underscores, so a part cannot add path segments.
     */
    private static String toFileNamePart(String value) {
        return String.valueOf(value).replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    private static AudioDownloadTask downloadManageTask;

    /**
     * Returns the instance held in the static field when one is set, otherwise builds a new one
     * from the given context.
     */
    public static AudioDownloadTask initTask(Context context) {
        return downloadManageTask == null ? new AudioDownloadTask(context) : downloadManageTask;
    }

    public List<VKApiAudio> getAudioFiles() {

        // No storage (not writable when this task was made) lists nothing, like a missing directory
        File[] files = musicStorage == null ? null : new File(musicStorage.getMusicDirPath()).listFiles();
        List<VKApiAudio> musics = new LinkedList<VKApiAudio>();
        // listFiles() returns null when the directory is missing or unreadable
        if (files == null) {
            return musics;
        }
        for (File file : files) {
            VKApiAudio music = new VKApiAudio();
            String fullName = file.getName();
            if (fullName.endsWith(AUDIO_TYPE)) {
                // The part before the first "__" is the title and the next part is the artist. A
                // title containing "__" shifts the fields: A__B__C.mp3 reads as title A, artist B.
                // A name without the separator gets an empty artist.
                String[] values = fullName.substring(0, fullName.length() - AUDIO_TYPE.length()).split("__");
                // url holds the local absolute path, so a player given this record reads the file
                // rather than a network address.
                music.url = file.getAbsolutePath();
                music.title = values[0];
                music.artist = values.length > 1 ? values[1] : "";
                musics.add(music);
            }
        }
        return musics;
    }
}
