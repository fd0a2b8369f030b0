/*
 * Robolectric tests that drive the account flows through the real screens against the local portal
 * replacement. They cover sign in with wrong and right passwords, the register form's checks and
 * account creation, Facebook registration, sign out across a restart, a saved sign-in outliving a
 * start without the portal, and push registration. setUp gives each test fresh data and process
 * state with News shown. tearDown puts back a CalkinsAuth provider, clears the Facebook profile
 * and the user, and destroys the activity, so a test that swaps these does not affect the next
 * one.
 */
package com.calmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.calmetra.api.CalkinsAuth;
import com.calmetra.api.Gcm;
import com.calmetra.api.MtsAuth;
import com.calmetra.api.User;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import replacement.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Tests that restart the app replace this controller, so tearDown destroys whichever one is
     * current.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Data and static state are reset before launching, so the launch fetches this data
        // instead of values cached by an earlier test.
        Harness.portal(null);
        mController = Harness.launchNews();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        // Tests assign MtsApp.mAuthProvider directly, and this restores the provider the other
        // tests expect.
        MtsApp.mAuthProvider = new CalkinsAuth("bni");
        LoginManager.getInstance().setProfile(null);
        User.signOut();
        mController.destroy();
    }

    /**
     * Types both fields and clicks Sign In without waiting for the outcome. Callers wait for the
     * toast or the next screen.
     */
    static void signInThroughScreen(MainActivity activity, String identity, String password) {
        ((EditText) activity.findViewById(R.id.etUsername)).setText(identity);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btnSignIn).performClick();
    }

    /**
     * Clicks a main menu row and waits until the shown fragment is an instance of screen. The
     * class's simple name labels a timeout.
     */
    private void openMenuRow(int row, Class<?> screen) {
        mActivity.findViewById(row).performClick();
        Harness.waitFor(screen.getSimpleName(), () -> screen.isInstance(Harness.shown(mActivity)));
    }

    /**
     * Fills the six register fields, pairing the two arrays by index, and then submits. On the
     * register screen the submit button also has the id btnSignIn.
     */
    private void register(String email, String username, String password, String confirm, String first, String last) {
        int[] fields = { R.id.etEmail, R.id.etUsername, R.id.etPassword, R.id.etConfirmPassword, R.id.etFirstname, R.id.etLastname };
        String[] values = { email, username, password, confirm, first, last };
        for (int i = 0; i < fields.length; i++) {
            ((EditText) mActivity.findViewById(fields[i])).setText(values[i]);
        }
        mActivity.findViewById(R.id.btnSignIn).performClick();
    }

    // typed text dark and hints a lighter, still readable grey on the forms' white background
    private void assertFieldsReadable(int... fields) {
        // Typed text must reach a contrast of 7 against white. Hints need at least 4.5 and must
        // stay strictly below the typed text.
        for (int field : fields) {
            EditText text = (EditText) mActivity.findViewById(field);
            double typed = contrastOnWhite(text.getCurrentTextColor());
            double hint = contrastOnWhite(text.getCurrentHintTextColor());
            assertTrue("text of " + text.getHint() + ": " + typed, typed >= 7);
            assertTrue("hint " + text.getHint() + ": " + hint, hint >= 4.5 && hint < typed);
        }
    }

    private static double contrastOnWhite(int color) {
        // White has luminance 1, so the contrast is (1 + 0.05) / (L + 0.05). Black gives 1.05 /
        // 0.05 = 21, and L = 0.18 gives about 4.57. Any colour that is not fully opaque scores 0
        // and fails both checks.
        return Color.alpha(color) == 255 ? 1.05 / (Color.luminance(color) + 0.05) : 0;
    }

    private void waitForToast(String text) {
        // Only the newest toast is compared, so an expected text equal to the previous toast would
        // match at once. Consecutive waits therefore use different messages.
        Harness.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signInWithRightPasswordOnlyTurnsTheMenuRowToSignOut() {
        openMenuRow(R.id.tvMainMenuSignIn, SignInFragment.class);
        // The wrong password must leave the user signed out and the menu row unchanged before the
        // right password is tried.
        signInThroughScreen(mActivity, "jamie@example.com", "wrong");
        waitForToast("Invalid Username or Password");
        assertFalse(User.isSignedIn());
        assertEquals("Sign In", MainActivityTest.text(mActivity, R.id.tvMainMenuSignIn));

        signInThroughScreen(mActivity, "jamie@example.com", "eagles1");
        Harness.waitFor("news", () -> Harness.shown(mActivity) instanceof NewsListFragment);
        assertTrue(User.isSignedIn());
        assertEquals("Sign Out", MainActivityTest.text(mActivity, R.id.tvMainMenuSignIn));
        // Asks the replacement whether any request under /api/v1/ arrived in the clear.
        assertFalse("password sent in the clear", PortalServer.heardInClear("/api/v1/"));
    }

    @Test
    public void registerChecksTheFormThenCreatesTheAccountAndSignsIn() {
        openMenuRow(R.id.tvMainMenuSignIn, SignInFragment.class);
        // Contrast is checked on the sign in screen first, then on all six register fields.
        assertFieldsReadable(R.id.etUsername, R.id.etPassword);
        mActivity.findViewById(R.id.btnRegister).performClick();
        Harness.waitFor("register", () -> Harness.shown(mActivity) instanceof RegisterFragment);
        assertFieldsReadable(R.id.etEmail, R.id.etUsername, R.id.etPassword, R.id.etConfirmPassword, R.id.etFirstname, R.id.etLastname);

        // Each bad submission breaks one rule: an empty username, mismatched passwords, an email
        // without '@', and an email that already has an account. None of them may sign the user
        // in.
        register("fan@example.com", "", "pw1", "pw1", "Fan", "One");
        waitForToast("All fields are required");
        register("fan@example.com", "fan1", "pw1", "pw2", "Fan", "One");
        waitForToast("Your passwords must match");
        register("fan-at-example", "fan1", "pw1", "pw1", "Fan", "One");
        waitForToast("You must enter a valid email");
        register("jamie@example.com", "fan1", "pw1", "pw1", "Fan", "One");
        waitForToast("It looks like you already have an account");
        assertFalse(User.isSignedIn());

        // A valid form creates the account on the portal, signs in, relabels the menu and moves on
        // to the notifications screen.
        register("fan@example.com", "fan1", "pw1", "pw1", "Fan", "One");
        Harness.waitFor("notifications", () -> Harness.shown(mActivity) instanceof ToggleNotificationsFragment);
        assertEquals("fan@example.com", PortalServer.user("fan1").optString("Email"));
        assertEquals("Fan", User.getFirstName());
        assertEquals("Sign Out", MainActivityTest.text(mActivity, R.id.tvMainMenuSignIn));
    }

    @Test
    public void registerWithFacebookSignsInTheProfileOnlyWhenThereIsOne() throws Exception {
        // MtsAuth is used for this test only; tearDown swaps CalkinsAuth back in.
        MtsApp.mAuthProvider = new MtsAuth();
        mActivity.ChangeFragment(RegisterFragment.newInstance());
        Harness.waitFor("register", () -> Harness.shown(mActivity) instanceof RegisterFragment);

        // With no Facebook profile set, the button must change nothing: the user stays signed out
        // and the register screen stays shown.
        mActivity.findViewById(R.id.btnFacebookSignIn).performClick();
        Harness.idle();
        assertFalse(User.isSignedIn());
        assertTrue(Harness.shown(mActivity) instanceof RegisterFragment);

        // The profile supplies the id, email, first and last names that the registration then
        // uses.
        LoginManager.getInstance().setProfile(new JSONObject().put("id", "fb-77").put("email", "casey@example.com")
                .put("first_name", "Casey").put("last_name", "Park"));
        mActivity.findViewById(R.id.btnFacebookSignIn).performClick();
        Harness.waitFor("notifications", () -> Harness.shown(mActivity) instanceof ToggleNotificationsFragment);
        assertTrue(User.isSignedIn());
        assertEquals("Casey", User.getFirstName());
        // The portal account is found by the profile's email and stores the profile id as
        // FacebookId.
        assertEquals("fb-77", PortalServer.user("casey@example.com").optString("FacebookId"));
    }

    @Test
    public void signOutForgetsTheUserAcrossARestart() throws Exception {
        openMenuRow(R.id.tvMainMenuSignIn, SignInFragment.class);
        // Signs in by username, not email, and the name shown next comes from that account's first
        // and last names.
        signInThroughScreen(mActivity, "jrivera", "eagles1");
        Harness.waitFor("news", () -> Harness.shown(mActivity) instanceof NewsListFragment);

        openMenuRow(R.id.tvMainMenuSignIn, SignOutFragment.class);
        assertEquals("Jamie Rivera", MainActivityTest.text(mActivity, R.id.tvSignedInName));
        mActivity.findViewById(R.id.btnSignOut).performClick();
        Harness.waitFor("news", () -> Harness.shown(mActivity) instanceof NewsListFragment);
        assertFalse(User.isSignedIn());
        assertEquals("Sign In", MainActivityTest.text(mActivity, R.id.tvMainMenuSignIn));

        // The activity is destroyed and static state reset as a new process would start, so a
        // remaining sign-in could only come from saved storage.
        mController.destroy();
        Harness.freshProcess();
        mController = Harness.launchNews();
        mActivity = mController.get();
        assertFalse(User.isSignedIn());
        assertEquals("Sign In", MainActivityTest.text(mActivity, R.id.tvMainMenuSignIn));
    }

    @Test
    public void savedSignInOutlivesAStartThatCantReachThePortal() throws Exception {
        // Signs in directly through User, which returns whether it succeeded, without using the
        // screen.
        assertTrue(User.signIn("jamie@example.com", "eagles1"));
        mController.destroy();
        // With the replacement stopped, the launch can't confirm the saved sign-in and shows the
        // user signed out.
        PortalServer.stop();
        mController = Harness.launch(null);
        assertFalse(User.isSignedIn());

        mController.destroy();
        // data(null) restarts the replacement without freshProcess. The next launch signs in from
        // what was saved, so the failed start must not have erased it.
        Harness.data(null);
        mController = Harness.launchNews();
        assertTrue(User.isSignedIn());
        assertEquals("Jamie", User.getFirstName());
    }

    @Test
    public void notificationsTurnedOnRegisterAndSurviveARestartUntilTurnedOff() throws Exception {
        mActivity.ChangeFragment(ToggleNotificationsFragment.newInstance());
        Harness.waitFor("notifications", () -> Harness.shown(mActivity) instanceof ToggleNotificationsFragment);
        ((ToggleButton) mActivity.findViewById(R.id.btnNotificationToggle)).setChecked(true);
        mActivity.findViewById(R.id.btnContinue).performClick();
        Harness.waitFor("news", () -> Harness.shown(mActivity) instanceof NewsListFragment);
        assertTrue(Gcm.notificationsEnabled());
        String deviceId = MtsApp.getDeviceId(mActivity);
        // The portal's push registration for this device must hold Gcm's current token under the
        // key t.
        assertEquals(Gcm.getRegistrationId(), PortalServer.pushRegistration(deviceId).getString("t"));

        // a new process registers the saved token again at start
        mController.destroy();
        // portal(null) reloads the replacement's data and clears Gcm's static fields, so both
        // checks below depend on what was saved.
        Harness.portal(null);
        mController = Harness.launchNews();
        mActivity = mController.get();
        assertTrue(Gcm.notificationsEnabled());
        assertNotNull(PortalServer.pushRegistration(deviceId));

        mActivity.ChangeFragment(ToggleNotificationsFragment.newInstance());
        Harness.waitFor("notifications", () -> Harness.shown(mActivity) instanceof ToggleNotificationsFragment);
        ToggleButton toggle = (ToggleButton) mActivity.findViewById(R.id.btnNotificationToggle);
        assertTrue(toggle.isChecked());
        // Turning the toggle off and continuing must clear both the enabled flag and the
        // registration id.
        toggle.setChecked(false);
        mActivity.findViewById(R.id.btnContinue).performClick();
        Harness.waitFor("news", () -> Harness.shown(mActivity) instanceof NewsListFragment);
        assertFalse(Gcm.notificationsEnabled());
        assertNull(Gcm.getRegistrationId());
    }
}
