/*
 * Turns incoming cloud-messaging intents into status-bar notifications. onHandleIntent filters by
 * message type and portal id, then maps the payload's type to a title and text or drops it. The
 * result goes to createNote, which picks a notification id from the static activeNotifications
 * slots and posts a notification that reopens MainActivity. The slot flags are shared by every
 * instance and by callers of clearCounter. Every exit path of onHandleIntent ends with
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.calmetra.api;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calmetra.MainActivity;
import com.calmetra.MtsApp;

public class GcmIntentService extends IntentService {

	/**
	 * One flag per notification id 0–499; true means createNote has handed that id out since the
	 * last reset. Being static, the flags outlive each service instance for the life of the
	 * process.
	 */
	public static boolean[] activeNotifications = new boolean[500];
	
	/**
	 * Marks all ids free without cancelling notifications already on screen, so the next
	 * createNote starts again at id 0 and replaces whatever is shown under it.
	 */
	public static void clearCounter() {
		for (int i = 0; i < activeNotifications.length; i++) {
			activeNotifications[i] = false;
		}
	}
	
	private void createNote(Context context, String title, String content, String teamId, String objectId, String urlRedir) {
		Log.d(Gcm.TAG, String.format("Creating Notification - Title: %s | Content: %s | TeamId: %s | ObjectId: %s | Additional: %s", title, content, teamId, objectId, urlRedir));
		int notificationId = -1;
		// Takes the lowest free id: with ids 0 and 1 taken, this picks 2 and marks it.
		for (int i = 0; i < activeNotifications.length; i++) {
			if (activeNotifications[i] == false) {
				notificationId = i;
				activeNotifications[i] = true;
				break;
			}
		}
		NotificationManager nmgr = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Reached only when all 500 slots are taken, e.g. the 501st note with no clearCounter in
		// between, which then appears alone under id 0.
		if (notificationId == -1) {
			// Cancel any notifications that are active and reset usage counters
			for (int i = 0; i < activeNotifications.length; i++) {
				activeNotifications[i] = false;
			}
			nmgr.cancelAll();
			
			// Always use notification ID number "0" after helping sweep notifications
			notificationId = 0;
			activeNotifications[notificationId] = true;
		}
		
		Intent noteIntent = new Intent(context, MainActivity.class);
		noteIntent.putExtra("url_redirect", urlRedir);
		noteIntent.putExtra("obj_id", objectId);
		noteIntent.putExtra("intent_from_notification", true);
		noteIntent.putExtra("notification_id", notificationId);
		// PendingIntent matching compares the action but ignores extras, so a per-redirect action
		// keeps notes with different payloads from sharing one PendingIntent. Two notes with the
		// same action do share one, and FLAG_UPDATE_CURRENT gives it the newest extras.
		noteIntent.setAction("com.calmetra.ACTION_VIEW_" + urlRedir);
		// CLEAR_TOP with SINGLE_TOP hands the tap to an existing MainActivity at the top of the
		// task through onNewIntent instead of stacking a new copy.
		noteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, noteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification note = new NotificationCompat.Builder(context)
		.setContentTitle(title)
		.setContentText(content)
		.setAutoCancel(true)
		.setSmallIcon(context.getApplicationInfo().icon)
		.setContentIntent(contentIntent)
		.build();
		note.number = 1; // first message
		note.defaults |= Notification.DEFAULT_SOUND; // play sound
		note.defaults |= Notification.DEFAULT_LIGHTS; // flashing lights
		note.flags |= Notification.FLAG_AUTO_CANCEL; // auto cancel on tap
		// Vibration pattern in milliseconds: start at once, vibrate 200, pause 300, vibrate 200.
		long[] vpattern = { 0, 200, 300, 200 };
		note.vibrate = vpattern;
		nmgr.notify(notificationId, note);
	}

	public GcmIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Log.i(Gcm.TAG, "Recieved Notification Intent");

			// Check to see that we can continue
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String msgType = gcm.getMessageType(intent);
			// A null extras bundle throws here; the outer catch still completes the wakeful
			// intent.
			if (extras.isEmpty() ) {
				// Carry on, the intent contains no payload
			} else if ( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(msgType)) {
				// Carry on, the GCM's message type is error
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(msgType)) {
				// Carry on, the GCM's message type is deleted
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(msgType)) {
				long notificationPortalId = -1;
				String notificationType = "";
				String notificationTitle = "";
				String notificationContent = "";
				String notificationObjectId = "";
				String notificationTeamId = "";
				String notificationAdditional = "";
				boolean notificationContinue = true;

				// An absent or non-numeric portalId leaves -1, so the message is dropped below
				// unless MtsApp.getPortalId() also returns -1.
				try {
					notificationPortalId = Long.parseLong(MtsApp.decodeAndUnescape(intent.getStringExtra("portalId")));
				} catch (NumberFormatException nfe) {
					Log.e(Gcm.TAG, "Error parsing portalId from GCM payload");
				}
				if (notificationPortalId != MtsApp.getPortalId()) {
					Log.i(Gcm.TAG, "Message rejected. Portal IDs don't match.");
					// Must run before this early return, as on every other exit path.
					GcmBroadcastReceiver.completeWakefulIntent(intent);				
					return;
				}

				// Parse the data from the intent (which is the GCM payload that was sent)
				notificationType = MtsApp.decodeAndUnescape(intent.getStringExtra("type"));
				// The team name is the default title; the alert branch replaces it with teamType.
				notificationTitle = MtsApp.decodeAndUnescape(intent.getStringExtra("team"));
				notificationTeamId = MtsApp.decodeAndUnescape(intent.getStringExtra("teamId"));
				notificationObjectId = MtsApp.decodeAndUnescape(intent.getStringExtra("id"));
				notificationContent = "";
				// Becomes the notification's url_redirect extra and action suffix; e.g. type
				// alert, team 7 and object 42 give type=alert&teamId=7&objectId=42.
				notificationAdditional = String.format("type=%s&teamId=%s&objectId=%s", notificationType, notificationTeamId, notificationObjectId);
				
				// A null type shows nothing; a type not listed below keeps the team title with
				// empty content.
				if (notificationType != null) {
					if (notificationType.equalsIgnoreCase("alert")) {
						notificationTitle = MtsApp.decodeAndUnescape(intent.getStringExtra("teamType"));
						notificationContent = MtsApp.decodeAndUnescape(intent.getStringExtra("title"));
					} else if (notificationType.equalsIgnoreCase("news")) {
						// news, adminevent, the promo types and the fantasy types are received but
						// never shown.
						notificationContinue = false;
					} else if (notificationType.equalsIgnoreCase("entry")) {
						notificationContent = MtsApp.decodeAndUnescape(intent.getStringExtra("title")) + " - " + MtsApp.decodeAndUnescape(intent.getStringExtra("body"));
					} else if (notificationType.equalsIgnoreCase("event")) {
						notificationContent = MtsApp.decodeAndUnescape(intent.getStringExtra("title")) + " - " + MtsApp.decodeAndUnescape(intent.getStringExtra("body"));
					} else if (notificationType.equalsIgnoreCase("tagnews")) {
						notificationContent = MtsApp.decodeAndUnescape(intent.getStringExtra("body"));
					} else if (notificationType.equalsIgnoreCase("adminevent")) {
						notificationContinue = false;
					} else if (notificationType.equalsIgnoreCase("promoPreGame")) {
						notificationContinue = false;
					} else if (notificationType.equalsIgnoreCase("promoPostGame")) {
						notificationContinue = false;
					} else if (notificationType.equalsIgnoreCase("fantasySubmit")) {
						notificationContinue = false;
					} else if (notificationType.equalsIgnoreCase("fantasyTally")) {
						notificationContinue = false;
					}

					// Potentially create a notification, then finish handling the intent
					if (notificationContinue) {
						createNote(this, notificationTitle, notificationContent, notificationTeamId, notificationObjectId, notificationAdditional);					
					}
				}
			}
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		} catch (Exception ex) {
			Log.e(Gcm.TAG, "Exception: " + ex.getMessage());
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
