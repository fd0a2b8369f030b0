/*
 * Robolectric tests of the Scores and Schedule lists and the event pages against the portal
 * replacement. They cover list contents and order, the live-coverage icon, pull-to-refresh, the
 * empty message, leaving out an event with an unreadable field, opening an event, translating an
 * event id, and the More Info page's URL for each content type. Each test starts from the shipped
 * data with News shown. Harness.data changes the data mid-test, and a change shows only after the
 * next fetch, so each one is followed by a pull or by reopening the list.
 */
package com.calmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.calmetra.api.ContentType;
import com.calmetra.api.PortalSettingsData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import replacement.PortalServer;


@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Harness.portal(null);
        mController = Harness.launchNews();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mController.destroy();
    }

    /**
     * Clicks a menu row and waits until the list exists and either it or its empty message is
     * visible, since a fetch can end either way. The list is returned even when empty.
     */
    private ListView openList(int menuRow, int list, int empty) {
        mActivity.findViewById(menuRow).performClick();
        Harness.waitFor("list", () -> mActivity.findViewById(list) != null
                && (mActivity.findViewById(list).getVisibility() == View.VISIBLE || mActivity.findViewById(empty).getVisibility() == View.VISIBLE));
        return (ListView) mActivity.findViewById(list);
    }

    /**
     * Builds a fresh row view for the position from the adapter and collects its visible texts,
     * dropping the first one before comparing.
     */
    private static List<String> row(ListView list, int position) {
        List<String> texts = Harness.texts(list.getAdapter().getView(position, null, list));
        return new ArrayList<String>(texts.subList(1, texts.size()));
    }

    /**
     * True when the row's live-coverage icon is visible.
     */
    private static boolean covered(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.ivScoreLiveCoverage).getVisibility() == View.VISIBLE;
    }

    /**
     * Waits until ScheduleFragment is shown and its WebView holds loaded text, then returns that
     * text as the WebView reads it.
     */
    private String eventPageHtml() {
        Harness.waitFor("event page", () -> Harness.shown(mActivity) instanceof ScheduleFragment
                && Harness.pageRead((WebView) mActivity.findViewById(R.id.wScheduleFragment)) != null);
        return Harness.pageRead((WebView) mActivity.findViewById(R.id.wScheduleFragment));
    }

    /**
     * Simulates a drag at x 100: down at y 10, a move to y 250 after 50 ms, and up after 100 ms.
     * That is a 240 pixel pull down from the top of the list.
     */
    private static void pullDown(ListView list) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 250, 0));
    }

    /**
     * Replaces the events with an empty array. The try is needed because a Consumer can't throw
     * the checked JSONException.
     */
    private static void withoutEvents() throws Exception {
        Harness.data(data -> {
            try {
                data.put("events", new JSONArray());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void scoresListTheSettingsWindowRefreshOnPullAndOpenEvents() throws Exception {
        ListView list = openList(R.id.tvMainMenuScores, R.id.ptrlvScoresList, R.id.tvNoScores);
        // Four events fall in the settings window. The first three rows are compared, and the
        // coverage icon is expected on every row except the third.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Varsity BOYS Football", "Central High Eagles", "Westside Wolves", "28", "14", "F"), row(list, 0));
        assertEquals(Arrays.asList("Varsity GIRLS Volleyball", "Central High Lady Eagles", "Westside Lady Wolves", "1", "1", "Half"), row(list, 1));
        assertEquals(Arrays.asList("Varsity BOYS Basketball", "North Valley Hawks", "Lakeview Lions", "51", "47", "3rd"), row(list, 2));
        assertEquals(Arrays.asList(true, true, false, true), Arrays.asList(covered(list, 0), covered(list, 1), covered(list, 2), covered(list, 3)));

        // a pull down at the top fetches again
        withoutEvents();
        // The pull fetches again from data that now has no events, so the empty message shows and
        // the list is hidden.
        pullDown(list);
        Harness.waitFor("no scores", () -> mActivity.findViewById(R.id.tvNoScores).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // Restores the shipped data and reopens the list; clicking the third row must open the
        // page of event 302.
        Harness.data(null);
        list = openList(R.id.tvMainMenuScores, R.id.ptrlvScoresList, R.id.tvNoScores);
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        assertTrue(eventPageHtml().contains("name='id' value='302'"));
    }

    @Test
    public void scoresLeftWhileFetchingFetchOnReturnAndRefreshAfterAPause() throws Exception {
        // The click and the pause run while this thread holds the PortalServer class lock, so
        // anything that synchronizes on that class waits until the screen is paused.
        synchronized (PortalServer.class) {
            mActivity.findViewById(R.id.tvMainMenuScores).performClick();
            Harness.idle();
            mController.pause();
        }
        // After resume the list must fill with all four events.
        mController.resume();
        ListView list = (ListView) mActivity.findViewById(R.id.ptrlvScoresList);
        Harness.waitFor("scores", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(4, list.getAdapter().getCount());

        // A pause and resume cycle before the pull must leave pull-to-refresh working.
        mController.pause().resume();
        withoutEvents();
        pullDown(list);
        Harness.waitFor("no scores", () -> mActivity.findViewById(R.id.tvNoScores).getVisibility() == View.VISIBLE);
    }

    @Test
    public void scheduleListsTodayAndTomorrowOfThePreferredSport() throws Exception {
        // Three events for today and tomorrow match the default preferred sport. Rows 0 and 2 are
        // compared, and row 1 must have no coverage icon.
        ListView list = openList(R.id.tvMainMenuSchedule, R.id.ptrlvSchedulesList, R.id.tvNoSchedules);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Varsity GIRLS Volleyball", "Central High Lady Eagles", "Westside Lady Wolves"), row(list, 0));
        assertEquals(Arrays.asList("Varsity BOYS Football", "Westside Wolves", "Central High Eagles"), row(list, 2));
        assertFalse(covered(list, 1));

        // Sets the preferred sport in the cached settings and reopens the list, which then holds
        // only the single matching event.
        PortalSettingsData.getData().setPreferredSport(2);
        list = openList(R.id.tvMainMenuSchedule, R.id.ptrlvSchedulesList, R.id.tvNoSchedules);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("North Valley Hawks", row(list, 0).get(1));
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertTrue(eventPageHtml().contains("name='id' value='302'"));

        // With no events the schedule list shows its own empty message.
        withoutEvents();
        openList(R.id.tvMainMenuSchedule, R.id.ptrlvSchedulesList, R.id.tvNoSchedules);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tvNoSchedules).getVisibility());
    }

    @Test
    public void noScoresInTheWindowShowsTheMessageAndAnUnreadableEventIsLeftOut() throws Exception {
        withoutEvents();
        openList(R.id.tvMainMenuScores, R.id.ptrlvScoresList, R.id.tvNoScores);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tvNoScores).getVisibility());

        // Restores the shipped events with the first one's HomeFinal set to JSON null. The list
        // then shows three of the four, so the unreadable event is dropped rather than breaking
        // the list.
        Harness.data(data -> {
            try {
                data.getJSONArray("events").getJSONObject(0).put("HomeFinal", JSONObject.NULL);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        ListView list = openList(R.id.tvMainMenuScores, R.id.ptrlvScoresList, R.id.tvNoScores);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void eventPageShowsTheEventOrTheTranslatedEntry() {
        // With the flag false, event 304 is shown under its own id. With true, entry 9303 must end
        // up as the page of event 302.
        mActivity.ChangeFragment(ScheduleFragment.newInstance(304, false));
        assertTrue(eventPageHtml().contains("name='id' value='304'"));

        mActivity.ChangeFragment(ScheduleFragment.newInstance(9303, true));
        // The outer wait repeats the check until the loaded page carries id 302, not merely until
        // some page is present.
        Harness.waitFor("translated", () -> eventPageHtml().contains("name='id' value='302'"));
    }

    @Test
    public void moreInfoOpensTheSitePageOfTheItemOrCloses() {
        // News URLs carry the id; schedule and score URLs carry the sport and the id. The ids come
        // from 5L + i as 5, 6 and 7, and the sport is Football only when i is 1.
        String[] expected = { "http://portal.example/news/5/_/", "http://portal.example/Football/6/", "http://portal.example/Basketball/7/" };
        ContentType[] types = { ContentType.NEWS, ContentType.SCHEDULE, ContentType.SCORE };
        for (int i = 0; i < types.length; i++) {
            Intent intent = new Intent(mActivity, MoreInfoWebViewActivity.class).putExtra("content_type", types[i].getIntValue())
                    .putExtra("content_id", 5L + i).putExtra("sport", i == 1 ? "Football" : "Basketball");
            MoreInfoWebViewActivity page = Robolectric.buildActivity(MoreInfoWebViewActivity.class, intent).setup().get();
            assertEquals(expected[i], shadowOf((WebView) page.findViewById(R.id.wvMoreInfo)).getLastLoadedUrl());
        }
        // Content type 9 is not one of the three handled above, so the activity must already be
        // finishing after setup.
        Intent unknown = new Intent(mActivity, MoreInfoWebViewActivity.class).putExtra("content_type", 9).putExtra("content_id", 1L);
        assertTrue(Robolectric.buildActivity(MoreInfoWebViewActivity.class, unknown).setup().get().isFinishing());
    }
}
