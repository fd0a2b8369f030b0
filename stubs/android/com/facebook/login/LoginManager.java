// Stand-in for the Facebook SDK's LoginManager. No Facebook account exists here: a login ends in
// onCancel, unless a test's own call has given a profile with setProfile (id, email, first_name,
// last_name); then it ends in onSuccess with a token for that profile. As with the real SDK, the
// result reaches the callback through the fragment's onActivityResult and its CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class LoginManager {
    private static final int REQUEST_CODE = 0xface;
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_USER_ID = "user_id";
    private static final LoginManager INSTANCE = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> mCallbacks =
            new IdentityHashMap<CallbackManager, FacebookCallback<LoginResult>>();
    private JSONObject mProfile = null;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The Facebook account that logs in here; null (the default) means there is none. */
    public void setProfile(JSONObject profile) {
        mProfile = profile;
    }

    public JSONObject getProfile() {
        return mProfile;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallbacks.put(callbackManager, callback);
    }

    /**
     * The permissions are ignored and no login screen opens; the SDK shows its login activity and
     * asks for them.
     */
    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final Intent data = new Intent();
        final int resultCode;
        if (mProfile == null) {
            resultCode = Activity.RESULT_CANCELED;
        } else {
            resultCode = Activity.RESULT_OK;
            data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
            data.putExtra(EXTRA_USER_ID, mProfile.optString("id"));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(REQUEST_CODE, resultCode, data);
            }
        });
    }

    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = mCallbacks.get(callbackManager);
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID))));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
