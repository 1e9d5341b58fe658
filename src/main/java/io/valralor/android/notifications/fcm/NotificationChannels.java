package io.valralor.android.notifications.fcm;

/**
 * Ids of the notification channels. Plain notifications are built on the default channel, image
 * and live ones on the live channel; on API 26+ the presenters create and use the live id with
 * "_on" (sound) and "_off" (silent) appended.
 */
public class NotificationChannels {

    private static final String DEFAULT_CHANNEL_ID = "default";
    private static final String LIVE_CHANNEL_ID = "live";

    public static String getDefaultChannelId() {
        return DEFAULT_CHANNEL_ID;
    }

    public static String getLiveChannelId() {
        return LIVE_CHANNEL_ID;
    }
}
