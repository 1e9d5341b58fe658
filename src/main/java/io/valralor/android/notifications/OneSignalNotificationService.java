/*
 * Handles OneSignal remote notifications and posts them through NotificationPresenter instead.
 * IntentUtil.checkUrl resolves the launch URL: a found article gives an "article" notification
 * whose id and article id are both the article's id. Otherwise, or on error, it gives a "url"
 * notification with a random id. Sound is always "on", and no JSON or API call URL is passed.
 */
package io.valralor.android.notifications;

import android.content.Context;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import io.valralor.android.utils.IntentUtil;

import java.util.Random;

public class OneSignalNotificationService implements OneSignal.OSRemoteNotificationReceivedHandler  {

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
        Log.d("AAA", "remoteNotificationReceived");
        OSNotification notification = notificationReceivedEvent.getNotification();

        // checkUrl answers through callbacks, and this method does not wait for them.
        IntentUtil.checkUrl(context, notification.getLaunchURL(), res -> {
            if(res != null && res.found) {
                NotificationPresenter.showNotification(
                        context,
                        "article",
                        res.articleId + "",
                        notification.getTitle(),
                        notification.getBody(),
                        res.articleId + "",
                        notification.getLaunchURL(),
                        notification.getBigPicture(),
                        null,
                        "on",
                        null);
            } else {
                NotificationPresenter.showNotification(
                        context,
                        "url",
                        new Random().nextInt() + "",
                        notification.getTitle(),
                        notification.getBody(),
                        null,
                        notification.getLaunchURL(),
                        notification.getBigPicture(),
                        null,
                        "on",
                        null);
            }
        }, e -> {
            NotificationPresenter.showNotification(
                    context,
                    "url",
                    new Random().nextInt() + "",
                    notification.getTitle(),
                    notification.getBody(),
                    null,
                    notification.getLaunchURL(),
                    notification.getBigPicture(),
                    null,
                    "on",
                    null);
        });

        // Completing with null keeps OneSignal from showing its own notification, since
        // NotificationPresenter posts it instead.
        notificationReceivedEvent.complete(null);
    }
}
