/*
 * Confirms that the test runtime creates the app's own Application class and that MainActivity
 * opens with five drawer sections in a fixed order, the Popular title, and PopularFragment in the
 * container.
 */
package com.teltarix.vkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.teltarix.vkm.activity.MainActivity;
import com.teltarix.vkm.fragment.PopularFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends RunningApp {

    @Test
    public void opensThroughTheApplicationWithDrawerSectionsAndPopularTitle() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VKMusciApplication);
        MainActivity activity = startMain();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // Other tests pick sections by these positions through RunningApp.select, e.g. 3 for
        // Downloads and 4 for Search.
        String[] sections = {"Popular", "Recommend", "My audio", "Downloads", "Search"};
        assertEquals(sections.length, drawer.getCount());
        for (int i = 0; i < sections.length; i++) {
            assertEquals(sections[i], drawer.getItemAtPosition(i));
        }
        assertEquals("Popular", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PopularFragment);
    }
}
