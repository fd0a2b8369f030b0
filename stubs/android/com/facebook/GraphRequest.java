// Stand-in for the Facebook SDK's GraphRequest. No graph service exists here: the me-request answers
// from the profile given to the login stand-in (LoginManager.setProfile) for the token's user, cut to
// the requested "fields", and null when there is none.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        // Answered at once on the calling thread from the stored profile, with no network call;
        // the SDK fetches the me data in the background.
        final JSONObject me = answerMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private JSONObject answerMe() {
        JSONObject profile = LoginManager.getInstance().getProfile();
        if (profile == null || mAccessToken == null || !mAccessToken.getUserId().equals(profile.optString("id"))) {
            return null;
        }
        String fields = mParameters.getString("fields");
        if (fields == null) {
            fields = "id,name";
        }
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                if (profile.has(field.trim())) {
                    me.put(field.trim(), profile.get(field.trim()));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
