/*
 * Boots the app under Robolectric the way a device would, through the manifest's application and
 * then MainActivity, and prints the screen instead of asserting anything. It prints the action bar
 * title, the drawer header name, the drawer sections followed by the settings action, and each
 * audio row as title and artist.
 */
package com.teltarix.vkm;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltarix.vkm.activity.MainActivity;
import com.vk.sdk.api.model.VKApiAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (no test): the manifest's Application, then MainActivity, as a device would; prints
 * what the screen shows. Run by README's start command (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends RunningApp {

    @Test
    public void start() throws Exception {
        final MainActivity activity = startMain();
        final ListView rows = (ListView) activity.findViewById(R.id.listview);
        // The adapter count can include the list's footer view, so more than one entry is awaited
        // before printing.
        idleUntil(() -> rows.getAdapter().getCount() > 1);
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        System.out.println("drawer: " + ((TextView) activity.findViewById(R.id.drawer_header_name)).getText());
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("  [" + drawer.getItemAtPosition(i) + "]");
        }
        System.out.println("  [" + activity.getString(R.string.action_settings) + "]");
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Entries that are not VKApiAudio, such as the footer, are skipped.
            if (adapter.getItem(i) instanceof VKApiAudio) {
                VKApiAudio audio = (VKApiAudio) adapter.getItem(i);
                System.out.println(audio.title + " - " + audio.artist);
            }
        }
    }
}
