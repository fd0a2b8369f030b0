/*
 * Static helpers shared by the Robolectric tests. portal and data load the JSON file named by the
 * stub.data system property into the replacement server, optionally edited first. freshProcess
 * resets the app's static fields by reflection so a relaunch behaves like a new process. launch
 * and launchNews build MainActivity and wait for its first screen. waitFor, idle and drainTasks
 * let a test wait on the main looper and on background tasks, while shown, texts and pageRead read
 * what the screen shows. The usual order is portal, then launchNews.
 */
package com.calmetra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calmetra.api.Gcm;
import com.calmetra.api.PortalSettingsData;
import com.calmetra.api.Sport;
import com.calmetra.api.User;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import replacement.PortalServer;

/**
 * Test helpers: the portal replacement with data, the app's process-wide state as a fresh process
 * has it, the activity as the launcher starts it, and waits for the app's background work.
 */
public final class Harness {
    private Harness() {
    }

    /** Starts the replacement with the shipped data, changed by edit, and forgets cached app state. */
    public static void portal(Consumer<JSONObject> edit) throws Exception {
        // Data is loaded before the caches are cleared, so the next launch fetches this data
        // instead of reusing cached settings, sports or news.
        data(edit);
        freshProcess();
    }

    /** Loads the shipped data, changed by edit, into the running replacement. */
    public static void data(Consumer<JSONObject> edit) throws Exception {
        PortalServer.start();
        // The whole file is read as UTF-8 text on every call, so edits never touch the file and
        // each call starts from the shipped data.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8));
        if (edit != null) {
            edit.accept(data);
        }
        PortalServer.load(data.toString());
    }

    /** Static state that a new app process starts without. */
    public static void freshProcess() throws Exception {
        // Names must match the declared static fields exactly, or getDeclaredField throws
        // NoSuchFieldException. The news lists are reset to empty lists rather than null, and
        // User's id to -1.
        setStatic(Sport.class, "mSportMap", null);
        setStatic(PortalSettingsData.class, "mPortalSettings", null);
        setStatic(NewsListFragment.class, "mLastRefresh", null);
        setStatic(NewsListFragment.class, "mNews", new ArrayList<Object>());
        setStatic(NewsListFragment.class, "mFeaturedNews", new ArrayList<Object>());
        setStatic(User.class, "mId", -1L);
        setStatic(User.class, "mIsSubscribed", false);
        setStatic(User.class, "mLastSignInRequest", null);
        setStatic(Gcm.class, "mRegistrationId", null);
        setStatic(Gcm.class, "mEnabled", false);
        setStatic(MainActivity.class, "mMainMenuOpen", false);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible allows private fields to be written, and set with a null target works only
        // for static fields.
        field.setAccessible(true);
        field.set(null, value);
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        // Null stands for the plain ACTION_MAIN intent a launcher sends.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
        }
        // setup runs create, start, postCreate, resume and visible. The wait that follows covers a
        // first fragment that is set by later queued work.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor("start", () -> MainActivity.GetCurrentFragment() != null);
        return controller;
    }

    /** Launches and waits until the News screen shows its list. */
    public static ActivityController<MainActivity> launchNews() {
        ActivityController<MainActivity> controller = launch(null);
        // Done only when the news list itself is visible, not just when the fragment and its view
        // exist.
        waitFor("news list", () -> MainActivity.GetCurrentFragment() instanceof NewsListFragment
                && MainActivity.GetCurrentFragment().getView() != null
                && MainActivity.GetCurrentFragment().getView().findViewById(R.id.ptrlvNewsList).getVisibility() == View.VISIBLE);
        return controller;
    }

    /** Waits until the background tasks queued so far (AsyncTask runs them one at a time) have run. */
    public static void drainTasks() throws Exception {
        // execute uses the serial executor, so get returns only after earlier serial tasks. Tasks
        // started on another executor are not waited for.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get();
    }

    /** The page as the WebView reads it: loadData takes its text as a data: URL, where a '#' starts the fragment. */
    public static String pageRead(WebView web) {
        // Content given with a base URL is returned whole, since it is not read as a data: URL.
        if (shadowOf(web).getLastLoadDataWithBaseURL() != null) {
            return shadowOf(web).getLastLoadDataWithBaseURL().data;
        }
        String data = shadowOf(web).getLastLoadData() == null ? null : shadowOf(web).getLastLoadData().data;
        // For example, "abc#x" reads as "abc". Text without '#', or null, comes back unchanged.
        return data == null || !data.contains("#") ? data : data.substring(0, data.indexOf('#'));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 seconds, running the main looper's queued work before
        // each check, and fails the test on timeout.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The fragment shown last in flMainFrag. */
    public static Fragment shown(MainActivity activity) {
        Fragment shown = null;
        // Only fragments whose view is a direct child of flMainFrag count. When several are
        // visible, the last one in the manager's list wins, and the result is null if none are.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible() && fragment.getView() != null
                    && fragment.getView().getParent() == activity.findViewById(R.id.flMainFrag)) {
                shown = fragment;
            }
        }
        return shown;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so a blank field shifts the positions of the texts after it.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
