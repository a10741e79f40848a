/*
 * Covers the app's requests to the API replacement server, whose calls list records each method
 * with its parameters, and how the screens react. The drawer header's name and photo still show on
 * a restart made with the server stopped. Popular pages by 100, Recommend by 400, My audio asks
 * for 1000 and Search pages by 100, with the LoadingFooter going from Idle to TheEnd. A failed
 * request ends the loading or is reported by toast. Search runs on Enter and on the button, both
 * in MainActivity's section and in SearchActivity. Most tests first call serve to replace the
 * shipped data with a generated catalogue.
 */
package com.teltarix.vkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.teltarix.vkm.activity.MainActivity;
import com.teltarix.vkm.activity.SearchActivity;
import com.teltarix.vkm.view.LoadingFooter;
import com.vk.sdk.api.model.VKApiAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

@RunWith(RobolectricTestRunner.class)
public class VkJobsTest extends RunningApp {

    @Test
    public void drawerHeaderShowsTheUserAndKeepsItForTheNextStart() throws Exception {
        MainActivity activity = startMain();
        final TextView name = (TextView) activity.findViewById(R.id.drawer_header_name);
        final ImageView photo = (ImageView) activity.findViewById(R.id.drawer_header_image);
        // The header fills in asynchronously; the photo is decoded to a bitmap 72 pixels wide, so
        // both the text and that width are awaited.
        idleUntil(() -> "Anna Petrova".equals(name.getText().toString()) && photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 72);
        // The first recorded call asks for the photo_max field.
        assertTrue(server.calls.get(0).contains("photo_max"));

        // With the server stopped, a fresh activity still shows the same name and photo, so both
        // must be kept locally from the first start.
        server.stop();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Anna Petrova", ((TextView) next.findViewById(R.id.drawer_header_name)).getText().toString());
        assertEquals(72, ((BitmapDrawable) ((ImageView) next.findViewById(R.id.drawer_header_image)).getDrawable())
                .getBitmap().getWidth());
        server.start();
    }

    @Test
    public void popularPagesByHundredRefreshesAndEndsOnAnEmptyPage() throws Exception {
        // 250 audios by pages of 100 give 100, then 200, then 250 rows.
        serve(250, 0);
        MainActivity activity = startMain();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        idleUntil(() -> rows(list) == 100);
        assertTrue(server.calls.get(server.calls.size() - 1).startsWith("audio.getPopular {count=100, genre_id=0"));
        scrollToEnd(list);
        idleUntil(() -> rows(list) == 200);
        scrollToEnd(list);
        idleUntil(() -> rows(list) == 250);
        // Still Idle at 250: a short page does not end Popular paging.
        assertEquals(LoadingFooter.State.Idle, footer(list));
        scrollToEnd(list);
        // The fourth request asks at offset 300, since the offset grows by 100 per page, not by
        // rows; its empty answer sets TheEnd and adds nothing.
        idleUntil(() -> footer(list) == LoadingFooter.State.TheEnd);
        assertTrue(server.calls.get(server.calls.size() - 1).contains("offset=300"));
        assertEquals(250, rows(list));

        // pull to refresh: the first page again
        PullToRefreshLayout layout = (PullToRefreshLayout) activity.findViewById(R.id.ptr_layout);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        idleUntil(() -> rows(list) == 100);
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void popularShowsTheEmptyViewAndAnErrorEndsTheLoading() throws Exception {
        // With no audios served, Popular shows the empty view.
        serve(0, 0);
        MainActivity activity = startMain();
        final View empty = activity.findViewById(R.id.view_empty_list);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);

        // With the server stopped, choosing Popular again fails; the failure stops the refresh
        // indicator and sets the footer to TheEnd with no rows.
        server.stop();
        select(activity, 0);
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        final PullToRefreshLayout layout = (PullToRefreshLayout) activity.findViewById(R.id.ptr_layout);
        idleUntil(() -> !layout.isRefreshing());
        assertEquals(LoadingFooter.State.TheEnd, footer(list));
        assertEquals(0, rows(list));
        server.start();
    }

    @Test
    public void recommendPagesByFourHundredAndEndsAtTheTotalCount() throws Exception {
        // 450 audios by pages of 400: the second page brings the last 50, and reaching the total
        // count sets TheEnd.
        serve(450, 0);
        MainActivity activity = startMain();
        select(activity, 1);
        assertEquals("Recommend", activity.getSupportActionBar().getTitle());
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        idleUntil(() -> rows(list) == 400);
        scrollToEnd(list);
        idleUntil(() -> rows(list) == 450);
        assertEquals(LoadingFooter.State.TheEnd, footer(list));
        int calls = server.calls.size();
        scrollToEnd(list);
        // Once at TheEnd, scrolling sends no request, so the call count does not change.
        assertEquals(calls, server.calls.size());
        assertTrue(server.calls.get(calls - 1).startsWith("audio.getRecommendations {count=400"));
    }

