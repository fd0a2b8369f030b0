/*
 * Exercises the news list, single stories, image sliders and the paywall in MainActivity, all
 * against portal data rewritten by withStories. portalWithStories installs that data before a
 * launch, and openStory reaches one story through a tagnews redirect and returns its fragment.
 * Some tests hold the PortalServer class lock around a lifecycle change to keep a fetch pending
 * while the screen stops, then check the data still appears after resuming. The shared mController
 * is destroyed and the user signed out after every test.
 */
package com.calmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calmetra.api.User;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import replacement.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Set by each test that launches; tearDown destroys it only when non-null.
     */
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        if (mController != null) {
            mController.destroy();
        }
        // User state is static, so signing out keeps one test's account from reaching the next.
        User.signOut();
    }

    /** 23 stories an hour apart (story 1 newest), then 2 featured ones with images; paywall after 60 minutes. */
    private static void portalWithStories(boolean paywalled) throws Exception {
        Harness.portal(data -> withStories(data, paywalled, "Story 1"));
    }

    private static void withStories(JSONObject data, boolean paywalled, String firstTitle) {
        try {
            JSONArray news = new JSONArray();
            // Ids run 1 to 25; 24 and 25 are featured, and those two plus story 2 carry image ids
            // 201 and 202, which is why story 2 opens a two-image slider.
            for (int i = 1; i <= 25; i++) {
                // Hour is 23 - i % 24 and the day 28 - i / 24: story 1 gets hour 22 (10:00 PM),
                // story 2 hour 21, story 23 hour 0, and 24 and 25 roll back a day to hours 23 and
                // 22. The body mixes escaped entities with a real link, which the story screen
                // must decode once and strip to its text.
                news.put(new JSONObject().put("Id", i).put("Title", i == 1 ? firstTitle : "Story " + i).put("Summary", "Summary " + i)
                        .put("Body", "<p>Fish &amp; chips &lt;b&gt;hot&lt;/b&gt; <a href=\"http://x.example/\">Read more</a></p>")
                        .put("AuthorInfo", new JSONObject().put("Id", 1).put("Name", "Author " + i))
                        .put("PostDate", String.format("2026-11-%02dT%02d:00:00", 28 - i / 24, 23 - i % 24)).put("Type", 1)
                        .put("isFeatured", i > 23).put("ImageIds", i > 23 || i == 2 ? new JSONArray().put(201).put(202) : new JSONArray()));
            }
            data.put("news", news);
            // The paywall flag and its 60-minute window sit on the portal object, so the same
            // stories serve both paywalled and open tests.
            data.getJSONObject("portal").put("IsNewsPaywalled", paywalled).put("PaywallNewsMins", 60);
        } catch (JSONException e) {
            // Rethrown unchecked so withStories can run inside the data-edit lambdas given to
            // Harness.portal and Harness.data.
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits until the title is both set and visible; the result is cast, so a redirect that lands
     * on another screen fails here.
     */
    private NewsFragment openStory(long id) {
        mController = Harness.launch(new Intent().putExtra("url_redirect", "type=tagnews&objectId=" + id));
        Harness.waitFor("story", () -> MainActivityTest.text(mController.get(), R.id.tvNewsFragmentTitle) != null
                && mController.get().findViewById(R.id.tvNewsFragmentTitle).getVisibility() == View.VISIBLE);
        return (NewsFragment) Harness.shown(mController.get());
    }

    @Test
    public void newsListShowsFeaturedSliderThenPagesOfTenAndOpensStories() throws Exception {
        portalWithStories(false);
        mController = Harness.launchNews();
        MainActivity activity = mController.get();
        ViewPager slider = (ViewPager) activity.findViewById(R.id.vpFeaturedNewsSliderWrapper);
        Harness.waitFor("slider", () -> slider.getAdapter() != null);
        // Only stories 24 and 25 are featured, giving two slider pages and one dot per page.
        assertEquals(2, slider.getAdapter().getCount());
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.llFeaturedNewsBoxDotWrapper)).getChildCount());

        ListView list = (ListView) activity.findViewById(R.id.ptrlvNewsList);
        // The ListView's own adapter wraps the stories with header and footer rows, so counts and
        // rows are read from the wrapped adapter.
        ListAdapter stories = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(10, stories.getCount());
        // Row texts in order: title, author, post date formatted from hour 22, summary.
        assertEquals(Arrays.asList("Story 1", "Author 1", "Nov 28, 2026 10:00 PM", "Summary 1"),
                Harness.texts(stories.getView(0, null, list)));
        assertEquals("Story 10", Harness.texts(stories.getView(9, null, list)).get(0));

        // reaching the end loads the next ten, then the short last page, then nothing more
        for (int expected : new int[] { 20, 23, 23 }) {
            // Selecting the last row, footer included, reaches the end of the list and asks for
            // the next page.
            list.setSelection(list.getCount() - 1);
            // After 10 comes 20, then 23 (the 25 stories without the two featured ones), and the
            // third pass must stay at 23 with no footer, showing nothing more is requested.
            Harness.waitFor(expected + " stories", () -> stories.getCount() == expected && list.getFooterViewsCount() == 0);
        }
        assertEquals("Story 23", ((com.calmetra.api.News) stories.getItem(22)).getTitle());

        // List positions count the header row, so position 3 is index 2 of the wrapped adapter,
        // Story 3.
        list.performItemClick(null, 3, list.getAdapter().getItemId(3));
        Harness.waitFor("story", () -> Harness.shown(activity) instanceof NewsFragment);
        assertEquals("Story 3", MainActivityTest.text(activity, R.id.tvNewsFragmentTitle));
    }

    @Test
    public void newsListLeftWhileFetchingFetchesOnReturnAndAfterExpiry() throws Exception {
        portalWithStories(false);
        mController = Harness.launchNews();
        MainActivity activity = mController.get();
        // Clearing the static refresh time makes the next news view fetch rather than reuse what
        // it has.
        Harness.setStatic(NewsListFragment.class, "mLastRefresh", null);
        // The switch to news and the stop happen while this thread holds the PortalServer class
        // lock, so server work taking the same lock cannot finish first and the fetch is left
        // pending.
        synchronized (PortalServer.class) {
            activity.ChangeFragment(MainActivity.MainMenuButtons.News);
            Harness.idle();
            mController.pause().stop();
        }
        // Restarting must bring back both the list and the slider even though the fetch was cut
        // off.
        mController.restart().resume();
        Harness.waitFor("news again", () -> activity.findViewById(R.id.ptrlvNewsList).getVisibility() == View.VISIBLE);
        Harness.waitFor("slider again", () -> ((ViewPager) activity.findViewById(R.id.vpFeaturedNewsSliderWrapper)).getAdapter() != null);

        // once the cache expires a new view shows the portal's news as it is now
        Harness.data(data -> withStories(data, false, "Story 1 updated"));
        // A refresh time one minute old counts as expired, so this ChangeFragment fetches again
        // and the first row shows the changed title.
        Calendar expired = Calendar.getInstance();
        expired.add(Calendar.MINUTE, -1);
        Harness.setStatic(NewsListFragment.class, "mLastRefresh", expired);
        activity.ChangeFragment(MainActivity.MainMenuButtons.News);
        Harness.waitFor("updated story", () -> activity.findViewById(R.id.ptrlvNewsList).getVisibility() == View.VISIBLE
                && "Story 1 updated".equals(MainActivityTest.text(activity, R.id.tvNewsStoryTitle)));
    }

    @Test
    public void storyByIdShowsTitleDateCleanBodyAndImages() throws Exception {
        portalWithStories(false);
        openStory(2);
        MainActivity activity = mController.get();

        assertEquals("Story 2", MainActivityTest.text(activity, R.id.tvNewsFragmentTitle));
        // Story 2 was posted at hour 21, shown as 9:00 PM.
        assertEquals("Nov 28, 2026 9:00 PM", MainActivityTest.text(activity, R.id.tvNewsDate));
        WebView body = (WebView) activity.findViewById(R.id.wvNewsFragmentBody);
        // The WebView gets the body with entities decoded a single time and the anchor reduced to
        // its text.
        assertEquals("<p>Fish & chips <b>hot</b> Read more</p>", shadowOf(body).getLastLoadDataWithBaseURL().data);
        // The slider view may not exist until the fragment builds it, so both the view and its
        // adapter are polled.
        Harness.waitFor("image slider", () -> activity.findViewById(R.id.vpImageSliderWrapper) != null
                && ((ViewPager) activity.findViewById(R.id.vpImageSliderWrapper)).getAdapter() != null);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.vpImageSliderWrapper)).getAdapter().getCount());
    }

    @Test
    public void storyLeftWhileFetchingIsFetchedOnReturn() throws Exception {
        portalWithStories(false);
        // A throwaway launch followed by drainTasks finishes start-up loading before the story
        // launch below.
        Harness.launchNews().destroy();
        Harness.drainTasks();
        // With the lock held the story fetch cannot complete; the activity is stopped and its
        // state saved while the fetch is still open.
        synchronized (PortalServer.class) {
            mController = Harness.launch(new Intent().putExtra("url_redirect", "type=tagnews&objectId=2"));
            Harness.waitFor("story screen", () -> MainActivity.GetCurrentFragment().isResumed());
            mController.pause().stop().saveInstanceState(new Bundle());
        }
        // Once the lock is released, the sleep and idle let the pending fetch finish while the
        // activity is stopped; resuming must still show story 2.
        Thread.sleep(500);
        Harness.idle();
        mController.restart().resume();
        Harness.waitFor("story", () -> "Story 2".equals(MainActivityTest.text(mController.get(), R.id.tvNewsFragmentTitle))
                && mController.get().findViewById(R.id.tvNewsFragmentTitle).getVisibility() == View.VISIBLE);
    }

    @Test
    public void storyAndNewsSlidersComeBackAfterARotation() throws Exception {
        portalWithStories(false);
        openStory(2);
        Harness.waitFor("image slider", () -> mController.get().findViewById(R.id.vpImageSliderWrapper) != null
                && ((ViewPager) mController.get().findViewById(R.id.vpImageSliderWrapper)).getAdapter() != null);
        // recreate destroys and rebuilds the activity as a rotation does; the image slider must
        // come back with both images.
        mController.recreate();
        Harness.waitFor("image slider again", () -> mController.get().findViewById(R.id.vpImageSliderWrapper) != null
                && ((ViewPager) mController.get().findViewById(R.id.vpImageSliderWrapper)).getAdapter() != null);
        Harness.idle();
        assertEquals(2, ((ViewPager) mController.get().findViewById(R.id.vpImageSliderWrapper)).getAdapter().getCount());
        // Every restored fragment must be visible, so no copy of the old screen stays attached
        // behind the new one; null entries are allowed because the fragment list can hold them.
        for (Fragment fragment : mController.get().getSupportFragmentManager().getFragments()) {
            assertTrue(fragment + " left behind", fragment == null || fragment.isVisible());
        }

        mController.destroy();
        mController = Harness.launchNews();
        // The featured slider is judged by its laid-out pages, so both featured stories must be
        // present before and after recreation.
        Harness.waitFor("news slider", () -> mController.get().findViewById(R.id.vpFeaturedNewsSliderWrapper) != null
                && ((ViewPager) mController.get().findViewById(R.id.vpFeaturedNewsSliderWrapper)).getChildCount() == 2);
        mController.recreate();
        Harness.waitFor("news slider again", () -> mController.get().findViewById(R.id.vpFeaturedNewsSliderWrapper) != null
                && ((ViewPager) mController.get().findViewById(R.id.vpFeaturedNewsSliderWrapper)).getChildCount() == 2);
        Harness.idle();
    }

    @Test
    public void imageSliderLoadsEachImageAndMovesTheDot() throws Exception {
        portalWithStories(false);
        openStory(2);
        MainActivity activity = mController.get();
        Harness.waitFor("image slider", () -> activity.findViewById(R.id.vpImageSliderWrapper) != null
                && ((ViewPager) activity.findViewById(R.id.vpImageSliderWrapper)).getAdapter() != null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpImageSliderWrapper);
        LinearLayout dots = (LinearLayout) activity.findViewById(R.id.llImageSliderDotWrapper);

        // An ImageView gets a drawable only after its image loads, so both pages are polled.
        Harness.waitFor("both images", () -> pager.getChildCount() == 2
                && ((ImageView) pager.getChildAt(0).findViewById(R.id.ivimageSliderImage)).getDrawable() != null
                && ((ImageView) pager.getChildAt(1).findViewById(R.id.ivimageSliderImage)).getDrawable() != null);
        assertEquals(2, dots.getChildCount());
        int accent = activity.getResources().getColor(R.color.app_accent_color);
        // The selected dot takes the accent colour; after moving to page 1 the first dot turns
        // #eeeeee and the second takes the accent.
        assertEquals(accent, ((ColorDrawable) dots.getChildAt(0).getBackground()).getColor());

        pager.setCurrentItem(1);
        Harness.idle();
        assertEquals(Color.parseColor("#eeeeee"), ((ColorDrawable) dots.getChildAt(0).getBackground()).getColor());
        assertEquals(accent, ((ColorDrawable) dots.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void paywallGatesOldStoriesUntilASubscriberSignsIn() throws Exception {
        portalWithStories(true);
        openStory(3);
        MainActivity activity = mController.get();
        // Signed out, story 3 falls behind the paywall: the body is hidden and Register, Subscribe
        // and Login all show.
        assertEquals(View.GONE, activity.findViewById(R.id.wvNewsFragmentBody).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPaywallBlock).getVisibility());
        for (int button : new int[] { R.id.btnRegister, R.id.btnSubscribe, R.id.btnLogin }) {
            assertEquals(View.VISIBLE, activity.findViewById(button).getVisibility());
        }

        activity.findViewById(R.id.btnRegister).performClick();
        Harness.waitFor("register", () -> Harness.shown(activity) instanceof RegisterFragment);
        // Pops the register screen to return to the gated story before trying Login.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Harness.idle();

        activity.findViewById(R.id.btnLogin).performClick();
        Harness.waitFor("sign in", () -> Harness.shown(activity) instanceof SignInFragment);
        // Signing in through the screen must lead back to the same story with the body shown and
        // the block hidden.
        AccountTest.signInThroughScreen(activity, "jamie@example.com", "eagles1");
        Harness.waitFor("story again", () -> Harness.shown(activity) instanceof NewsFragment
                && activity.findViewById(R.id.wvNewsFragmentBody).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.llPaywallBlock).getVisibility());
        mController.destroy();

        // signed in without a subscription: only Subscribe
        User.signOut();
        // Signs in directly, without a screen, before the story is reopened.
        assertTrue(User.signIn("sam@example.com", "wolves2"));
        openStory(3);
        List<Integer> shown = Arrays.asList(mController.get().findViewById(R.id.btnRegister).getVisibility(),
                mController.get().findViewById(R.id.btnSubscribe).getVisibility(),
                mController.get().findViewById(R.id.btnLogin).getVisibility());
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), shown);
    }
}
