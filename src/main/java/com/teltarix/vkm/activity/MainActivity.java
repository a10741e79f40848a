/*
 * Main screen: a navigation drawer swaps content fragments, and a drop-down popup drives playback
 * in PlayerService. Commands travel out as ACTION_BUTTON broadcasts; state comes back as
 * RECEIVER_REFRESH broadcasts read by ProgressBroadcastReceiver, which updates the popup and the
 * options menu. PlayerService's static state, list and position are read directly to choose icons,
 * the menu and the now-playing text. Drawer selections also count toward reloading and showing an
 * interstitial ad, gated by the stored ad-display flag.
 */
package com.teltarix.vkm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltarix.vkm.R;
import com.teltarix.vkm.base.BaseActivity;
import com.teltarix.vkm.fragment.AudioListFragment;
import com.teltarix.vkm.fragment.DownloadFragment;
import com.teltarix.vkm.fragment.NavigationDrawerFragment;
import com.teltarix.vkm.fragment.PopularFragment;
import com.teltarix.vkm.fragment.PreferenceSettingFragment;
import com.teltarix.vkm.fragment.SearchFragment;
import com.teltarix.vkm.service.PlayerService;
import com.teltarix.vkm.util.ImageLoader;
import com.teltarix.vkm.util.SharedPreferencesEdit;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener, NavigationDrawerFragment.NavigationDrawerCallbacks, View.OnClickListener {
	/**
	 * Codes carried in the ID_TAG extra of a RECEIVER_REFRESH broadcast and dispatched in
	 * ProgressBroadcastReceiver.
	 */
	public static final int ACTION_REFRESH = 0x00;
	public static final int ACTION_START = 0x01;
	public static final int ACTION_STOP = 0x02;
	public static final int ACTION_PRE = 0x03;
	public static final int ACTION_NEXT = 0x04;
	public static final int ACTION_PAUSE = 0x05;
	public static final int ACTION_RESTART = 0x06;

	public static final String RECEIVER_REFRESH = "com.teltarix.vkm.RECEIVER_REFRESH";

	public static final String ID_TAG = "ID_TAG";

	/**
	 * Setting has no drawer position; it is reached only through settingFragment.
	 */
	public static enum NavigationSection {
		Popular, Recommend, My, Download, Search, Setting
	};

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Drives the title in onSectionAttached and is compared with the service's section in
	 * updatePlayingIndex.
	 */
	private NavigationSection mNavigationSection = NavigationSection.Popular;
	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;
	/**
	 * The fragment currently in R.id.container; updatePlayingIndex pushes the playing index into
	 * it.
	 */
	private AudioListFragment mContentFragment;
	/**
	 * Playback panel toggled from the options menu and anchored below the text view.
	 */
	private PopupWindow mPopWindow;
	private View popView;
	private SeekBar pBar;
	private TextView singer, name;
	private ImageButton mPlayButton;
	private TextView text;
	private ProgressBroadcastReceiver mReceiver;
	/**
	 * Drawer selections since the last ad reload; reset to 0 when it reaches 7.
	 */
	private int mClickCount;
	private Handler mHandler = new Handler();
	private InterstitialAd interstitial;
	
	/**
	 * Created on the main thread, so interstitial.show() runs there even though the Timer in
	 * displayInterstitial fires on its own thread.
	 */
	Handler mAdHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			interstitial.show();
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Starts loading the first interstitial early so it may be ready by the first drawer
		// selection.
		interstitialAds();
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		requestUser();
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		popView = LayoutInflater.from(this).inflate(
				R.layout.notification_main_activity, null);

		// The empty background drawable is what lets a PopupWindow dismiss on outside touches on
		// older Android versions.
		mPopWindow = new PopupWindow(popView, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, false);
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setFocusable(true);

		ImageButton pre = (ImageButton) popView.findViewById(R.id.btn_custom_prev);
		pre.setOnClickListener(this);
		mPlayButton = (ImageButton) popView.findViewById(R.id.btn_custom_play);
		// Initial icon mirrors the service's static state: pause while starting or playing, play
		// otherwise.
		if (PlayerService.mMediaState == PlayerService.MediaState.START
				|| PlayerService.mMediaState == PlayerService.MediaState.PLAYING) {
			mPlayButton.setImageResource(R.drawable.lockscreen_pause);
		} else {
			mPlayButton.setImageResource(R.drawable.lockscreen_play);
		}
		mPlayButton.setOnClickListener(this);
		ImageButton next = (ImageButton) popView.findViewById(R.id.btn_custom_next);
		next.setOnClickListener(this);
		pBar = (SeekBar) popView.findViewById(R.id.pBar);
		pBar.setOnSeekBarChangeListener(this);
		singer = (TextView) popView.findViewById(R.id.tv_custom_song_singer);
		name = (TextView) popView.findViewById(R.id.tv_custom_song_name);

		text = (TextView) findViewById(R.id.text);

		// Cached name and photo are shown at once; the requestUser response overwrites them when it
		// arrives.
		SharedPreferencesEdit preferencesEdit = SharedPreferencesEdit.getInstance(this);
		mNavigationDrawerFragment.setUserName(preferencesEdit.getUserName());
		if (!TextUtils.isEmpty(preferencesEdit.getImageUrl())) {
			ImageLoader imageLoader = new ImageLoader(this,
					R.drawable.default_avatar_rectangle);
			imageLoader.DisplayImage(preferencesEdit.getImageUrl(),
					mNavigationDrawerFragment.mHeaderImageView, true);
		}
		// The service is started, not bound, so playback outlives this activity; the receiver
		// below is unregistered in onDestroy.
		Intent intent = new Intent(this, PlayerService.class);
		startService(intent);
		mReceiver = new ProgressBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(RECEIVER_REFRESH);
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Does nothing unless the stored ad flag is true; each call builds a fresh InterstitialAd with
	 * the stored in-ad id and requests a new ad.
	 */
	private void interstitialAds() {
		SharedPreferencesEdit preferencesEdit = SharedPreferencesEdit.getInstance(this);
		if (preferencesEdit.getAdmobShow()) {
			interstitial = new InterstitialAd(this);
	    	interstitial.setAdUnitId(preferencesEdit.getInAdID());
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
		}
	}

	/**
	 * Fetches the user's name and photo fields, shows them in the drawer header and caches them
	 * for the next start.
	 */
	private void requestUser() {
		VKRequest request = VKApi.users()
				.get(VKParameters
						.from("fields",
								"id,first_name,last_name,,"
										+ "photo_50,photo_100,photo_200_orig,"
										+ "photo_200,photo_400_orig,photo_max"));
		request.secure = true;
		request.useSystemLanguage = false;
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				Log.d("MainActivity", response.json.toString());
				try {
					JSONArray array = response.json.getJSONArray("response");
					// Only the first element of the response array is read; on a JSON error the
					// cached name and photo stay shown.
					JSONObject obj = array.getJSONObject(0);
					String first_name = obj.getString("first_name");
					String last_name = obj.getString("last_name");
					String photo = obj.getString("photo_max");

					mNavigationDrawerFragment.setUserName(first_name + " "
							+ last_name);
					SharedPreferencesEdit.getInstance(MainActivity.this).setUserName(
							first_name + " " + last_name);
					SharedPreferencesEdit.getInstance(MainActivity.this).setImageURL(
							photo);
					ImageLoader imageLoader = new ImageLoader(MainActivity.this,
							R.drawable.default_avatar_rectangle);
					imageLoader.DisplayImage(photo, mNavigationDrawerFragment.mHeaderImageView, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Positions 0–2 reuse PopularFragment with different audio types; 3 and 4 map to download and
	 * search, and any other position keeps the previous section and fragment.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		switch (position) {
		case 0:
			mNavigationSection = NavigationSection.Popular;
			PopularFragment popfragment = PopularFragment.newInstance();
			popfragment.setAudioType(PopularFragment.AUDIO_TYPE_POPULAR);
			mContentFragment = popfragment;
			break;

		case 1:
			mNavigationSection = NavigationSection.Recommend;
			PopularFragment recommfragment = PopularFragment.newInstance();
			recommfragment.setAudioType(PopularFragment.AUDIO_TYPE_RECOMMENDATIONS);
			mContentFragment = recommfragment;
			break;

		case 2:
			mNavigationSection = NavigationSection.My;
			PopularFragment myAudiofragment = PopularFragment.newInstance();
			myAudiofragment.setAudioType(PopularFragment.AUDIO_TYPE_OWNER);
			mContentFragment = myAudiofragment;
			break;

		case 3:
			mNavigationSection = NavigationSection.Download;
			mContentFragment = DownloadFragment.newInstance();
			break;

		case 4:
			mNavigationSection = NavigationSection.Search;
			mContentFragment = SearchFragment.newInstance();
			break;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.container, mContentFragment).commit();

		// Runs 2 s after each selection: the 7th selection reloads the ad and resets the counter,
		// and every run tries to show whatever ad is already loaded.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mClickCount++;
				if (mClickCount >= 7) {
					interstitialAds();
					mClickCount = 0;
				}
				
				displayInterstitial();
			}
		}, 2000);
	}

	/**
	 * Setting, and any other section without its own case, gets the settings title.
	 */
	public void onSectionAttached() {
		switch (mNavigationSection) {
		case Popular:
			mTitle = getString(R.string.title_section_popular);
			break;
		case Recommend:
			mTitle = getString(R.string.title_section_recommend);
			break;
		case My:
			mTitle = getString(R.string.title_section_my);
			break;
		case Download:
			mTitle = getString(R.string.title_section_download);
			break;
		case Search:
			mTitle = getString(R.string.title_section_search);
			break;
		default:
			mTitle = getString(R.string.action_settings);
			break;
		}
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt on START and STOP broadcasts, so it switches to main2 exactly while
		// the service state is STOP.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			if (PlayerService.mMediaState != PlayerService.MediaState.STOP) {
				getMenuInflater().inflate(R.menu.main, menu);
			} else {
				getMenuInflater().inflate(R.menu.main2, menu);
			}
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Now-playing text is refreshed before each show, since it is not updated while the popup
		// is hidden except on next/previous broadcasts.
		if (item.getItemId() == R.id.popupWindow) {
			if (mPopWindow.isShowing()) {
				mPopWindow.dismiss();
			} else {
				getPlayingInfo();
				mPopWindow.showAsDropDown(text);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the static list at the static position, then shows the pause icon and resets the seek
	 * bar to 0 whatever the actual state.
	 */
	private void getPlayingInfo() {
		singer.setText(PlayerService.list.get(PlayerService.position).artist);
		name.setText(PlayerService.list.get(PlayerService.position).title);
		mPlayButton.setImageResource(R.drawable.lockscreen_pause);
		pBar.setProgress(0);
	}
	
	/**
	 * Delay is Math.round(random × 15) seconds, from 0 to 15: a random value of 0.42 gives 6.3,
	 * rounded to 6, so the ad shows after 6000 ms.
	 */
	public void displayInterstitial() {
		if (interstitial != null && interstitial.isLoaded()) {
			int randInt = (int) Math.round(Math.random() * 15);
			Timer mAdtimer = new Timer();
			mAdtimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					mAdHandler.sendEmptyMessage(0);
				}
			}, randInt * 1000);
		}
	}

	/**
	 * Unlike drawer selections, opening settings does not count toward the ad reload.
	 */
	@Override
	public void settingFragment() {
		mNavigationSection = NavigationSection.Setting;
		mContentFragment = PreferenceSettingFragment.newInstance();
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
		.replace(R.id.container, mContentFragment).commit();
	}
	
	/**
	 * Inner class so it can update this activity's popup views and menu directly.
	 */
	public class ProgressBroadcastReceiver extends BroadcastReceiver {

		@Override 
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(RECEIVER_REFRESH)) {
				// A broadcast without ID_TAG defaults to 0 and is treated as ACTION_REFRESH.
				int id = intent.getIntExtra(ID_TAG, 0);
				switch (id) {
				case ACTION_START:
					Log.d("ProgressBroadcastReceiver", "ACTION_START");
					// Seeking is disabled from start until the first progress refresh re-enables
					// it.
					pBar.setEnabled(false);
					supportInvalidateOptionsMenu();
					mPlayButton.setImageResource(R.drawable.lockscreen_pause);
					break;
				case ACTION_PAUSE:
					mPlayButton.setImageResource(R.drawable.lockscreen_play);
					break;
				case ACTION_RESTART:
					mPlayButton.setImageResource(R.drawable.lockscreen_pause);
					break;
				case ACTION_STOP:
					Log.d("ProgressBroadcastReceiver", "ACTION_STOP");
					supportInvalidateOptionsMenu();
					mPlayButton.setImageResource(R.drawable.lockscreen_play);
					break;
				case ACTION_NEXT:
					Log.d("ProgressBroadcastReceiver", "ACTION_NEXT");
					getPlayingInfo();
					updatePlayingIndex();
					break;
				case ACTION_PRE:
					Log.d("ProgressBroadcastReceiver", "ACTION_PRE");
					getPlayingInfo();
					updatePlayingIndex();
					break;
				case ACTION_REFRESH:
					// The seek bar uses the value exactly as sent, so the sender must use the
					// bar's scale.
					int progress = intent.getIntExtra("progress", 0);
					pBar.setProgress(progress);
					pBar.setEnabled(true);
					break;
				}
			}
		}
	}
	
	/**
	 * Only applied when the shown section equals the service's section, so the index refers to the
	 * list actually displayed.
	 */
	private void updatePlayingIndex() {
		if (mNavigationSection.compareTo(PlayerService.mNavigationSection) == 0) {
			mContentFragment.setPlayingIndex(PlayerService.position);
		}
	}

	/**
	 * Each button broadcasts a command id to the service; the play icon changes immediately
	 * instead of waiting for the reply broadcast.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_custom_prev:
			Intent pre = new Intent();
			pre.setAction(PlayerService.ACTION_BUTTON);
			pre.putExtra(PlayerService.INTENT_BUTTONID_TAG, PlayerService.BUTTON_PREV_ID);
			sendBroadcast(pre);
			break;
		case R.id.btn_custom_play:
			Intent play = new Intent();
			play.setAction(PlayerService.ACTION_BUTTON);
			// State maps to command: PAUSE to restart, STOP to play, START to stop, PLAYING to
			// pause.
			if (PlayerService.mMediaState == PlayerService.MediaState.PAUSE) {
				mPlayButton.setImageResource(R.drawable.lockscreen_pause);
				play.putExtra(PlayerService.INTENT_BUTTONID_TAG, PlayerService.BUTTON_RESTART_ID);
			} else if (PlayerService.mMediaState == PlayerService.MediaState.STOP) {
				mPlayButton.setImageResource(R.drawable.lockscreen_pause);
				play.putExtra(PlayerService.INTENT_BUTTONID_TAG, PlayerService.BUTTON_PLAY_ID);
			} else if (PlayerService.mMediaState == PlayerService.MediaState.START) {
				mPlayButton.setImageResource(R.drawable.lockscreen_play);
				play.putExtra(PlayerService.INTENT_BUTTONID_TAG, PlayerService.BUTTON_STOP_ID);
			} else if (PlayerService.mMediaState == PlayerService.MediaState.PLAYING) {
				mPlayButton.setImageResource(R.drawable.lockscreen_play);
				play.putExtra(PlayerService.INTENT_BUTTONID_TAG, PlayerService.BUTTON_PAUSE_ID);
			}
			sendBroadcast(play);
			break;
		case R.id.btn_custom_next:
			Intent next = new Intent();
			next.setAction(PlayerService.ACTION_BUTTON);
			next.putExtra(PlayerService.INTENT_BUTTONID_TAG, PlayerService.BUTTON_NEXT_ID);
			sendBroadcast(next);
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, matching the registration in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Seek position is sent only when the drag ends, in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Intent progress = new Intent();
		progress.setAction(PlayerService.ACTION_BUTTON);
		progress.putExtra(PlayerService.INTENT_BUTTONID_TAG, PlayerService.BUTTON_SET_PROGRESS);
		// The service reads the target position from the "proc" extra, in the same scale as the
		// bar.
		progress.putExtra("proc", seekBar.getProgress());
		sendBroadcast(progress);
	}
}
