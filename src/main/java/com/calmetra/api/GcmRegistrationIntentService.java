/*
 * Fetches a registration token for Gcm.getSenderId() through InstanceID and stores it with
 * Gcm.setNewRegistrationId. It then broadcasts registrationComplete locally to listeners inside
 * the app.
 */
package com.calmetra.api;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

public class GcmRegistrationIntentService extends IntentService {

    public GcmRegistrationIntentService() {
        super (Gcm.TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Holds the lock on the Gcm.TAG object, so fetching and storing a token never
            // interleaves with other code that locks the same object.
            synchronized (Gcm.TAG) {
                // Request a fresh registration token and store it
                InstanceID instanceID = InstanceID.getInstance(this);
                String senderId = Gcm.getSenderId();
                String token = instanceID.getToken(senderId, "GCM", null);
                Gcm.setNewRegistrationId(token);
            }
        } catch (Exception e) {
            Log.e(Gcm.TAG, "Failed to complete token refresh", e);
        }

        // Notify listeners that registration has completed
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
