// Stand-in for Google Play services' InstanceID (play-services-gcm is not served here). An app
// instance has an id, kept in its preferences until deleted; a token is the sender joined to it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "instance_id";
    private static final String KEY_ID = "id";

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.length() == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String id = mPrefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString(KEY_ID, id).commit();
        }
        // Unlike the library, no server is asked, so the same sender always gets the same token
        // until deleteInstanceID.
        return authorizedEntity + ":" + id;
    }

    public void deleteInstanceID() throws IOException {
        mPrefs.edit().remove(KEY_ID).commit();
    }
}
