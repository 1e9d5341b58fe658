/*
 * Shared string keys and fixed values: notification payload keys, SharedPreferences keys, media
 * player action names, a notification channel id and a few URLs. The preference keys are the names
 * under which values are persisted, so renaming one leaves values stored under the old name
 * unread.
 */
package io.valralor.android.utils;

public class Constants {

    public static final String NOTIFICATION_DATA_KEY_MAIN_INTENT = "NOTIFICATION_DATA_KEY_MAIN_INTENT";
    public static final String NOTIFICATION_DATA_KEY_API_CALL_URL = "apiCallUrl";
    public static final String NOTIFICATION_DATA_SOUND = "sound";

    public static final String LOGIN_LINK_FROM_ARTICLE = "login link called from article activity";
    public static final String SUPPORT_KRIK = "https://news-portal.example/podrzi-nas/";

    /**
     * Same value as Intent.ACTION_VIEW.
     */
    public static final String QR_ACTION_VIEW = "android.intent.action.VIEW";
    public static final String QR_SCANNER = "QR Skener";

    public static final String CHANNEL_ID = "musicApp";

    public static final String ActionPlay = "play";
    public static final String ActionPause = "pause";
    public static final String ActionStop = "stop";
    public static final String STREAMING_URL = "https://radio-stream.example/;stream/1";

    /**
     * ImageDownloader stores the boolean false under this key once a batch of page downloads
     * reaches its page count.
     */
    public static final String PREF_KEY_IS_ISSUE_CURRENTLY_DOWNLOADING = "all issues are downloaded";
    /**
     * Holds the running count of page tasks that ImageDownloader increments after each enqueued
     * download.
     */
    public static final String PREF_KEY_CURRENTLY_DOWNLOADED_ISSUES = "number of currently downloaded issues";

    public static final String PREF_KEY_LOGO_RES = "logoRes";
    public static final String PREF_KEY_TOOLBAR_BACKGROUND = "toolbarBackground";
    public static final String PREF_KEY_SHOULD_SUBSCRIBE = "custom notifications";
    public static final String PREF_KEY_NOTIFICATIONS_TOPICS = "notification topics";
    public static final String PREF_KEY_DEFAULT_TOPICS_SELECTED = "default_topics_selected";

    public static final String PREF_FCM_STATUS = "gcm status";
    public static final String PREF_KEY_LAST_NOT_HASH = "last notification hash";
    public static final String PREF_ARTICLE_POPUP = "articlepopup";

    public static final String PREF_KEY_OFFLINE_MODE = "offlineMode";

}
