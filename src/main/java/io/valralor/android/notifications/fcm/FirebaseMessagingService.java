/*
 * Receives push messages from Firebase Cloud Messaging and passes each one to
 * NotificationPresenter.showNotification. A message with a notification payload takes its tag,
 * title, body, image and sound from that payload and the other fields from its data map. A
 * data-only message takes every field from the data map, under different keys. Any exception
 * raised while presenting is recorded to Crashlytics instead of being thrown.
 */
package io.valralor.android.notifications.fcm;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;

import io.valralor.android.notifications.NotificationPresenter;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		try {
			if (message.getNotification() != null) {
				NotificationPresenter.showNotification(this, message.getData().get( "type"),
						message.getNotification().getTag(), message.getNotification().getTitle(),
						message.getNotification().getBody(), message.getData().get( "param"),
						message.getData().get("url"),
						message.getNotification().getImageUrl() == null ? null : message.getNotification().getImageUrl().toString(),
						message.getData().get("jsonUrl"), message.getNotification().getSound(),
						message.getData().get("apiCallUrl"));
			} else {
				NotificationPresenter.showNotification(this, message.getData().get( "notificationType"),
						message.getData().get("liveNotificationID"), message.getData().get("title"),
						message.getData().get("text"), message.getData().get("udid"),
						message.getData().get("url"), message.getData().get("imageUrl"),
						message.getData().get("jsonUrl"), message.getData().get("sound"),
						message.getData().get("apiCallUrl"));
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * New registration tokens are ignored here.
	 */
	@Override
	public void onNewToken(String token) {
	}

	@Override
	public void onDeletedMessages() {
		FirebaseCrashlytics.getInstance().log("onDeletedMessages");
	}
}
