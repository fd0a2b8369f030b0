/*
 * Holds the signed-in user's identity in static fields, backed by private shared preferences, and
 * signs in or registers against the server. The sign-in methods build a request string and pass it
 * to completeSignIn, which checks the JSON reply, sets all fields together and saves them with
 * saveUserInfo. The request string of the last success is kept and saved so that initialize can
 * replay it at start. Whether the server answered at all decides if saved data is wiped when that
 * replay fails. Every preference access goes through MainActivity.getMainActivity(), so it must
 * exist before anything loads or saves.
 */
package com.calmetra.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.calmetra.MainActivity;
import com.calmetra.MtsApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private User() {}

    /**
     * -1 means signed out; isSignedIn treats any value from 0 up as signed in.
     */
    private static long mId = -1;
    private static String mFirstname = "";
    private static String mLastname = "";
    private static ArrayList<Long> mTeamLinks = new ArrayList<Long>();
    private static boolean mIsSubscribed = false;
    /**
     * Full request string of the last successful sign-in, saved so it can be replayed at the next
     * start; null when there is none.
     */
    private static String mLastSignInRequest = null;
    /**
     * Set by every completeSignIn call: true when the server returned JSON, even if that JSON was
     * then rejected.
     */
    private static boolean mSignInAnswered = false;

    private static final String TAG = "===User===";

    private static final String MTS_USER_AUTH_PATH = "user/auth/get/";
    private static final String MTS_USER_REGISTER_PATH = "user/register/do/";

    private static final String SHARED_PREFS_USER_ID = "user_id";
    private static final String SHARED_PREFS_USER_FNAME = "first_name";
    private static final String SHARED_PREFS_USER_LNAME = "last_name";
    private static final String SHARED_PREFS_USER_TEAM_LINKS = "team_links";
    private static final String SHARED_PREFS_USER_SUBSCRIBED = "user_subscribed";
    private static final String SHARED_PREFS_USER_LAST_SIGN_IN_REQUEST = "user_last_sign_in_request";

    /**
     * Loading the saved profile here only serves to recover mLastSignInRequest, because the fields
     * are reset right after. The user stays signed out in memory until the replayed request
     * succeeds. pullUserInfo restores the request only when the whole saved profile was valid.
     */
    public static void initialize() {
        pullUserInfo();

        mId = -1;
        mFirstname = "";
        mLastname = "";
        mTeamLinks = new ArrayList<Long>();
        mIsSubscribed = false;

        if (mLastSignInRequest != null) {
            // A sign-in that got no answer (no network, server down) keeps the saved user for the next start
            if (!completeSignIn(mLastSignInRequest) && mSignInAnswered) {
                // Reached when a reply came back but lacked a key, had an id below 0 or an empty
                // name; this empties all saved preferences.
                clearUserInfo();
            }
        }
    }

    public static long getId() {
        return mId;
    }

    public static String getFirstName() {
        return mFirstname;
    }

    public static String getLastName() {
        return mLastname;
    }

    /**
     * Returns the stored list itself, so changes made by a caller alter the user's state until the
     * next sign-in or reset.
     */
    public static ArrayList<Long> getTeamLinks() {
        return mTeamLinks;
    }

    public static boolean isSignedIn() {
        return mId > -1;
    }

    public static boolean isSubscribed() {
        return mIsSubscribed;
    }
    
    public static boolean signIn(String email, String password) {
        if (email == null || password == null
                || email.length() == 0 || password.length() == 0) {
            return false;
        } else {
            RequestBuilder r = new RequestBuilder(MTS_USER_AUTH_PATH, true)
                    .addParam("e", email)
                    .addParam("p", password)
                    .addParam("portal_id", Long.toString(MtsApp.getPortalId()));

            return completeSignIn(r);
        }
    }
    
    /**
     * Email and names are sent as given, even if null or empty; only fid is checked.
     */
    public static boolean signInWithFacebook(String fid, String email, String fname, String lname) {
        if (fid == null || fid.length() == 0) {
            return false;
        } else {
            RequestBuilder r = new RequestBuilder(MTS_USER_AUTH_PATH, true)
            .addParam("f", fid)
            .addParam("fe", email)
            .addParam("fn", fname)
            .addParam("fl", lname)
            .addParam("portal_id", Long.toString(MtsApp.getPortalId()));
            
            return completeSignIn(r);
        }
    }

    /**
     * mIsSubscribed is reset inside clearUserInfo, which also empties the whole preferences file.
     */
    public static void signOut() {
        mId = -1;
        mFirstname = "";
        mLastname = "";
        mTeamLinks = new ArrayList<Long>();

        clearUserInfo();
    }

    public static boolean registerNewUser(String email, String password, String firstname, String lastname, boolean notifications) {
        if (email == null || password == null || firstname == null || lastname == null
                || email.length() == 0 || password.length() == 0 || firstname.length() == 0 || lastname.length() == 0) {
            return false;
        } else {
            RequestBuilder r = new RequestBuilder(MTS_USER_REGISTER_PATH, true)
                    .addParam("e", email)
                    .addParam("p", password)
                    .addParam("fn", firstname)
                    .addParam("ln", lastname)
                    .addParam("n", notifications ? "1" : "0")
                    .addParam("portal_id", Long.toString(MtsApp.getPortalId()));

            JSONObject jsonResponse = r.downloadStreamAsJsonObject();

            if (jsonResponse == null) {
                return false;
            } else {
                try {
                    // Only the presence of these keys is checked. The names come from the
                    // arguments, team links start empty, and mIsSubscribed keeps its previous
                    // value.
                    if (jsonResponse.has("Id")
                            && jsonResponse.has("FirstName")
                            && jsonResponse.has("LastName")
                            && jsonResponse.has("Links")) {
                        long id = jsonResponse.getLong("Id");
                        mId = id;
                        mFirstname = firstname;
                        mLastname = lastname;
                        mTeamLinks = new ArrayList<Long>();

                        // A sign-in request with the same credentials is stored so that initialize
                        // can later replay it as an ordinary sign-in.
                        mLastSignInRequest = new RequestBuilder(MTS_USER_AUTH_PATH, true)
                                .addParam("e", email)
                                .addParam("p", password)
                                .addParam("portal_id", Long.toString(MtsApp.getPortalId()))
                                .getFullRequestString();

                        saveUserInfo();

                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Invalid User Info: " + e.getMessage());
                    return false;
                }
            }
        }
    }

    private static boolean completeSignIn(String request) {
        JSONObject jsonResponse = MtsApi.downloadStreamAsJsonObject(request);
        mSignInAnswered = jsonResponse != null;

        if (jsonResponse != null) {
            try {
                if (jsonResponse.has("Id")
                        && jsonResponse.has("FirstName")
                        && jsonResponse.has("LastName")
                        && jsonResponse.has("Links")
                        && jsonResponse.has("isAuthed")) {
                    long id = jsonResponse.getLong("Id");
                    String firstname = jsonResponse.getString("FirstName");
                    String lastname = jsonResponse.getString("LastName");
                    ArrayList<Long> teamLinks = new ArrayList<Long>();
                    JSONArray jTeamLinks = jsonResponse.getJSONArray("Links");
                    boolean isSubscribed = jsonResponse.getBoolean("isAuthed");

                    // A reply with Id -1 or an empty name counts as a failure and leaves every
                    // field unchanged.
                    if (id < 0 || firstname.length() == 0 || lastname.length() == 0) {
                        return false;
                    } else {
                        // For Links [3,7] this yields [3, 7]. A non-numeric entry throws and
                        // aborts before any field is assigned.
                        for (int i = 0; i < jTeamLinks.length(); i++) {
                            teamLinks.add(jTeamLinks.getLong(i));
                        }

                        mId = id;
                        mFirstname = firstname;
                        mLastname = lastname;
                        mTeamLinks = teamLinks;
                        mIsSubscribed = isSubscribed;
                        mLastSignInRequest = request;
                        
                        saveUserInfo();

                        return true;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Parse errors are logged and fall through to return false. State is untouched,
                // because fields are assigned only after all reads succeed.
                Log.e(TAG, "Invalid User Info: " + e.getMessage());
            }
        }

        return false;
    }

    private static boolean completeSignIn(RequestBuilder request) {
        return completeSignIn(request.getFullRequestString());
    }

    private static void clearUserInfo() {
        SharedPreferences settings = MainActivity.getMainActivity().getSharedPreferences("CalmeTra", Context.MODE_PRIVATE);

        Editor e = settings.edit();
        // clear() removes every key in the CalmeTra file, not only the user keys.
        e.clear();
        e.commit();

        mId = -1;
        mFirstname = "";
        mLastname = "";
        mTeamLinks = new ArrayList<Long>();
        mIsSubscribed = false;
        mLastSignInRequest = null;

        // Writing the reset values back leaves id -1 on disk, which pullUserInfo treats as no
        // saved user.
        saveUserInfo();
    }

    private static void saveUserInfo() {
        SharedPreferences settings = MainActivity.getMainActivity().getSharedPreferences("CalmeTra", Context.MODE_PRIVATE);
        Editor e = settings.edit();

        e.putLong(SHARED_PREFS_USER_ID, mId);
        e.putString(SHARED_PREFS_USER_FNAME, mFirstname);
        e.putString(SHARED_PREFS_USER_LNAME, mLastname);
        e.putBoolean(SHARED_PREFS_USER_SUBSCRIBED, mIsSubscribed);
        e.putString(SHARED_PREFS_USER_LAST_SIGN_IN_REQUEST, mLastSignInRequest);

        // Team links are stored as a JSON array string, for example [3,7], since preferences have
        // no list type.
        JSONArray arr = new JSONArray();

        for (int i = 0; i < mTeamLinks.size(); i++) {
            arr.put(mTeamLinks.get(i));
        }

        e.putString(SHARED_PREFS_USER_TEAM_LINKS, arr.toString());

        e.commit();
    }

    private static void pullUserInfo() {
        SharedPreferences settings = MainActivity.getMainActivity().getSharedPreferences("CalmeTra", Context.MODE_PRIVATE);

        long id = settings.getLong(SHARED_PREFS_USER_ID, -1);
        String firstname = settings.getString(SHARED_PREFS_USER_FNAME, "").trim();
        String lastname = settings.getString(SHARED_PREFS_USER_LNAME, "").trim();
        String teamLinks = settings.getString(SHARED_PREFS_USER_TEAM_LINKS, null);
        boolean isSubscribed = settings.getBoolean(SHARED_PREFS_USER_SUBSCRIBED, false);
        String lastSignInRequest = settings.getString(SHARED_PREFS_USER_LAST_SIGN_IN_REQUEST, null);

        // An incomplete profile loads nothing, not even the saved request.
        if (id == -1 || firstname.length() == 0 || lastname.length() == 0 || teamLinks == null) {
            return;
        } else {
            JSONArray arr;

            try {
                arr = new JSONArray(teamLinks);
            } catch (JSONException e) {
                Log.e(TAG, "Unable to create teamLinks array: " + e.getMessage());
                return;
            }

            ArrayList<Long> arrTeamLinks = new ArrayList<Long>();

            // One unreadable entry abandons the restore, so every field keeps its previous value.
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        arrTeamLinks.add(arr.getLong(i));
                    } catch (JSONException e) {
                        Log.e(TAG, "Unable to build teamLinks array: " + e.getMessage());
                        return;
                    }
                }
            }

            mId = id;
            mFirstname = firstname;
            mLastname = lastname;
            mTeamLinks = arrTeamLinks;
            mIsSubscribed = isSubscribed;
            mLastSignInRequest = lastSignInRequest;
        }
    }
}
