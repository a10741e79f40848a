/*
 * Drives playback from the screen down to the media player. A tapped popular row records a start
 * for PlayerService, which Robolectric does not deliver itself, so deliverStarts plays the
 * system's part. The activity's options menu then opens the player popup, whose texts and play
 * icon are read. PlayerService keeps its state in static fields (mMediaState, list, position)
 * shared with the activity, and tests read and even set them directly. The service's MediaPlayer
 * is taken by reflection to read its shadow's data source and position. A last test binds
 * MusicService and drives it through its binder.
 */
package com.teltarix.vkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltarix.vkm.activity.MainActivity;
import com.teltarix.vkm.service.MusicService;
import com.teltarix.vkm.service.PlayerService;
import com.vk.sdk.api.model.VKApiAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends RunningApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created on the first delivered start and reused afterwards, so every later start reaches the
     * same instance.
     */
    private PlayerService service;
    private MainActivity activity;
    private View popup;

    /** The system's part: makes the service once and hands it every start. */
    private void deliverStarts() throws Exception {
        Intent intent;
        // The queue is read again after each start, so starts recorded while one is handled are
        // delivered too; idle() then runs the work they posted.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    private void playPopular(int row) throws Exception {
        activity = startMain();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        idleUntil(() -> rows(list) == 10);
        shadowOf(list).performItemClick(row);
        deliverStarts();
        // The options menu is filled into a spare PopupMenu's Menu only so onOptionsItemSelected
        // can be called with the popupWindow item; the player popup is then the latest popup
        // window shown.
        Menu menu = new PopupMenu(activity, list).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.popupWindow));
        popup = shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(service, "mMediaPlayer");
    }

    private String popupText(int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    private int playIcon() {
        // Reports which drawable resource the play button was built from: the pause image while
        // playing, the play image while paused.
        return shadowOf(((ImageButton) popup.findViewById(R.id.btn_custom_play)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) throws Exception {
        popup.findViewById(id).performClick();
        idle();
    }

    @Test
    public void tappedRowPlaysWithNotificationPopupAndMarkedRow() throws Exception {
        playPopular(1);
        assertEquals(PlayerService.MediaState.PLAYING, PlayerService.mMediaState);
        // The tapped row's audio url becomes the player's data source.
        assertEquals(DataSource.toDataSource("https://api.vk.com/audio/1001.mp3"), shadowOf(player()).getDataSource());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(200);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The RemoteViews are inflated against the application to read the texts the service put
        // on them.
        View content = notification.contentView.apply(app, null);
        assertEquals("Low Tide", ((TextView) content.findViewById(R.id.tv_custom_song_name)).getText().toString());
        assertEquals("The Harbour", ((TextView) content.findViewById(R.id.tv_custom_song_singer)).getText().toString());
        assertEquals("Low Tide", popupText(R.id.tv_custom_song_name));
        assertEquals(R.drawable.lockscreen_pause, playIcon());

        // Next moves from row 1 to row 2: the popup title, the data source and the row's play
        // marker all follow, and the old row's marker turns INVISIBLE.
        click(R.id.btn_custom_next);
        assertEquals("Paper Boats", popupText(R.id.tv_custom_song_name));
        assertEquals(DataSource.toDataSource("https://api.vk.com/audio/1002.mp3"), shadowOf(player()).getDataSource());
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.ic_play_state).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.ic_play_state).getVisibility());

        final SeekBar bar = (SeekBar) popup.findViewById(R.id.pBar);
        // Progress arrives through periodic updates, so waiting until the bar is past 0 and
        // enabled shows those updates reach the popup.
        idleUntil(() -> bar.getProgress() > 0 && bar.isEnabled());
    }

    @Test
    public void buttonsStopAtTheEndsToggleByStateAndSeekToThePercent() throws Exception {
        playPopular(0);
        // At position 0 prev only toasts; position stays 0.
        click(R.id.btn_custom_prev);
        assertEquals("Already the first audio", ShadowToast.getTextOfLatestToast());
        assertEquals(0, PlayerService.position);

        // Setting the static position to 9, the last of ten rows, makes next hit the end.
        PlayerService.position = 9;
        click(R.id.btn_custom_next);
        assertEquals("Already the last audio", ShadowToast.getTextOfLatestToast());

        // the notification's button: PLAYING pauses, PAUSE plays on
        Intent toggle = new Intent(PlayerService.ACTION_BUTTON).putExtra(PlayerService.INTENT_BUTTONID_TAG,
                PlayerService.BUTTON_NOTIFICATION_ID);
        // Each ACTION_BUTTON broadcast carrying the notification button id toggles the state and
        // the popup's icon.
        app.sendBroadcast(toggle);
        idle();
        assertEquals(PlayerService.MediaState.PAUSE, PlayerService.mMediaState);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.lockscreen_play, playIcon());
        app.sendBroadcast(toggle);
        idle();
        assertEquals(PlayerService.MediaState.PLAYING, PlayerService.mMediaState);
        assertEquals(R.drawable.lockscreen_pause, playIcon());

        // the popup's button pauses while playing
        click(R.id.btn_custom_play);
        assertEquals(PlayerService.MediaState.PAUSE, PlayerService.mMediaState);

        SeekBar bar = (SeekBar) popup.findViewById(R.id.pBar);
        // Half of the 200000 ms duration set by RunningApp's media info provider gives 100000 ms
        // once the touch ends and the service seeks.
        bar.setProgress(50);
        activity.onStopTrackingTouch(bar);
        idle();
        assertEquals(100000, player().getCurrentPosition());
    }

    @Test
    public void pauseActionTogglesATrackEndsAndNoUpdatesOutliveTheService() throws Exception {
        playPopular(0);
        Intent pause = new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_PAUSE);
        // ACTION_PAUSE toggles: the first start pauses, the second resumes.
        service.onStartCommand(pause, 0, 2);
        assertFalse(player().isPlaying());
        service.onStartCommand(pause, 0, 3);
        assertTrue(player().isPlaying());

        // 201 seconds passes the 200-second length, so playback completes; the service moves to
        // STOP and removes notification 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        assertEquals(PlayerService.MediaState.STOP, PlayerService.mMediaState);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(200));

        // After playing again, onDestroy must end the progress updates: broadcasts recorded so far
        // are cleared, and three more seconds of looper time must record none.
        service.playMusic();
        idle();
        service.onDestroy();
        shadowOf(app).clearBroadcastIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void boundMusicServicePlaysPausesSkipsStopsAndReportsProgress() throws Exception {
        // Registering the created instance's binder for its component lets bindService hand it to
        // the connection, which happens when idle() runs the looper.
        MusicService created = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                created.onBind(null));
        // A one-element array lets the anonymous connection store the bound service, since
        // captured locals must be effectively final.
        final MusicService[] bound = new MusicService[1];
        app.bindService(new Intent(app, MusicService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((MusicService.MusicBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        MusicService music = bound[0];
        // Three audios with only a url set; index 1 becomes current below.
        List<VKApiAudio> audios = new ArrayList<VKApiAudio>();
        for (int i = 0; i < 3; i++) {
            VKApiAudio audio = new VKApiAudio();
            audio.url = "https://api.vk.com/audio/" + i + ".mp3";
            audios.add(audio);
        }
        final List<Integer> progress = new ArrayList<Integer>();
        music.setOnMusicServiceListener(new MusicService.MusicServiceListener() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        });
        // as on a device, a call the player's state does not allow ends in an error
        shadowOf((MediaPlayer) ReflectionHelpers.getField(created, "mMediaPlayer"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        music.setAudioList(audios);
        music.setCurrentAudio(1);
        music.play();
        // More than one progress callback shows the listener receives repeated reports while
        // playing.
        idleUntil(() -> progress.size() > 1);
        assertEquals(MusicService.MediaState.PLAY, music.getMediaState());
        assertEquals(audios.get(1), music.getCurrentAudio());
        music.next();
        assertEquals(audios.get(2), music.getCurrentAudio());
        music.prev();
        assertEquals(audios.get(1), music.getCurrentAudio());
        // prev at index 0 stays on index 0, just as next from 1 went to 2 and prev went back to 1.
        music.setCurrentAudio(0);
        music.prev();
        assertEquals(audios.get(0), music.getCurrentAudio());
        idle();
        music.pause();
        assertEquals(MusicService.MediaState.PAUSE, music.getMediaState());
        music.stop();
        assertEquals(MusicService.MediaState.STOP, music.getMediaState());

        music.play();
        // Play after stop must reach PLAY again before the service is destroyed.
        idleUntil(() -> music.getMediaState() == MusicService.MediaState.PLAY);
        created.onDestroy();
        idle();
    }
}
