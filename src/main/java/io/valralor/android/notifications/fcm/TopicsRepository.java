package io.valralor.android.notifications.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.valralor.android.App;
import io.valralor.android.dev.push.FcmTopicSubscriber;
import io.valralor.android.request.model.Language;
import io.valralor.android.request.model.Settings;
import io.valralor.android.request.model.Topic;
import io.valralor.android.utils.Constants;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Brings the push topic subscriptions in line with the selected language.
 */
public class TopicsRepository {

    private final Context context;

    private TopicsRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TopicsRepository getInstance(Context context) {
        return new TopicsRepository(context);
    }

    /**
     * Subscribes the selected language's topics: its default ones the first time, afterwards the
     * ones already chosen. Chosen topics that are not the language's (another language's) are
     * dropped, so the stored set ends up holding this language's topic names only.
     */
    public void setTopics() {
        Settings settings = App.INSTANCE.settings;
        Language selectedLanguage = settings.getSelectedLanguage();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean firstRun = !preferences.getBoolean(Constants.PREF_KEY_DEFAULT_TOPICS_SELECTED, false);
        Set<String> previous = FcmTopicSubscriber.getSelectedTopics(context);

        Map<String, Topic> languageTopics = new LinkedHashMap<>();
        if (selectedLanguage != null) {
            addTopics(languageTopics, selectedLanguage.topics);
        }
        // Every language's topics by name, so a dropped topic's live topic is known as well.
        Map<String, Topic> allTopics = new HashMap<>();
        for (Language language : settings.languages) {
            addTopics(allTopics, language.topics);
        }

        for (String name : previous) {
            Topic topic = languageTopics.get(name);
            if (topic == null || firstRun && !topic.isDefault) {
                Topic known = allTopics.get(name);
                FcmTopicSubscriber.unsubscribe(context, name, known == null ? null : known.liveTopic);
            }
        }
        for (Topic topic : languageTopics.values()) {
            if (firstRun ? topic.isDefault : previous.contains(topic.topic)) {
                FcmTopicSubscriber.subscribe(context, topic.topic, topic.liveTopic);
            }
        }

        preferences.edit().putBoolean(Constants.PREF_KEY_DEFAULT_TOPICS_SELECTED, true).apply();
    }

    /**
     * Adds the topics and, recursively, their sub topics by topic name; a topic without a name
     * can't be subscribed and is left out.
     */
    private static void addTopics(Map<String, Topic> into, Topic[] topics) {
        if (topics == null) {
            return;
        }
        for (Topic topic : topics) {
            if (!TextUtils.isEmpty(topic.topic)) {
                into.put(topic.topic, topic);
            }
            addTopics(into, topic.subTopics);
        }
    }
}
