package com.teltarix.vkm;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.teltarix.vkm.activity.MainActivity;
import com.teltarix.vkm.service.PlayerService;
import com.teltarix.vkm.view.LoadingFooter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import vkapi.VkApiServer;

/**
 * The app as a device runs it: the VK API replacement with the shipped data (or a test's own),
 * mounted storage and media for every address.
 */
public abstract class RunningApp {
    protected VkApiServer server;

    @Before
    public void startDevice() throws Exception {
        server = new VkApiServer(new File("stubs/vkapi/vk-data.json"));
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(200000, 0);
            }
        });
        PlayerService.mMediaState = PlayerService.MediaState.STOP;
    }

    @After
    public void stopDevice() {
        server.stop();
    }

    /** Serves a catalogue of `audios` ("Title i" by "Artist i") and `my` audios of the user's own. */
    protected void serve(int audios, int my) throws Exception {
        JSONArray catalogue = new JSONArray();
        JSONArray own = new JSONArray();
        for (int i = 0; i < audios + my; i++) {
            JSONObject audio = new JSONObject().put("id", i).put("owner_id", i < audios ? -1 : 7)
                    .put("artist", "Artist " + i).put("title", "Title " + i).put("duration", 100 + i)
                    .put("url", "https://api.vk.com/audio/" + i + ".mp3").put("genre", 1);
            (i < audios ? catalogue : own).put(audio);
        }
        JSONObject user = new JSONObject().put("id", 7).put("first_name", "Ivan").put("last_name", "Sidorov")
                .put("photo_max", "https://api.vk.com/photo.png");
        File file = File.createTempFile("vk-data", ".json");
        Files.write(file.toPath(), new JSONObject().put("user", user).put("audios", catalogue)
                .put("my", own).toString().getBytes("UTF-8"));
        server.stop();
        server = new VkApiServer(file);
        server.start();
    }

    protected MainActivity startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Opens the drawer and picks a section in it. */
    protected static void select(MainActivity activity, int position) throws Exception {
        openDrawer(activity);
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(position);
        frames(activity);
        idle();
    }

    protected static void openDrawer(MainActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        frames(activity);
    }

    /** Draws the screen for a while, as a device does, so that the drawer slides. */
    protected static void frames(MainActivity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    protected static int rows(ListView list) {
        return list.getCount() - list.getFooterViewsCount();
    }

    protected static LoadingFooter.State footer(ListView list) {
        return ((LoadingFooter) ReflectionHelpers.getField(list, "mLoadingFooter")).getState();
    }

    /** Scrolls to the list's end, which asks for more while the footer is Idle. */
    protected static void scrollToEnd(ListView list) throws Exception {
        list.setSelection(rows(list) - 1);
        idle();
    }

    /** Runs the main looper until the condition holds (VK's answers arrive from another thread). */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lets every request under way answer. */
    protected static void idle() throws Exception {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
