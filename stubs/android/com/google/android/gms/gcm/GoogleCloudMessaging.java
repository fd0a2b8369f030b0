// Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served here).
// register hands out this app instance's registration token (InstanceID), unregister drops it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        // No network call: the token is made locally by InstanceID, where the library asks the GCM
        // servers.
        return InstanceID.getInstance(mContext).getToken(senderIds[0], "GCM", null);
    }

    public void unregister() throws IOException {
        InstanceID.getInstance(mContext).deleteInstanceID();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
