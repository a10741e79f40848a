/*
 * Plays a list of VK audio items through one MediaPlayer held by a service that clients bind to
 * through MusicBinder or start with ACTION_PLAY. setAudioList and setCurrentAudio must be called
 * before play(), next(), prev() or getCurrentAudio(), since each indexes into that list. play()
 * resets the player, sets the item's URL and prepares it asynchronously; onPrepared then starts
 * playback and sets the state to PLAY. When an item completes, the service moves to the next one
 * unless the item was the last. A progress runnable polls every 500 ms while the state is PLAY and
 * reports a percentage to the listener.
 */
package com.teltarix.vkm.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.vk.sdk.api.model.VKApiAudio;

import java.io.IOException;
import java.util.List;

public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Intent action that makes onStartCommand call play() with the list and index already set.
     */
    public static final String ACTION_PLAY = "com.teltarix.vkm.ACTION_PLAY";
    private static final int PROGRESS_UPDATE_TIME_INTERVAL = 500;

    private final IBinder mBinder = new MusicBinder();
    private MediaPlayer mMediaPlayer;
    private MusicServiceListener mServiceListener;
    private List<VKApiAudio> mApiAudios;
    private int mCurrentAudioIndex;
    private MediaState mMediaState = MediaState.STOP;

    /**
     * Created with the service, so the progress runnable runs on the main thread, the same one
     * that drives the player callbacks.
     */
    private Handler mDurationHandler = new Handler();

    public enum MediaState {
        STOP ,
        PLAY ,
        PAUSE
    }

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Set this before playback reaches PLAY, because the progress runnable calls the listener
     * while playing.
     */
    public void setOnMusicServiceListener(MusicServiceListener serviceListener) {
        mServiceListener = serviceListener;
    }

    public MediaState getMediaState(){
        return mMediaState;
    }

    /**
     * The list is kept as given and is not copied, so changes the caller makes to it later show up
     * here.
     */
    public void setAudioList(List<VKApiAudio> apiAudios) {
        mApiAudios = apiAudios;
    }

    public void setCurrentAudio(int audioIndex) {
        mCurrentAudioIndex = audioIndex;
    }

    public VKApiAudio getCurrentAudio() {
        return mApiAudios.get(mCurrentAudioIndex);
    }

    public interface MusicServiceListener {
        void onProgress(int percent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initMediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent ,int flags , int startId){
        // A null intent is passed straight to the superclass and starts no playback.
        if(intent == null)
            return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        if(ACTION_PLAY.equals(action)){
            play();
        }


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Progress polling is removed first so it cannot query a player after it is released.
        mDurationHandler.removeCallbacks(updateProgressRunnable);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback with the screen off, which
        // needs the WAKE_LOCK permission.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts only here, once asynchronous preparation finishes, and the state becomes
        // PLAY at the same moment.
        mediaPlayer.start();
        mMediaState = MediaState.PLAY;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances only when a next item exists; after the last item nothing more is played.
        if (mCurrentAudioIndex < mApiAudios.size() - 1) {
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion,
        // which moves on to the next item if there is one.
        return false;
    }

    public void play() {
        try {
            // reset() returns the player to the idle state, where setDataSource is allowed,
            // whatever state the previous item left it in.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mApiAudios.get(mCurrentAudioIndex).url);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setLooping(false);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Starts progress polling half a second later; polling continues only while the state is
        // PLAY.
        mDurationHandler.postDelayed(updateProgressRunnable, PROGRESS_UPDATE_TIME_INTERVAL);
    }

    public void pause() {
        // PAUSE stops the progress polling at its next run. A later play() resets the player and
        // starts the current item from its beginning.
        mMediaPlayer.pause();
        mMediaState = MediaState.PAUSE;
    }

    public void prev() {
        // The first item has no previous one; it stays as it is.
        if (mCurrentAudioIndex == 0) return;
        mCurrentAudioIndex--;
        play();
    }

    public void next() {
        // The caller keeps the index within the list; onCompletion checks this before calling.
        mCurrentAudioIndex++;
        play();
    }

    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            // STOP also ends progress polling, and the next play() resets the player before
            // loading an item.
            mMediaState = MediaState.STOP;
        }
    }

    // Reports playback progress in percent while playing
    private Runnable updateProgressRunnable = new Runnable() {

        // Last duration read; each run overwrites it before using it.
        private int total = 100;

        @Override
        public void run() {
            if(mMediaState == MediaState.PLAY){
                total = mMediaPlayer.getDuration();
                int progress = mMediaPlayer.getCurrentPosition();
                // Integer percentage of the duration. For example, a position of 50000 ms in a
                // 200000 ms track gives 50000 * 100 / 200000 = 25.
                progress = progress * 100 / total;
                mServiceListener.onProgress(progress);
                mDurationHandler.postDelayed(this, PROGRESS_UPDATE_TIME_INTERVAL);
            }

        }
    };



    public class MusicControllerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
