/*
 * Drives MainActivity under Robolectric against the Harness portal fixture, covering start-up
 * loading, redirect intents, the slide-out menu and the unreachable-host dialog. Each test
 * launches through Harness, polls with Harness.waitFor until background work shows its result, and
 * destroys its controller. The static helpers text, background and touch are package-visible, and
 * NewsTest reuses text.
 */
package com.calmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.api.MtsApi;
import com.calmetra.api.PortalSettingsData;
import com.calmetra.api.Sport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        // Called before every test with no data edit; tests that need other data call
        // Harness.portal again themselves.
        Harness.portal(null);
    }

    @Test
    public void startLoadsPortalAndShowsMenuAndNews() {
        ActivityController<MainActivity> controller = Harness.launchNews();
        MainActivity activity = controller.get();

        assertEquals("Football", Sport.getSportById(1).getName());
        assertEquals("Game On", PortalSettingsData.getData().getPortalName());
        assertEquals("News", text(activity, R.id.tvMainMenuNews));
        assertEquals("Scores", text(activity, R.id.tvMainMenuScores));
        assertEquals("Schedule", text(activity, R.id.tvMainMenuSchedule));
        assertEquals("Sign In", text(activity, R.id.tvMainMenuSignIn));
        assertTrue(Harness.shown(activity) instanceof NewsListFragment);
        controller.destroy();
    }

    @Test
    public void sportsThatFailToLoadAtStartLoadAtTheNext() throws Exception {
        // The first launch runs against portal data without its "sports" entry, so no sport can
        // load at that start.
        Harness.portal(data -> data.remove("sports"));
        ActivityController<MainActivity> controller = Harness.launchNews();
        controller.destroy();

        // Finding Football for id 1 after the second launch shows the sports are requested again
        // at that start rather than staying empty from the first.
        Harness.data(null);
        controller = Harness.launchNews();
        assertEquals("Football", Sport.getSportById(1).getName());
        controller.destroy();
    }

    @Test
    public void startRedirectsOpenEventPageAndTaggedStory() {
        // The url_redirect query picks the screen by type and the record by objectId; event 304
        // must open ScheduleFragment with that id embedded as a form value in its page.
        ActivityController<MainActivity> controller = Harness.launch(new Intent().putExtra("url_redirect", "type=event&objectId=304"));
        Harness.waitFor("event page", () -> Harness.shown(controller.get()) instanceof ScheduleFragment);
        assertTrue(Harness.pageRead((WebView) controller.get().findViewById(R.id.wScheduleFragment)).contains("name='id' value='304'"));
        controller.destroy();

        ActivityController<MainActivity> tagged = Harness.launch(new Intent().putExtra("url_redirect", "type=tagnews&objectId=5"));
        Harness.waitFor("tagged story", () -> "Lions add transfer".equals(text(tagged.get(), R.id.tvNewsFragmentTitle)));
        tagged.destroy();
    }

    @Test
    public void menuOpensClosesAndForwardsTapsToRows() {
        ActivityController<MainActivity> controller = Harness.launchNews();
        MainActivity activity = controller.get();
        View menu = activity.findViewById(R.id.llMainMenu);
        View overlay = activity.findViewById(R.id.vMainMenuDragOverlay);
        RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) activity.findViewById(R.id.llMainLayout).getLayoutParams();

        // Opening pushes the main layout right by exactly the menu's width; the second click hides
        // the menu and resets the margin to 0.
        activity.findViewById(R.id.llMainMenuButton).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(menu.getLayoutParams().width, mainParams.leftMargin);
        activity.findViewById(R.id.llMainMenuButton).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(0, mainParams.leftMargin);

        // a short swipe leaves it open, a leftward swipe over 150 px closes it
        activity.findViewById(R.id.llMainMenuButton).performClick();
        Harness.idle();
        // A drag from x 300 to 200 covers 100 px, under the 150 px limit, so the menu stays; 300
        // to 100 covers 200 px and closes it.
        touch(overlay, 300, 400, 200, 400);
        assertEquals(View.VISIBLE, menu.getVisibility());
        touch(overlay, 300, 400, 100, 400);
        assertEquals(View.GONE, menu.getVisibility());

        // a tap on the overlay clicks the row under it
        activity.findViewById(R.id.llMainMenuButton).performClick();
        Harness.idle();
        View scores = activity.findViewById(R.id.tvMainMenuScores);
        // Centre of the Scores row from its left and top; down and up at the same point make a tap
        // rather than a swipe.
        float x = scores.getLeft() + scores.getWidth() / 2f;
        float y = scores.getTop() + scores.getHeight() / 2f;
        touch(overlay, x, y, x, y);
        Harness.waitFor("scores", () -> Harness.shown(activity) instanceof ScoresFragment);
        assertEquals(View.GONE, menu.getVisibility());
        // Only the chosen row takes the selected background; News, shown before, goes back to the
        // normal colour.
        assertEquals(activity.getResources().getColor(R.color.main_menu_background_selected), background(scores));
        assertEquals(activity.getResources().getColor(R.color.main_menu_background), background(activity.findViewById(R.id.tvMainMenuNews)));
        controller.destroy();
    }

    @Test
    public void unknownHostShowsOkayScreenAndOkayRetriesNews() {
        ActivityController<MainActivity> controller = Harness.launchNews();
        MainActivity activity = controller.get();

        // A request to a host that cannot be reached, made outside any screen, must still bring up
        // OkayDialogFragment, and its Okay button must bring the news back.
        MtsApi.downloadStream("http://nowhere.example/api/v1/portal/sport/list/");
        Harness.waitFor("okay screen", () -> Harness.shown(activity) instanceof OkayDialogFragment);
        activity.findViewById(R.id.btnOkay).performClick();
        Harness.waitFor("news", () -> Harness.shown(activity) instanceof NewsListFragment);
        controller.destroy();
    }

    /**
     * Returns null when the view is absent, so waitFor conditions can poll before a screen is
     * built.
     */
    static String text(MainActivity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    static int background(View view) {
        // Assumes a plain ColorDrawable background; any other drawable throws ClassCastException.
        return ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor();
    }

    static void touch(View view, float downX, float downY, float upX, float upY) {
        // Both events share one down time and the up comes 100 ms later at its own point, so equal
        // points make a tap and differing x values a horizontal swipe.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, downY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, upX, upY, 0));
        Harness.idle();
    }
}