    @Test
    public void myAudioAsksForAThousandAndShowsWhatWasAdded() throws Exception {
        MainActivity activity = startMain();
        final ListView popular = (ListView) activity.findViewById(R.id.listview);
        idleUntil(() -> rows(popular) == 10);
        // The third popular row is added through its row menu; the recorded call carries its id
        // and owner id.
        VKApiAudio added = (VKApiAudio) popular.getItemAtPosition(2);
        popular.getChildAt(2).findViewById(R.id.row_options_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.string.menu_add_to_my));
        idleUntil(() -> "Added to my audio".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.calls.get(server.calls.size() - 1).startsWith("audio.add {audio_id=" + added.id
                + ", https=1, lang=en, owner_id=" + added.owner_id));

        // a failed add says so
        server.stop();
        popular.getChildAt(3).findViewById(R.id.row_options_button).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.string.menu_add_to_my));
        idleUntil(() -> "Could not add to my audio".equals(ShadowToast.getTextOfLatestToast()));
        server.start();

        // My audio then lists the added audio first, now with owner id 7, from a single request
        // for 1000 that leaves the footer at TheEnd.
        select(activity, 2);
        assertEquals("My audio", activity.getSupportActionBar().getTitle());
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        idleUntil(() -> rows(list) == 2);
        assertEquals(added.title, ((VKApiAudio) list.getItemAtPosition(0)).title);
        assertEquals(7, ((VKApiAudio) list.getItemAtPosition(0)).owner_id);
        assertTrue(server.calls.get(server.calls.size() - 1).startsWith("audio.get {count=1000"));
        assertEquals(LoadingFooter.State.TheEnd, footer(list));
    }

    @Test
    public void searchSectionSearchesOnEnterAndButtonButNotTheSameOrEmptyText() throws Exception {
        MainActivity activity = startMain();
        select(activity, 4);
        assertEquals("Search", activity.getSupportActionBar().getTitle());
        EditText text = (EditText) activity.findViewById(R.id.search);
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        text.setText("harbour");
        // Enter is sent as a down and up pair; the search must bring two rows and end at TheEnd.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idleUntil(() -> rows(list) == 2);
        assertEquals("Low Tide", ((VKApiAudio) list.getItemAtPosition(0)).title);
        assertEquals(LoadingFooter.State.TheEnd, footer(list));

        // Pressing the button again with the same text, then with empty text, sends no request.
        int calls = server.calls.size();
        activity.findViewById(R.id.btn_search).performClick();
        text.setText("");
        activity.findViewById(R.id.btn_search).performClick();
        idle();
        assertEquals(calls, server.calls.size());

        // A query without matches shows the empty view and no rows.
        text.setText("nothing like it");
        activity.findViewById(R.id.btn_search).performClick();
        final View empty = activity.findViewById(R.id.view_empty_list);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, rows(list));
    }

    @Test
    public void searchSectionPagesByHundredUpToTheTotalCount() throws Exception {
        serve(250, 0);
        MainActivity activity = startMain();
        select(activity, 4);
        searchPagesAndStartsANewSearch(activity);
    }

    /**
     * Searches "title" by the button and pages on after the same text again, asking again for a
     * page that failed; then a new search while the next page is on its way shows its results alone.
     */
    private void searchPagesAndStartsANewSearch(Activity activity) throws Exception {
        EditText text = (EditText) activity.findViewById(R.id.search);
        View button = activity.findViewById(R.id.btn_search);
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        text.setText("title");
        // The first search brings the first 100 rows; pressing the button again with the same text
        // does not start over.
        button.performClick();
        idleUntil(() -> rows(list) == 100);
        button.performClick();
        int calls = server.calls.size();
        // The scroll runs while the server is down, so the second page fails; after restart the
        // first recorded call asks for offset 100 again and 200 rows follow.
        server.stop();
        scrollToEnd(list);
        server.start();
        idleUntil(() -> rows(list) == 200);
        assertTrue(server.calls.get(calls).contains("offset=100"));

        // Reaching the end again starts the third page's request, and running only the queued
        // looper tasks does not wait for its answer, so the new search starts while that page is
        // on its way.
        list.setSelection(rows(list) - 1);
        shadowOf(Looper.getMainLooper()).idle();
        text.setText("Title 3");
        button.performClick();
        // Among Title 0 to Title 249, "Title 3" matches Title 3 and Title 30 to Title 39, which
        // makes 11 rows; the later idle shows the earlier search's page is not appended to them.
        idleUntil(() -> rows(list) == 11);
        idle();
        assertEquals(11, rows(list));
    }

    @Test
    public void searchScreenSearchesThroughItsButtonsAndGoesBack() throws Exception {
        serve(250, 0);
        // SearchActivity runs the same helper; its back button then finishes it.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        searchPagesAndStartsANewSearch(activity);
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
