package io.valralor.android.dev.models.notificationCategories;

import io.valralor.android.request.model.Topic;

import java.util.ArrayList;
import java.util.Set;

/**
 * A push topic of the settings' topic tree, with its sub topics, and whether the user has chosen
 * it.
 */
public class EntityNotificationTopic {

    private final String name;
    private final String topic;
    private final String liveTopic;
    private boolean enabled;

    public final ArrayList<EntityNotificationTopic> subTopics = new ArrayList<>();

    /**
     * @param selectedTopics the names of the chosen topics; a topic is enabled when its name is
     *                       among them
     */
    public EntityNotificationTopic(Topic topic, Set<String> selectedTopics) {
        this.name = topic.name;
        this.topic = topic.topic;
        this.liveTopic = topic.liveTopic;
        this.enabled = selectedTopics.contains(topic.topic);
        if (topic.subTopics != null) {
            for (Topic subTopic : topic.subTopics) {
                subTopics.add(new EntityNotificationTopic(subTopic, selectedTopics));
            }
        }
    }

    public String getTopic() {
        return topic;
    }

    public String getLiveTopic() {
        return liveTopic;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
