/*
 * Keeps push-notification registration as static state shared by the whole app: the sender ID, the
 * current registration ID and an enabled flag stored in the CalmeTra preferences. initialize and
 * turnOnNotifications reuse the stored ID unless it is blank or was saved under another app
 * version; otherwise they request a new ID from Google Cloud Messaging. They then confirm the ID
 * with the server through setNewRegistrationId. setSenderId has to be called first, because
 * registration uses the sender ID. Every method reads MainActivity.getMainActivity, and
 * gcm.register blocks, so these paths belong off the UI thread.
 */
package com.calmetra.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calmetra.MainActivity;
import com.calmetra.MtsApp;

import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class Gcm {
    public static final String TAG = "===GCM===";

    private static final String MTS_GCM_REGISTRATION_PATH = "user/auth/push/?";

    private static final String SHARED_PREFS_GCM_REGISTRATION_ID = "GcmRegistrationId";
    private static final String SHARED_PREFS_GCM_REGISTERED_APP_VERSION = "GcmRegisteredAppVersion";
    private static final String SHARED_PREFS_GCM_ENABLED = "GcmEnabled";

    private static String mSenderId = "";
    private static String mRegistrationId = null;
    private static boolean mEnabled = false;

    /**
     * -666 means no error has been recorded; checkForErrors shows a dialog only when some other
     * value is stored.
     */
    private static int mLastError = -666;

    private Gcm() {
        // Static utility class
    }

    public static void initialize() {
        Context ctx = MainActivity.getMainActivity();

        SharedPreferences prefs = ctx.getSharedPreferences("CalmeTra", Context.MODE_PRIVATE);
        // The stored enabled flag is read first, and when it is false no registration work
        // happens.
        Gcm.mEnabled = prefs.getBoolean(SHARED_PREFS_GCM_ENABLED, false);
        String registrationId = null;

        if (Gcm.mEnabled) {
            Log.i(Gcm.TAG, "GCM Initializing");

            registrationId = prefs.getString(SHARED_PREFS_GCM_REGISTRATION_ID, "").trim();
            int registeredVersion = prefs.getInt(SHARED_PREFS_GCM_REGISTERED_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = MtsApp.getAppVersion(ctx);

            // A stored ID is reused only if it is non-empty and was saved under the current
            // version; stored version 12 with current version 13 requests a new ID.
            if (registrationId == null || registrationId.equals("") || registeredVersion != currentVersion) {
                registrationId = Gcm.requestRegistrationId();
            }

            // Even a reused ID is sent to the server again, and mEnabled ends true only if the
            // server confirms it.
            Gcm.setNewRegistrationId(registrationId);
        } else {
            Log.i(Gcm.TAG, "GCM Disabled");
        }
    }

    public static String getSenderId() {
        return mSenderId;
    }

    public static void setSenderId(String senderId) {
        mSenderId = senderId;
    }

    public static String getRegistrationId() {
        return mRegistrationId;
    }

    public static void setNewRegistrationId(String registrationId) {
        // Cleared first so that any path the server does not confirm leaves notifications off in
        // memory; the stored enabled preference is not touched here.
        mEnabled = false;
        if (registrationId != null && registrationId.trim().length() != 0) {
            if (Gcm.updateRegistrationId(registrationId)) {
                Gcm.setRegistrationId(registrationId);
                mEnabled = true;
            } else {
                // A rejected ID is stored as null, so the next lookup requests a new one.
                registrationId = null;
                Gcm.setRegistrationId(registrationId);
            }
        } else {
            Gcm.setRegistrationId(null);
        }
    }

    public static void turnOnNotifications() {
        String registrationId = null;

        if (Gcm.mRegistrationId == null) {
            Context ctx = MainActivity.getMainActivity();

            SharedPreferences prefs = ctx.getSharedPreferences("CalmeTra", Context.MODE_PRIVATE);
            registrationId = prefs.getString(SHARED_PREFS_GCM_REGISTRATION_ID, "").trim();
            int registeredVersion = prefs.getInt(SHARED_PREFS_GCM_REGISTERED_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = MtsApp.getAppVersion(ctx);

            if (registrationId == null || registrationId.equals("") || registeredVersion != currentVersion) {
                registrationId = Gcm.requestRegistrationId();
            }

            Gcm.setNewRegistrationId(registrationId);

            // Confirmation failed, so notifications stay off and the stored preference is left as
            // it was.
            if (Gcm.mRegistrationId == null) {
                return;
            }
        }

        Log.i(Gcm.TAG, "Notifications Enabling");

        Gcm.ableNotifications(true);
    }

    public static boolean notificationsEnabled() {
        return Gcm.mEnabled;
    }

    public static void ableNotifications(boolean state) {
        Context ctx = MainActivity.getMainActivity();
        SharedPreferences prefs = ctx.getSharedPreferences("CalmeTra", Context.MODE_PRIVATE);

        // apply writes the preference asynchronously, and the in-memory flag is updated right
        // after.
        prefs.edit().putBoolean(SHARED_PREFS_GCM_ENABLED, state).apply();

        Gcm.mEnabled = state;
    }

    public static void unRegister() {
        // Clears the stored ID before unregistering and leaves the enabled flag unchanged.
        Gcm.setRegistrationId(null);
        Gcm.requestUnregistration();
    }

    private static void setRegistrationId(String registrationId) {
        Context ctx = MainActivity.getMainActivity();

        SharedPreferences prefs = ctx.getSharedPreferences("CalmeTra", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Memory and preferences are updated together; a null ID removes the stored key, which
        // then reads back as the empty default.
        Gcm.mRegistrationId = registrationId;

        Log.i(TAG, "Registration Id: " + registrationId);

        editor.putString(SHARED_PREFS_GCM_REGISTRATION_ID, Gcm.mRegistrationId);
        // Saving the current app version here is what makes a lookup request a new ID after an
        // upgrade.
        editor.putInt(SHARED_PREFS_GCM_REGISTERED_APP_VERSION, MtsApp.getAppVersion(ctx));
        editor.commit();
    }

    private static boolean updateRegistrationId(String registrationId) {
        boolean isRegistered = false;

        // Combine query parameters
        StringBuilder builder = new StringBuilder();
        builder.append(MTS_GCM_REGISTRATION_PATH);

        // The query carries the device ID, registration ID, platform and user ID, and is
        // triple-DES encrypted to Base64 with a fixed key, then URL-encoded.
        String query = String.format("d=%s&t=%s&o=%s&u=%s", MtsApp.getDeviceId(MainActivity.getMainActivity()), registrationId, "Android", User.getId());
        String encrypted = MtsApi.tripleDESEncryptToBase64(query, "REPLACE_WITH_24BYTE_KEY!".getBytes(Charset.forName("UTF-8")));

        builder.append(URLEncoder.encode(encrypted));

        try {
            JSONObject response = MtsApi.downloadStreamAsJsonObject(builder.toString());
            if (response != null && response.has("isRegistered")) {
                isRegistered = response.getBoolean("isRegistered");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // Returns false unless the server replies with isRegistered true; errors and a missing
        // field both give false.
        return isRegistered;
    }

    private static boolean isGooglePlayServicesAvailable(Activity activity) {
        boolean isAvailable = false;

        // Query Google Play services availability.
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        // Only user-recoverable failures are recorded for checkForErrors; other failures just
        // return false.
        if (statusCode != ConnectionResult.SUCCESS) {
            // Remember recoverable errors so checkForErrors can show a dialog later.
            if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
                Gcm.mLastError = statusCode;
            }
        } else {
            isAvailable = true;
        }

        return isAvailable;
    }

    public static boolean checkForErrors(Activity activity) {
        boolean currentError = false;

        // Show the last recorded Google Play services error, if any
        if (Gcm.mLastError != -666) {
            // Shows the recorded error once and resets the sentinel, so the next call returns
            // false until a new error is recorded.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(Gcm.mLastError, activity, 9000);
            dialog.show();

            currentError = true;
            Gcm.mLastError = -666;
        }

        return currentError;
    }

    private static String requestRegistrationId() {
        String registrationId = null;

        // Returns null without trying when Play services is unavailable.
        if (Gcm.isGooglePlayServicesAvailable(MainActivity.getMainActivity())) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MainActivity.getMainActivity());

            try {
                registrationId = gcm.register(Gcm.mSenderId);
            } catch (Exception e) {
                Log.e(Gcm.TAG, "Unable to register app: " + e.getMessage());

                registrationId = null;
            }

            // A blank ID from register is treated the same as a failure.
            if (registrationId == null || registrationId.trim().length() == 0) {
                registrationId = null;
            } else {
                Log.i(TAG, "Registration Id: " + registrationId);
            }
        }

        return registrationId;
    }

    private static void requestUnregistration() {
        // Skips unregistration without a message when Play services is unavailable; failures are
        // only logged.
        if (Gcm.isGooglePlayServicesAvailable(MainActivity.getMainActivity())) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MainActivity.getMainActivity());

            try {
                gcm.unregister();
            } catch (Exception e) {
                Log.e(Gcm.TAG, "Unable to unregister app: " + e.getMessage());
            }
        }
    }
}
