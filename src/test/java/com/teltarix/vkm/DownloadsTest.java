/*
 * Checks downloading and the Downloads section. A row menu's download item queues a
 * DownloadManager request aimed at an app folder under the public Music directory, or answers by
 * toast when the file is under way, already present, or storage is unmounted. The file name is
 * built from title and artist. The Downloads drawer section lists that folder's .mp3 files and
 * starts PlayerService on a tapped one. Requests, toasts and started services are read through
 * Robolectric shadows.
 */
package com.teltarix.vkm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.teltarix.vkm.activity.MainActivity;
import com.teltarix.vkm.download.AudioDownloadTask;
import com.teltarix.vkm.service.PlayerService;
import com.vk.sdk.api.model.VKApiAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends RunningApp {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the folder if absent so tests can place files in it before the app looks; the path
     * must match where AudioDownloadTask writes, or the destination checks fail.
     */
    private static File musicDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "com.teltarix.vkm");
        dir.mkdirs();
        return dir;
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Opens the row's options popup and fires its download item straight through the shadow's
     * click listener, finding the item by the string resource id. Returns the latest toast so each
     * call's outcome can be compared.
     */
    private static String download(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.row_options_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.string.menu_download));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void rowMenuDownloadsToTheMusicFolderUnlessUnderWayOrDone() throws Exception {
        MainActivity activity = startMain();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        // The shipped stub data yields ten popular rows.
        idleUntil(() -> rows(list) == 10);
        assertEquals("Download started", download(list, 1));
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(Uri.parse("https://api.vk.com/audio/1001.mp3"), request.getUri());
        // The expected name is the title, two underscores, the artist, then .mp3.
        File file = new File(musicDir(), "Low Tide__The Harbour.mp3");
        assertEquals(Uri.fromFile(file), request.getDestination());

        // A sibling file named with .tmp appended counts as a download under way; once it is gone
        // and the final file exists, the same row reports it as done.
        File temp = new File(file.getPath() + ".tmp");
        temp.createNewFile();
        assertEquals("This audio is already downloading", download(list, 1));
        temp.delete();
        file.createNewFile();
        assertEquals("This audio is already downloaded", download(list, 1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("Storage is not available", download(list, 1));
        // Still one request: none of the refused attempts reached DownloadManager.
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void fileNameReplacesSlashes() {
        // A slash or backslash would act as a path separator, so each becomes one underscore:
        // "Either/Or" by "AC\DC" gives Either_Or__AC_DC.mp3.
        VKApiAudio audio = new VKApiAudio();
        audio.title = "Either/Or";
        audio.artist = "AC\\DC";
        audio.url = "https://api.vk.com/audio/1.mp3";
        AudioDownloadTask.initTask(app).download(audio);
        assertEquals(Uri.fromFile(new File(musicDir(), "Either_Or__AC_DC.mp3")),
                shadowOf(downloads().getRequest(0)).getDestination());
    }

    @Test
    public void downloadsSectionListsTheMp3FilesAndPlaysATappedOne() throws Exception {
        // With storage unmounted the section shows its empty view; mounting afterwards and
        // selecting it again makes it scan the folder anew.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity activity = startMain();
        select(activity, 3);
        final View empty = activity.findViewById(R.id.view_empty_list);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        new File(musicDir(), "Song__Band.mp3").createNewFile();
        new File(musicDir(), "Alone.mp3").createNewFile();
        // The .txt file is not listed, so two rows are expected.
        new File(musicDir(), "notes.txt").createNewFile();
        select(activity, 3);
        assertEquals("Downloads", activity.getSupportActionBar().getTitle());
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        idleUntil(() -> list.getCount() == 2);
        VKApiAudio first = (VKApiAudio) list.getItemAtPosition(0);
        VKApiAudio second = (VKApiAudio) list.getItemAtPosition(1);
        // List order is not asserted, so each audio is picked out by its title.
        VKApiAudio song = "Song".equals(first.title) ? first : second;
        VKApiAudio alone = song == first ? second : first;
        assertEquals("Band", song.artist);
        assertEquals("Alone", alone.title);
        // A name without the double underscore becomes the whole title with an empty artist; each
        // url holds the file's absolute path.
        assertEquals("", alone.artist);
        assertEquals(new File(musicDir(), "Song__Band.mp3").getAbsolutePath(), song.url);

        shadowOf(list).performItemClick(list.getItemAtPosition(0) == song ? 0 : 1);
        Intent started;
        // Other services may have been started first, so recorded starts are drained until the
        // play action turns up; PlayerService's static list and position then point at the tapped
        // file.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!PlayerService.ACTION_PLAY.equals(started.getAction()));
        assertEquals(song, PlayerService.list.get(PlayerService.position));
        assertEquals(MainActivity.NavigationSection.Download, PlayerService.mNavigationSection);
    }
}
