package io.valralor.android.notifications.fcm;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import io.valralor.android.notifications.NotificationPresenter;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		try {
			// A notification payload is read for tag, title, body, image and sound, with only
			// type, param, url, jsonUrl and apiCallUrl taken from data; a data-only message reads
			// every field from data under different keys.
			if (message.getNotification() != null) {
				NotificationPresenter.showNotification(this, (String) message.getData().get( "type"),
						message.getNotification().getTag(), message.getNotification().getTitle(),
						message.getNotification().getBody(), (String) message.getData().get( "param"),
						(String) message.getData().get("url"),
						message.getNotification().getImageUrl() == null ? null : message.getNotification().getImageUrl().toString(),
						(String) message.getData().get("jsonUrl"), message.getNotification().getSound(),
						(String) message.getData().get("apiCallUrl"));
			} else {
				// Data-only messages carry "notificationType", "liveNotificationID" and "udid" in
				// the slots the notification branch fills from "type", the tag and "param".
				NotificationPresenter.showNotification(this, (String) message.getData().get( "notificationType"),
						(String) message.getData().get("liveNotificationID"), (String) message.getData().get("title"),
						(String) message.getData().get("text"), (String) message.getData().get("udid"),
						(String) message.getData().get("url"), (String) message.getData().get("imageUrl"),
						(String) message.getData().get("jsonUrl"), (String) message.getData().get("sound"),
						(String) message.getData().get("apiCallUrl"));
			}
		} catch (Exception e) {
			// Any failure while reading or presenting is recorded and swallowed, so a malformed
			// push never crashes the service.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
	public void onNewToken(String token) {
	}

	@Override
	public void onDeletedMessages() {
		// Only logged: messages the server dropped before delivery are not fetched again.
		FirebaseCrashlytics.getInstance().log("onDeletedMessages");
	}
}
