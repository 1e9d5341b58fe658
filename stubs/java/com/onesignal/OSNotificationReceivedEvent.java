// Stand-in for the OneSignal 4.x SDK's received-notification event, which is not served here:
// carries the received notification to the extension and keeps what the extension completed with.
package com.onesignal;

public class OSNotificationReceivedEvent {

    private final OSNotification notification;
    private boolean completed;
    private OSNotification completedNotification;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    /** Ends the handling: OneSignal displays the given notification, or nothing when it is null. */
    public void complete(OSNotification notificationToDisplay) {
        completed = true;
        completedNotification = notificationToDisplay;
    }

    boolean isCompleted() {
        return completed;
    }

    OSNotification getCompletedNotification() {
        return completedNotification;
    }
}
