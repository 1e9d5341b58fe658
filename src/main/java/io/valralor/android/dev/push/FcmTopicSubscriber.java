package io.valralor.android.dev.push;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

import io.valralor.android.dev.settings.FragSettings;
import io.valralor.android.utils.Constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * FCM topic subscriptions: the fixed "news" and "breaking_news" topics, and the topics the user
 * chooses, whose names are kept as a string set in the default preferences.
 */
public class FcmTopicSubscriber {

    private static final String TOPIC_NEWS = "news";
    private static final String TOPIC_BREAKING_NEWS = "breaking_news";

    public static void subscribeToNews() {
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_NEWS);
    }

    public static void unsubscribeFromNews() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_NEWS);
    }

    public static void unsubscribeFromBreakingNews() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_BREAKING_NEWS);
    }

    /**
     * A copy of the chosen topic names, free to change.
     */
    public static Set<String> getSelectedTopics(Context context) {
        return new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(Constants.PREF_KEY_NOTIFICATIONS_TOPICS, Collections.<String>emptySet()));
    }

    /**
     * Chooses a topic: subscribes it, and its live topic when live notifications are selected.
     */
    public static void subscribe(Context context, String topic, String liveTopic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        if (!TextUtils.isEmpty(liveTopic) && FragSettings.isLiveNotificationsSelected(context)) {
            FirebaseMessaging.getInstance().subscribeToTopic(liveTopic);
        }
        Set<String> topics = getSelectedTopics(context);
        topics.add(topic);
        storeSelectedTopics(context, topics);
    }

    /**
     * Drops a topic and its live topic.
     */
    public static void unsubscribe(Context context, String topic, String liveTopic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        if (!TextUtils.isEmpty(liveTopic)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(liveTopic);
        }
        Set<String> topics = getSelectedTopics(context);
        topics.remove(topic);
        storeSelectedTopics(context, topics);
    }

    private static void storeSelectedTopics(Context context, Set<String> topics) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(Constants.PREF_KEY_NOTIFICATIONS_TOPICS, topics).apply();
    }
}
