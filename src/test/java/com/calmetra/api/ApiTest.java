/*
 * Calls the com.calmetra.api classes and MtsApp helpers directly, with a launched MainActivity
 * serving only as context and dialog host. setUp adds one team to the portal data before
 * launching, so team search can match a name with an ampersand. Auth calls report through Recorder
 * and are awaited by polling, while list results are compared as id sets so their order does not
 * matter. tearDown restores the Play Services status, signs out and destroys the activity, undoing
 * static state the tests change.
 */
package com.calmetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmetra.Harness;
import com.calmetra.MainActivity;
import com.calmetra.MtsApp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import replacement.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Harness.portal(data -> {
            try {
                // Team 107 with sport 3 and an '&' in its name exists only for the search test.
                data.getJSONArray("teams").put(new JSONObject().put("Id", 107).put("Name", "Smith & Jones Academy").put("SportId", 3));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        mController = Harness.launchNews();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        // The Play Services status is static; leaving it failed would carry into later tests.
        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        User.signOut();
        mController.destroy();
    }

    /** Records what an IAuth call hands its callback. */
    private static class Recorder implements IAuthCallback {
        /**
         * Holds "pre", "success" or an error's description, in the order the callbacks arrive.
         */
        final List<String> mCalls = new ArrayList<String>();

        @Override
        public void onPreExecute() {
            mCalls.add("pre");
        }

        @Override
        public void onSuccess(AuthSuccess success) {
            mCalls.add("success");
        }

        @Override
        public void onError(AuthError error) {
            mCalls.add(error.getErrorDesc());
        }

        List<String> await() {
            // Returns once the latest entry is a result rather than "pre"; the list returned is
            // the live one.
            Harness.waitFor("callback", () -> mCalls.size() > 0 && !mCalls.get(mCalls.size() - 1).equals("pre"));
            return mCalls;
        }
    }

    /**
     * Sets drop order and duplicates, so the assertions hold however the API sorts.
     */
    private static Set<Long> ids(List<? extends News> stories) {
        Set<Long> ids = new HashSet<Long>();
        for (News story : stories) {
            ids.add(story.getId());
        }
        return ids;
    }

    private static Set<Long> eventIds(List<PortalEventsData> events) {
        Set<Long> ids = new HashSet<Long>();
        for (PortalEventsData event : events) {
            ids.add(event.getId());
        }
        return ids;
    }

    private static Set<Long> setOf(long... values) {
        Set<Long> set = new HashSet<Long>();
        for (long value : values) {
            set.add(value);
        }
        return set;
    }

    @Test
    public void mtsAuthSignsInAndRegistersWithItsOwnFieldChecks() {
        MtsAuth auth = new MtsAuth();
        Recorder right = new Recorder();
        // A valid sign-in reports pre then success in the background, so the result must be
        // awaited.
        auth.signIn("jamie@example.com", "eagles1", right);
        assertEquals(Arrays.asList("pre", "success"), right.await());
        User.signOut();

        Recorder wrong = new Recorder();
        auth.signIn("jamie@example.com", "nope", wrong);
        assertEquals(Arrays.asList("pre", "Invalid Email or Password"), wrong.await());
        Recorder empty = new Recorder();
        // An empty email fails at once, before onPreExecute, so mCalls is read without waiting.
        auth.signIn("", "eagles1", empty);
        assertEquals(Arrays.asList("Invalid Email or Password"), empty.mCalls);

        Recorder noPassword = new Recorder();
        // A password of one space counts as missing.
        auth.register("new@example.com", " ", " ", "New", "Fan", "", false, noPassword);
        assertEquals(Arrays.asList("An Email and Password are required"), noPassword.mCalls);
        Recorder unequal = new Recorder();
        auth.register("new@example.com", "pw1", "pw2", "New", "Fan", "", false, unequal);
        assertEquals(Arrays.asList("Your passwords must match"), unequal.mCalls);

        Recorder registered = new Recorder();
        // A successful register reports only success with no pre entry, leaves the user signed in,
        // and the new account can sign in again with its last name stored.
        auth.register("new@example.com", "pw1", "pw1", "New", "Fan", "", true, registered);
        assertEquals(Arrays.asList("success"), registered.await());
        assertTrue(User.isSignedIn());
        User.signOut();
        Recorder again = new Recorder();
        auth.signIn("new@example.com", "pw1", again);
        assertEquals(Arrays.asList("pre", "success"), again.await());
        assertEquals("Fan", User.getLastName());
    }

    @Test
    public void teamNewsHoldsOnlyTheSignedInUsersTeams() {
        assertTrue(User.signIn("jamie@example.com", "eagles1"));
        // Only news of the signed-in user's teams appears: ids 1, 3, 6, 9, 12, 15 and 20.
        assertEquals(setOf(1, 3, 6, 9, 12, 15, 20), ids(TeamNews.getTeamNews()));
        // getById still finds story 5, which is not among those ids, so lookup is not limited to
        // that list.
        assertEquals("Lions add transfer", TeamNews.getById(5).getTitle());
    }

    @Test
    public void top10IsRatedHighestFirstFilteredAndPaged() {
        List<PortalNews> top = PortalNews.getTop10PortalNews();
        assertEquals(10, top.size());
        for (int i = 1; i < top.size(); i++) {
            // Each rating is at least the next one, so the list runs highest first.
            assertTrue(top.get(i - 1).getRating() >= top.get(i).getRating());
        }
        assertEquals(setOf(2, 5, 8, 11, 14), ids(PortalNews.getTop10PortalNews(FilterType.SPORT, 2)));
        assertEquals(setOf(3, 6, 9, 12, 15), ids(PortalNews.getTop10PortalNews(FilterGender.GIRLS)));
        // Adding the boys filter to sport 2 leaves the same five stories as sport 2 alone.
        assertEquals(setOf(2, 5, 8, 11, 14), ids(PortalNews.getTop10PortalNews(FilterType.SPORT, 2, FilterGender.BOYS)));
        // The two-number form takes one-based positions 4 to 6 inclusive, the same stories as
        // subList(3, 6), indices 3 to 5.
        assertEquals(ids(top.subList(3, 6)), ids(PortalNews.getTop10PortalNews(4, 6)));
    }

    @Test
    public void myTeamScoresHoldTheUsersTeamsInsideTheRange() {
        assertTrue(User.signIn("jamie@example.com", "eagles1"));
        Calendar today = Calendar.getInstance();
        // The range is inclusive: today alone gives event 303, and yesterday through tomorrow,
        // passed as MM-dd-yy text, adds 301 and 304.
        assertEquals(setOf(303), eventIds(PortalEventsData.getMyTeamScores(null, today, today)));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("MM-dd-yy");
        assertEquals(setOf(301, 303, 304), eventIds(PortalEventsData.getMyTeamScores(null, format.format(yesterday.getTime()), format.format(tomorrow.getTime()))));
    }

    @Test
    public void teamSearchAndTeamInfo() {
        // Search ignores case: EAGLES matches two teams, and the first result's fields are checked
        // together.
        List<SearchResult> eagles = SearchResult.findTeams("EAGLES");
        assertEquals(2, eagles.size());
        SearchResult first = eagles.get(0);
        assertEquals(Arrays.asList(101L, "Central High Eagles", true, 1, 1, 1),
                Arrays.asList(first.getTeamId(), first.getTeamName(), first.hasLogo(), first.getSportId(), first.getGender(), first.getLevel()));
        // "lady eagles" ranks team 105 first, and a phrase with no match gives an empty list, not
        // null.
        assertEquals(105L, SearchResult.findTeams("lady eagles").get(0).getTeamId());
        assertEquals(107L, SearchResult.findTeams("Smith & Jones").get(0).getTeamId());
        assertTrue(SearchResult.findTeams("Nobody").isEmpty());

        TeamInfo info = TeamInfo.getTeamInfo(102);
        assertEquals(Arrays.asList(102L, "Westside Wolves", "Wolves", "Springfield", "America/Chicago", "WSW", "westside-wolves", 1, 1, 1, 12L, 7L, 3L),
                Arrays.asList(info.getId(), info.getName(), info.getAlias(), info.getLocale(), info.getTimezoneId(), info.getAbbreviation(),
                        info.getUrlName(), info.getGender(), info.getLevel(), info.getSportId(), info.getSchoolId(), info.getLeagueId(), info.getGroupId()));
        // An unknown team id gives null rather than an empty TeamInfo.
        assertNull(TeamInfo.getTeamInfo(999));
    }

    @Test
    public void imagesInfoBitmapsAndDownloadPaths() {
        MtsImage image = MtsImage.getImageInfo(201);
        assertEquals(Arrays.asList(201L, 500L, 9L, 30L, 2026L, 11L, "Photo 1", "Game photo 1", "photo1.jpg", 0, 0, "Staff photographer"),
                Arrays.asList(image.getImageId(), image.getEntityId(), image.getCreatedBy(), image.getAlbumId(), image.getSeasonId(),
                        image.getPortalContainer(), image.getTitle(), image.getDescription(), image.getFilename(), image.getCheers(),
                        image.getBadFlags(), image.getCredit()));
        Calendar uploaded = image.getUploadDate().getCalendar();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The fixture's upload falls on yesterday at hour 9.
        assertEquals(Arrays.asList(yesterday.get(Calendar.DAY_OF_YEAR), 9), Arrays.asList(uploaded.get(Calendar.DAY_OF_YEAR), uploaded.get(Calendar.HOUR_OF_DAY)));

        // getImage sets the bitmap read back through getImage() on the same object; MEDIUM here
        // yields 320 by 200.
        MtsImage.getImage(image, MtsImage.ImageSize.MEDIUM);
        assertEquals(Arrays.asList(320, 200), Arrays.asList(image.getImage().getWidth(), image.getImage().getHeight()));
        assertEquals("image/201/2/500/9/0/11", MtsImage.getDownloadUrl(image, MtsImage.ImageSize.FULL));

        // An image the portal does not know leaves its bitmap null, and its info lookup returns
        // null.
        MtsImage unknown = new MtsImage(999, 500, 9, 30, 2026, 11, "", "", "", 0, 0, null, "");
        MtsImage.getImage(unknown, MtsImage.ImageSize.THUMB);
        assertNull(unknown.getImage());
        assertNull(MtsImage.getImageInfo(999));
    }

    @Test
    public void menuItemButtonTakesTheNavigationButtonsLayout() {
        TextView button = (TextView) MenuItem.createButton("X").getView(mActivity);
        assertEquals("X", button.getText().toString());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        // The button fills the width, wraps its height and keeps a bottom margin of 1.
        assertEquals(Arrays.asList(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1),
                Arrays.asList(params.width, params.height, params.bottomMargin));
    }

    @Test
    public void appHelpers() {
        // One call percent-decodes, drops the backslashes before quotes and turns HTML entities
        // into characters, with &nbsp; becoming a plain space.
        assertEquals("Café 'x' \"y\" <b> & c", MtsApp.decodeAndUnescape("Caf%C3%A9 \\'x\\' \\\"y\\\" &lt;b&gt; &amp;&nbsp;c"));
        StringBuilder cardinals = new StringBuilder();
        // The suffix follows the last digit except for 11 to 13, and 111 ends in 11, so it also
        // takes th.
        for (int n : new int[] { 1, 2, 3, 4, 11, 12, 13, 21, 111 }) {
            cardinals.append(n).append(MtsApp.getCardinal(n)).append(' ');
        }
        assertEquals("1st 2nd 3rd 4th 11th 12th 13th 21st 111th ", cardinals.toString());
        // A valid address needs an @ and a dot after it.
        assertEquals(Arrays.asList(true, false, false),
                Arrays.asList(MtsApp.isValidEmail("a.b@example.com"), MtsApp.isValidEmail("a@b"), MtsApp.isValidEmail("ab.example.com")));
        assertEquals(Arrays.asList("http://portal.example/", "https://x.example/", "http://x.example/"),
                Arrays.asList(MtsApp.formatUrl("portal.example"), MtsApp.formatUrl("https://x.example/"), MtsApp.formatUrl("http://x.example")));

        // With no ANDROID_ID a value is still returned and stays the same on the next call; once
        // ANDROID_ID is set, it is returned as is.
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String deviceId = MtsApp.getDeviceId(mActivity);
        assertNotNull(deviceId);
        assertEquals(deviceId, MtsApp.getDeviceId(mActivity));
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", MtsApp.getDeviceId(mActivity));

        Point size = MtsApp.getDeviceSize(mActivity);
        // The Robolectric screen is 320 by 470, and the test build reports version 1.
        assertEquals(Arrays.asList(320, 470), Arrays.asList(size.x, size.y));
        assertEquals(1, MtsApp.getAppVersion(mActivity));
    }

    @Test
    public void queryBuilderSplitsAndBuilds() {
        // The empty segment, "broken" with no '=' and "=v" with no key are skipped; repeated keys
        // keep their values in order, and values are percent-decoded.
        QueryBuilder query = QueryBuilder.splitQuery("?&a=1&b=x%20y&a=2&broken&=v");
        assertEquals(Arrays.asList("1", "2"), query.getParams("a"));
        assertEquals("x y", query.getParam("b"));
        assertFalse(query.containsKey("broken"));
        // A query with no usable pair yields null rather than an empty builder.
        assertNull(QueryBuilder.splitQuery("?a"));

        QueryBuilder built = new QueryBuilder();
        built.addParam("k", "v1");
        built.addParam("k", "v2");
        // toString joins pairs with '&' and keeps repeated keys.
        assertEquals("k=v1&k=v2", built.toString());
    }

    @Test
    public void requestBuilderEncodesPlainValuesAndEncryptsForThePortal() throws Exception {
        // Plain requests URL-encode values, space as '+' and '&' as %26, and leave out '?' when
        // there are no parameters.
        assertEquals("portal/teams/search/?phrase=a+b%26c",
                new RequestBuilder("portal/teams/search/", false).addParam("phrase", "a b&c").getFullRequestString());
        assertEquals("portal/sport/list/", new RequestBuilder("portal/sport/list/", false).getFullRequestString());

        // With encryption the path stays readable and all after '?' is one encrypted string;
        // decrypting it gives the raw pair, '@' not percent-encoded.
        String encrypted = new RequestBuilder("user/auth/get/", true).addParam("e", "jamie@example.com").getFullRequestString();
        assertTrue(encrypted.startsWith("user/auth/get/?"));
        assertEquals("e=jamie@example.com", PortalServer.decrypt(encrypted.substring("user/auth/get/?".length())));
    }

    @Test
    public void checkForErrorsShowsARecoverablePlayServicesErrorOnce() {
        // With the default successful status there is nothing to report.
        assertFalse(Gcm.checkForErrors(mActivity));

        GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        // While Play Services needs an update, turning notifications on leaves them off.
        Gcm.turnOnNotifications();
        assertFalse(Gcm.notificationsEnabled());
        // The first check reports the recoverable error and shows a dialog; the second returns
        // false, so the dialog is shown only once.
        assertTrue(Gcm.checkForErrors(mActivity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Gcm.checkForErrors(mActivity));
    }
}
