/*
 * Builds the selected language's topic tree and lets a subclass choose or drop single topics, or
 * all of them at once. Each change goes through FcmTopicSubscriber, which updates the FCM
 * subscriptions and the stored set of chosen names, and then marks the entity. The check and the
 * "all" operations walk the tree recursively and pass over nameless topics together with their sub
 * topics.
 */
package io.valralor.android.dev.push.CustomPush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import io.valralor.android.App;
import io.valralor.android.dev.models.notificationCategories.EntityNotificationTopic;
import io.valralor.android.dev.push.FcmTopicSubscriber;
import io.valralor.android.request.model.Language;
import io.valralor.android.request.model.Topic;

import java.util.ArrayList;
import java.util.Set;

/**
 * The selected language's push topics as a tree, each marked with whether the user has chosen it.
 * The tree is handed to onTopicsLoaded from the main looper once the constructor has returned.
 * Topics without a topic name are not offered, nor are their sub topics.
 */
public abstract class SelectedPushTopicsRepository {

    private final Context context;
    private final ArrayList<EntityNotificationTopic> topics = new ArrayList<>();

    public SelectedPushTopicsRepository(FragmentActivity activity) {
        context = activity.getApplicationContext();

        Language language = App.INSTANCE.settings == null ? null : App.INSTANCE.settings.getSelectedLanguage();
        if (language != null && language.topics != null) {
            // The chosen names are read once, so the enabled flags show the choice as it stood at
            // construction.
            Set<String> selectedTopics = FcmTopicSubscriber.getSelectedTopics(context);
            for (Topic topic : language.topics) {
                topics.add(new EntityNotificationTopic(topic, selectedTopics));
            }
        }

        // Posting defers the callback until the subclass constructor and its field initializers
        // have run, so onTopicsLoaded sees a fully built object.
        new Handler(Looper.getMainLooper()).post(() -> onTopicsLoaded(topics));
    }

    public abstract void onTopicsLoaded(ArrayList<EntityNotificationTopic> topics);

    /**
     * Checks only the top-level topics. An empty tree gives false.
     */
    public boolean hasValidTopic() {
        for (EntityNotificationTopic topic : topics) {
            if (!TextUtils.isEmpty(topic.getTopic())) {
                return true;
            }
        }
        return false;
    }

    public boolean areAllTopicsSelected() {
        return areAllSelected(topics);
    }

    public void subscribe(EntityNotificationTopic topic) {
        FcmTopicSubscriber.subscribe(context, topic.getTopic(), topic.getLiveTopic());
        topic.setEnabled(true);
    }

    public void unsubscribe(EntityNotificationTopic topic) {
        FcmTopicSubscriber.unsubscribe(context, topic.getTopic(), topic.getLiveTopic());
        topic.setEnabled(false);
    }

    public void subscribeToAllTopics() {
        setAll(topics, true);
    }

    public void unsubscribeFromAllTopics() {
        setAll(topics, false);
    }

    /**
     * Recursive check. For A (chosen) with sub topic B (not chosen), the inner call returns false,
     * so the result is false. Nameless topics count as selected, and an empty list gives true.
     */
    private static boolean areAllSelected(ArrayList<EntityNotificationTopic> topics) {
        for (EntityNotificationTopic topic : topics) {
            if (!TextUtils.isEmpty(topic.getTopic()) && (!topic.isEnabled() || !areAllSelected(topic.subTopics))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A parent is changed before its sub topics. Each subscribe or unsubscribe call rewrites the
     * stored set once.
     */
    private void setAll(ArrayList<EntityNotificationTopic> topics, boolean enabled) {
        for (EntityNotificationTopic topic : topics) {
            if (TextUtils.isEmpty(topic.getTopic())) {
                continue;
            }
            if (enabled) {
                subscribe(topic);
            } else {
                unsubscribe(topic);
            }
            setAll(topic.subTopics, enabled);
        }
    }
}
