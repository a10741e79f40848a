/*
 * Plays audio tracks from a shared static list on the music stream, keeping a playback state, a
 * custom status-bar notification and the main screen in step. Playback starts in playCurrentMusic
 * with an asynchronous prepare; onPrepared then starts the player and a one-second progress loop
 * on mHandler. Taps in the notification come back as ACTION_BUTTON broadcasts to the inner
 * receiver, which moves position, pauses, resumes or stops. Each change is reported to
 * MainActivity as a RECEIVER_REFRESH broadcast whose ID_TAG extra names the event. Callers must
 * fill list and position before asking for playback.
 */
package com.teltarix.vkm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.teltarix.vkm.R;
import com.teltarix.vkm.activity.MainActivity;
import com.teltarix.vkm.util.AppLog;
import com.teltarix.vkm.util.BaseTools;
import com.vk.sdk.api.model.VKApiAudio;

import java.util.List;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	/**
	 * START means prepareAsync has been issued but the track has not begun; PLAYING follows
	 * onPrepared or restart; STOP follows completion, error or stopPlayer.
	 */
	public enum MediaState {
		START, PLAYING, STOP, PAUSE
	}

	
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Static, so other classes can read the state without binding; onBind returns null.
	 */
	public static MediaState mMediaState = MediaState.STOP;
	public static final String ACTION_NEXT = "com.teltarix.vkm.ACTION_NEXT";
	public static final String ACTION_PRE = "com.teltarix.vkm.ACTION_PRE";
	public static final String ACTION_PLAY = "com.teltarix.vkm.ACTION_PLAY";
	public static final String ACTION_PAUSE = "com.teltarix.vkm.ACTION_PAUSE";
	public static final String ACTION_STOP = "com.teltarix.vkm.ACTION_STOP";

	/**
	 * Button ids travel in the INTENT_BUTTONID_TAG extra of an ACTION_BUTTON broadcast.
	 */
	public static final int BUTTON_PREV_ID = 1;
	public static final int BUTTON_PLAY_ID = 2;
	public static final int BUTTON_NEXT_ID = 3;
	public static final int BUTTON_STOP_ID = 4;
	public static final int BUTTON_SET_PROGRESS = 5;
	public static final int BUTTON_PAUSE_ID = 6;
	public static final int BUTTON_RESTART_ID = 7;
	
	/**
	 * The id that showButtonNotify attaches to the notification's play button; its meaning depends
	 * on mMediaState.
	 */
	public static final int BUTTON_NOTIFICATION_ID = 8;

	public static MainActivity.NavigationSection mNavigationSection;	
	/**
	 * Index into list used by playCurrentMusic and showButtonNotify; it must be a valid index
	 * before either runs.
	 */
	public static int position;
	public static List<VKApiAudio> list;

	public class ButtonBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_BUTTON)) {
				int buttonId = intent.getIntExtra(INTENT_BUTTONID_TAG, 0);
				switch (buttonId) {
				case BUTTON_PREV_ID:
					Log.d("ButtonBroadcastReceiver", "BUTTON_PREV_ID");
					if (position == 0) {
						Toast.makeText(getApplicationContext(), R.string.already_first, Toast.LENGTH_SHORT).show();
					} else {
						position--;
						playMusic();
						Intent preIntent = new Intent();
						preIntent.setAction(MainActivity.RECEIVER_REFRESH);
						preIntent.putExtra(MainActivity.ID_TAG, MainActivity.ACTION_PRE);
						sendBroadcast(preIntent);						
					}
					break;
				case BUTTON_PLAY_ID:
					Log.d("ButtonBroadcastReceiver", "BUTTON_PLAY_ID");
					playMusic();
					break;
				case BUTTON_NEXT_ID:
					Log.d("ButtonBroadcastReceiver", "BUTTON_NEXT_ID");
					// For a list of 5 tracks the last index is 4, so "next" at position 4 only
					// shows a toast.
					if (position == list.size() - 1) {
						Toast.makeText(getApplicationContext(), R.string.already_last, Toast.LENGTH_SHORT).show();
					} else {
						position++;
						playMusic();						
						Intent nextIntent = new Intent();
						nextIntent.setAction(MainActivity.RECEIVER_REFRESH);
						nextIntent.putExtra(MainActivity.ID_TAG, MainActivity.ACTION_NEXT);
						sendBroadcast(nextIntent);
					}
					break;
				case BUTTON_STOP_ID:
					Log.d("ButtonBroadcastReceiver", "BUTTON_STOP_ID");
					stopPlayer();
					showButtonNotify();
					break;
				case BUTTON_SET_PROGRESS:
					int proc = intent.getIntExtra("proc", 0);
					// proc is a percentage of the duration: with a 200000 ms track and proc 25 the
					// player seeks to 200000*25/100 = 50000 ms.
					mMediaPlayer.seekTo(mMediaPlayer.getDuration() * proc / 100);
					break;

				case BUTTON_PAUSE_ID:
					Log.d("ButtonBroadcastReceiver", "BUTTON_PAUSE_ID");
					mMediaPlayer.pause();
					mMediaState = MediaState.PAUSE;
					showButtonNotify();
					break;
				case BUTTON_RESTART_ID:
					Log.d("ButtonBroadcastReceiver", "BUTTON_RESTART_ID");
					restart();
					break;
				case BUTTON_NOTIFICATION_ID:
					// One notification button acts as a toggle. PAUSE resumes, STOP replays the
					// current track, START cancels a track still buffering and PLAYING pauses.
					// Each branch tells MainActivity what happened.
					if (mMediaState == MediaState.PAUSE) {
						restart();
						Intent restart = new Intent();
						restart.setAction(MainActivity.RECEIVER_REFRESH);
						restart.putExtra(MainActivity.ID_TAG, MainActivity.ACTION_RESTART);
						sendBroadcast(restart);
					} else if (mMediaState == MediaState.STOP){
						Intent stop = new Intent();
						stop.setAction(MainActivity.RECEIVER_REFRESH);
						stop.putExtra(MainActivity.ID_TAG, MainActivity.ACTION_STOP);
						sendBroadcast(stop);
						playMusic();
					}else if (mMediaState == MediaState.START) {
						Intent startIntent = new Intent();
						startIntent.setAction(MainActivity.RECEIVER_REFRESH);
						startIntent.putExtra(MainActivity.ID_TAG, MainActivity.ACTION_STOP);
						sendBroadcast(startIntent);
						// stopPlayer sets STOP and resets the player, so a later onPrepared for
						// this load does not start playback.
						stopPlayer();
						showButtonNotify();
					} else if (mMediaState == MediaState.PLAYING) {
						mMediaPlayer.pause();
						mMediaState = MediaState.PAUSE;
						Intent pause = new Intent();
						pause.setAction(MainActivity.RECEIVER_REFRESH);
						pause.putExtra(MainActivity.ID_TAG, MainActivity.ACTION_PAUSE);
						sendBroadcast(pause);
						showButtonNotify();
					}
					break;
				}
			}
		}
	}

	/**
	 * Used only as a started service; no client binds to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// 后台播放根本不需要交互，此处返回null即可。
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//判断是否正在播放，如果播放，则停止播放
		if (mMediaPlayer != null) { 
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		//重新建立播放器
		mMediaPlayer = new MediaPlayer();
		// The service itself handles prepared, completion and error callbacks, so all three state
		// changes go through the methods below.
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Registered here and unregistered in onDestroy, so notification taps work only while the
		// service exists.
		initButtonReceiver();
	}

	public void initButtonReceiver() {
		bReceiver = new ButtonBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_BUTTON);
		registerReceiver(bReceiver, intentFilter);
	}

	
	@Override
	public void onDestroy() {
		// Pending progress ticks are removed before the player is released, so none runs against
		// it afterwards.
		mHandler.removeCallbacks(mProgressRun);
		if (bReceiver != null) {
			unregisterReceiver(bReceiver);
			bReceiver = null;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action, so nothing is played or paused.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		} else {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				playMusic();
			}
			if (ACTION_PAUSE.equals(action)) {
				// Any state other than PLAYING is treated as paused and calls start.
				if (mMediaState == MediaState.PLAYING) {
					mMediaPlayer.pause();
					mMediaState = MediaState.PAUSE;
				} else {
					mMediaPlayer.start();
					mMediaState = MediaState.PLAYING;
				}
			}
			return super.onStartCommand(intent, flags, startId);
		}
	}

	/**
	 * The handler is created with the service, so mProgressRun runs on the thread that created it.
	 */
	Handler mHandler = new Handler();
	Runnable mProgressRun = new Runnable() {

		@Override
		public void run() {
			// Defaults of total 100 and position 0 make the progress 0 when there is no player.
			int total = 100;
			int currentPosition = 0;
			if (mMediaPlayer != null) {
				total = mMediaPlayer.getDuration();
				currentPosition = mMediaPlayer.getCurrentPosition();
			}
			// Progress is a whole percentage: 60000 ms into a 240000 ms track gives
			// 60000*100/240000 = 25.
			int progress = currentPosition * 100 / total;		
			Intent intent = new Intent();
			intent.setAction(MainActivity.RECEIVER_REFRESH);
			intent.putExtra(MainActivity.ID_TAG, MainActivity.ACTION_REFRESH);
			intent.putExtra("progress", progress);
			sendBroadcast(intent);
			// The loop reschedules itself every second until it reaches 100 percent.
			if (currentPosition * 100 / total < 100) {
				mHandler.postDelayed(mProgressRun, 1000);
			}
		}

	};

	/**
	 * Loading happens first, so the notification is built in the START state and shows the pause
	 * icon.
	 */
	public void playMusic() {
		playCurrentMusic();
		showButtonNotify();
	}

	private void playCurrentMusic() {
		// START must be set before prepareAsync, because onPrepared starts playback only in that
		// state.
		mMediaState = MediaState.START;
		try {
			// Old ticks are removed so only one progress loop runs per track.
			mHandler.removeCallbacks(mProgressRun);
		} catch (Exception e) {	}
		try {
			// reset returns the player to idle from any state, which setDataSource requires.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(list.get(position).url);
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setLooping(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// ACTION_START is sent even when setting the data source throws.
		Intent intent = new Intent();
		intent.setAction(MainActivity.RECEIVER_REFRESH);
		intent.putExtra(MainActivity.ID_TAG, MainActivity.ACTION_START);
		sendBroadcast(intent);
	}



	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("onCompletion", mMediaState.toString());
		// Playback does not move to the next track; the notification is removed and MainActivity
		// is told ACTION_STOP.
		mMediaState = MediaState.STOP;
		mHandler.removeCallbacks(mProgressRun);
		
		mNotificationManager.cancel(200);
		Intent intent = new Intent();
		intent.setAction(MainActivity.RECEIVER_REFRESH);
		intent.putExtra(MainActivity.ID_TAG, MainActivity.ACTION_STOP);
		sendBroadcast(intent);
	}
	
	private void stopPlayer() {
		mHandler.removeCallbacks(mProgressRun);
		mMediaState = MediaState.STOP;
		// stop is called only while playing; reset then returns the player to idle whatever its
		// state.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.reset();
		mNotificationManager.cancel(200);
	}

	public static final String INTENT_BUTTONID_TAG = "ButtonId";

	/**
	 * The receiver's filter and the notification's button intent both use this action, which links
	 * them.
	 */
	public static final String ACTION_BUTTON = "com.notifications.intent.action.ButtonClick";

	private NotificationManager mNotificationManager;
	public ButtonBroadcastReceiver bReceiver;

	/**
	 * Rebuilds the whole notification from list[position] and mMediaState. Posting it again under
	 * id 200 replaces the earlier one, and onCompletion and stopPlayer cancel that same id.
	 */
	public void showButtonNotify() {
		// 创建通知
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				PlayerService.this);
		RemoteViews mRemoteViews = new RemoteViews(getPackageName(),
				R.layout.notification);
		mRemoteViews.setTextViewText(R.id.tv_custom_song_singer, list.get(position).artist);
		mRemoteViews.setTextViewText(R.id.tv_custom_song_name, list.get(position).title);
		// On system version 9 or lower the button row is hidden, leaving only the title and
		// artist.
		if (BaseTools.getSystemVersion() <= 9) {
			mRemoteViews.setViewVisibility(R.id.ll_custom_button,
					View.GONE);
		} else {
			mRemoteViews.setViewVisibility(R.id.ll_custom_button,
					View.VISIBLE);
			// The button shows "play" when paused or stopped and "pause" while starting or
			// playing.
			if (mMediaState == MediaState.PAUSE
					|| mMediaState == MediaState.STOP) {
				mRemoteViews.setImageViewResource(R.id.btn_custom_play,
						R.drawable.lockscreen_play);
			} else {
				mRemoteViews.setImageViewResource(R.id.btn_custom_play,
						R.drawable.lockscreen_pause);
			}
		}

		// 为Button注册事件
		Intent buttonIntent = new Intent(ACTION_BUTTON);

		buttonIntent.putExtra(INTENT_BUTTONID_TAG, BUTTON_NOTIFICATION_ID);
		// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras.
		PendingIntent intent_play = PendingIntent.getBroadcast(this,
				BUTTON_NOTIFICATION_ID, buttonIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.btn_custom_play, intent_play);

		PendingIntent pendingIntent =PendingIntent.getActivity(
				this,
				1,
					new Intent()
				, 2);

		// 设置通知主要内容
		mBuilder.setContent(mRemoteViews)
				.setContentIntent(pendingIntent)
				// 设置提示什么时间提示
				.setWhen(System.currentTimeMillis())
				// 设置顶部提示
				.setTicker(getResources().getString(R.string.is_playing))
				.setPriority(Notification.PRIORITY_DEFAULT)
				// 始终显示在状态栏
				.setOngoing(true)
				// 设置下拉小图标
				.setSmallIcon(R.drawable.ic_launcher);


		Notification notify = mBuilder.build();

		// This assignment replaces every flag the builder set with FLAG_ONGOING_EVENT alone.
		notify.flags = Notification.FLAG_ONGOING_EVENT;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class), 0
        );
		// Replaces the builder's content intent, so tapping the notification body opens
		// MainActivity.
		notify.contentIntent = contentIntent;
		mNotificationManager.notify(200, notify);

	}

	/*
	 * 重新播放
	 */
	private void restart() {
		// Resumes from the paused position without reloading the track.
		mMediaState = MediaState.PLAYING;
		mMediaPlayer.start();
		showButtonNotify();
	}

	/*
	 * 完成缓冲
	 * 
	 * @see
	 * android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.
	 * MediaPlayer)
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("MediaPlayer", "onPrepared");
		// If the state left START while buffering, for example through stopPlayer, the prepared
		// track is not started.
		if (mMediaState == MediaState.START) {
			mMediaState = MediaState.PLAYING;
			mMediaPlayer.start();
			// The first progress tick comes 200 ms after playback starts.
			mHandler.postDelayed(mProgressRun, 200);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AppLog.e("what:" + what + " extra:" + extra);
		mMediaState = MediaState.STOP;
		// Returning false makes MediaPlayer call onCompletion next, which cancels the notification
		// and broadcasts ACTION_STOP.
		return false;
	}
}
