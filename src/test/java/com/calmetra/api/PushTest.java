/*
 * Drives the app's push handling under Robolectric. push turns key, value pairs into a GCM receive
 * broadcast, runs the GcmIntentService that broadcast starts and returns the notification it
 * posted. open hands that notification's content intent to MainActivity, and scheduleHtml and
 * title read back the screen that results. Every helper needs the mActivity made in setUp.
 */
package com.calmetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.calmetra.Harness;
import com.calmetra.MainActivity;
import com.calmetra.MtsApp;
import com.calmetra.NewsFragment;
import com.calmetra.R;
import com.calmetra.ScheduleFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import replacement.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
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

    /** Sends a GCM message as the host delivers it and runs the service it starts; returns the new notification. */
    private Notification push(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.selnedex");
        // Arguments are key, value pairs: push("type", "alert") puts the extra type=alert, and an
        // odd count throws on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counted first because the shadow keeps every notification posted during the test, so
        // only growth past this count marks a new one.
        int before = shadowOf(manager).size();
        mActivity.sendBroadcast(message);
        // Harness.idle comes before the lookup because Robolectric delivers the broadcast through
        // the main looper.
        Harness.idle();
        Intent started = shadowOf(mActivity.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the service is built and run on this
        // thread, and it posts before the list is read.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Null when the count did not grow, as the first test's last two pushes expect.
        return all.size() > before ? all.get(all.size() - 1) : null;
    }

    private Fragment open(Notification note) {
        // Delivers the notification's saved intent to the running activity as a new intent, as a
        // tap would.
        mController.newIntent(shadowOf(note.contentIntent).getSavedIntent());
        Harness.waitFor("screen", () -> MainActivity.GetCurrentFragment() != null && MainActivity.GetCurrentFragment().getView() != null);
        return MainActivity.GetCurrentFragment();
    }

    private String scheduleHtml() {
        // The page is read again after the wait, so the text returned may be newer than the one
        // that ended it.
        Harness.waitFor("event page", () -> Harness.pageRead((WebView) mActivity.findViewById(R.id.wScheduleFragment)) != null);
        return Harness.pageRead((WebView) mActivity.findViewById(R.id.wScheduleFragment));
    }

    private String title() {
        android.widget.TextView title = (android.widget.TextView) mActivity.findViewById(R.id.tvNewsFragmentTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void messagesOfThisPortalPostNotificationsThatOpenTheirScreens() {
        // An alert's title comes from teamType and its text from title.
        Notification alert = push("portalId", "11", "type", "alert", "team", "Eagles", "teamId", "101", "id", "0", "teamType", "Central High Eagles", "title", "Kickoff moved to 6 PM");
        assertEquals("Central High Eagles", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kickoff moved to 6 PM", alert.extras.getString(Notification.EXTRA_TEXT));

        Notification entry = push("portalId", "11", "type", "entry", "team", "Eagles", "teamId", "103", "id", "9303", "title", "Touchdown", "body", "Hawks 51 - 47");
        assertEquals("Eagles", entry.extras.getString(Notification.EXTRA_TITLE));
        // An entry joins title and body: "Touchdown" and "Hawks 51 - 47" give "Touchdown - Hawks
        // 51 - 47".
        assertEquals("Touchdown - Hawks 51 - 47", entry.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(open(entry) instanceof ScheduleFragment);
        // The page shows 302 rather than the message's 9303, so the entry id is translated on the
        // way; PortalServer's event/translate matches it against HomeEventId or AwayEventId.
        Harness.waitFor("translated", () -> scheduleHtml().contains("name='id' value='302'"));

        Notification event = push("portalId", "11", "type", "event", "team", "Wolves", "teamId", "102", "id", "304", "title", "Tomorrow", "body", "7 PM");
        assertEquals("Tomorrow - 7 PM", event.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(open(event) instanceof ScheduleFragment);
        Harness.waitFor("event", () -> scheduleHtml().contains("name='id' value='304'"));

        Notification tagged = push("portalId", "11", "type", "tagnews", "team", "Lions", "teamId", "104", "id", "5", "body", "Lions add transfer");
        assertEquals("Lions add transfer", tagged.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(open(tagged) instanceof NewsFragment);
        Harness.waitFor("story", () -> "Lions add transfer".equals(title()));

        // A news message and a message of portal 12 both post nothing.
        assertNull(push("portalId", "11", "type", "news", "team", "Eagles", "teamId", "101", "id", "1", "body", "x"));
        assertNull(push("portalId", "12", "type", "alert", "teamType", "Other", "title", "Not ours", "id", "0"));
    }

    @Test
    public void tokenRefreshRegistersTheNewTokenAndBroadcasts() {
        List<Intent> received = new ArrayList<Intent>();
        // Registered before the service runs so that its broadcast is not missed.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("registrationComplete"));

        Robolectric.buildService(GcmRegistrationIntentService.class).create().get().onHandleIntent(new Intent());
        Harness.idle();
        assertEquals(1, received.size());
        // PortalServer stores the registration under this device's id.
        assertEquals(Gcm.getRegistrationId(), PortalServer.pushRegistration(MtsApp.getDeviceId(mActivity)).optString("t"));
        assertTrue(Gcm.getRegistrationId().startsWith(Gcm.getSenderId() + ":"));
    }
}
