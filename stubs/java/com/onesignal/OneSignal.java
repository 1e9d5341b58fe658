// Stand-in for the OneSignal 4.x SDK, which is not served here: there is no push service, so a
// received push arrives through notificationReceived (standing for the push channel). Like the
// SDK, it hands the notification to the extension class the manifest names in the meta-data
// "com.onesignal.NotificationServiceExtension"; it never shows a notification itself.
package com.onesignal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class OneSignal {

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    private static final String EXTENSION_META_DATA = "com.onesignal.NotificationServiceExtension";
    private static final String TAG = "OneSignal";

    /** Kept as given; no push service uses it here. */
    private static String appId;
    private static String extensionClassName;

    private OneSignal() {
    }

    /** Reads the extension class name from the application's manifest meta-data. */
    public static void initWithContext(Context context) {
        extensionClassName = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                extensionClassName = info.metaData.getString(EXTENSION_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application info", e);
        }
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    /**
     * A push received for this app: the extension (if the manifest names one) gets it, on the
     * calling thread. Returns the notification OneSignal would then display itself: the one the
     * extension completed with (null when it completed with null: nothing shown), or the received
     * one when there is no extension or it did not complete.
     */
    public static OSNotification notificationReceived(Context context, OSNotification notification) {
        if (extensionClassName == null) {
            return notification;
        }
        OSRemoteNotificationReceivedHandler handler;
        try {
            handler = (OSRemoteNotificationReceivedHandler) Class.forName(extensionClassName)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "cannot create the notification extension " + extensionClassName, e);
            return notification;
        }
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification);
        handler.remoteNotificationReceived(context, event);
        return event.isCompleted() ? event.getCompletedNotification() : notification;
    }
}
