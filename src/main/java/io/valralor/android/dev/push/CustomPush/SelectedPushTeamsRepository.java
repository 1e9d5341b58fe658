package io.valralor.android.dev.push.CustomPush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import io.valralor.android.App;
import io.valralor.android.dev.models.notificationCategories.EntityNotificationCategory;
import io.valralor.android.dev.push.FcmTopicSubscriber;
import io.valralor.android.dev.settings.FragSettings;
import io.valralor.android.request.model.Language;
import io.valralor.android.request.model.Topic;

import java.util.ArrayList;
import java.util.Set;

/**
 * The selected language's top-level push topics as categories ("teams"), each marked with whether
 * the user has chosen it; handed to onTopicsLoaded from the main looper once the constructor has
 * returned. The "all selected" calls change only the FCM subscriptions of the chosen topics (sub
 * topics included) and keep the choice itself.
 */
public abstract class SelectedPushTeamsRepository {

    private final Context context;
    private final ArrayList<EntityNotificationCategory> categories = new ArrayList<>();
    // the language's topics with their sub topics, for the calls on every chosen topic
    private final ArrayList<Topic> topics = new ArrayList<>();

    public SelectedPushTeamsRepository(FragmentActivity activity) {
        context = activity.getApplicationContext();

        Language language = App.INSTANCE.settings == null ? null : App.INSTANCE.settings.getSelectedLanguage();
        if (language != null && language.topics != null) {
            Set<String> selectedTopics = FcmTopicSubscriber.getSelectedTopics(context);
            for (Topic topic : language.topics) {
                if (!TextUtils.isEmpty(topic.topic)) {
                    categories.add(new EntityNotificationCategory(topic, selectedTopics.contains(topic.topic)));
                }
            }
            addTopics(language.topics);
        }

        new Handler(Looper.getMainLooper()).post(() -> onTopicsLoaded(categories));
    }

    protected abstract void onTopicsLoaded(ArrayList<EntityNotificationCategory> topics);

    /**
     * Chooses the category: subscribes its topic, and its live topic when live notifications are
     * selected.
     */
    public void subscribe(EntityNotificationCategory category) {
        FcmTopicSubscriber.subscribe(context, category.topic, category.liveTopic);
        category.setEnabled(true);
    }

    public void unsubscribe(EntityNotificationCategory category) {
        FcmTopicSubscriber.unsubscribe(context, category.topic, category.liveTopic);
        category.setEnabled(false);
    }

    /**
     * Subscribes every chosen topic again, with its live topic when live notifications are
     * selected.
     */
    public void subscribeAllSelectedTopics() {
        boolean live = FragSettings.isLiveNotificationsSelected(context);
        for (Topic topic : getSelectedTopics()) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic.topic);
            if (live && !TextUtils.isEmpty(topic.liveTopic)) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic.liveTopic);
            }
        }
    }

    /**
     * Unsubscribes every chosen topic and its live topic; the choice is kept for later.
     */
    public void unsubscribeAllSelectedTopics() {
        for (Topic topic : getSelectedTopics()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.topic);
            if (!TextUtils.isEmpty(topic.liveTopic)) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.liveTopic);
            }
        }
    }

    public void subscribeAllSelectedLiveTopics() {
        for (Topic topic : getSelectedTopics()) {
            if (!TextUtils.isEmpty(topic.liveTopic)) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic.liveTopic);
            }
        }
    }

    public void unsubscribeAllSelectedLiveTopics() {
        for (Topic topic : getSelectedTopics()) {
            if (!TextUtils.isEmpty(topic.liveTopic)) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.liveTopic);
            }
        }
    }

    public void unsubscribeAllLiveTopics() {
        unsubscribeAllSelectedLiveTopics();
    }

    /**
     * The language's topics that are chosen now; the choice may have changed since construction.
     */
    private ArrayList<Topic> getSelectedTopics() {
        Set<String> selectedTopics = FcmTopicSubscriber.getSelectedTopics(context);
        ArrayList<Topic> selected = new ArrayList<>();
        for (Topic topic : topics) {
            if (selectedTopics.contains(topic.topic)) {
                selected.add(topic);
            }
        }
        return selected;
    }

    /**
     * Collects the topics and their sub topics; topics without a topic name can't be subscribed
     * and are left out.
     */
    private void addTopics(Topic[] topics) {
        if (topics == null) {
            return;
        }
        for (Topic topic : topics) {
            if (!TextUtils.isEmpty(topic.topic)) {
                this.topics.add(topic);
            }
            addTopics(topic.subTopics);
        }
    }
}
