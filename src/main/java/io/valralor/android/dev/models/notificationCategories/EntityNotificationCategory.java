package io.valralor.android.dev.models.notificationCategories;

import io.valralor.android.request.model.Topic;

/**
 * A top-level push topic shown as a category row (name and image), and whether the user has
 * chosen it.
 */
public class EntityNotificationCategory {

    public String name;
    public String image;
    public String topic;
    public String liveTopic;
    private boolean enabled;

    public EntityNotificationCategory(Topic topic, boolean enabled) {
        this.name = topic.name;
        this.image = topic.image;
        this.topic = topic.topic;
        this.liveTopic = topic.liveTopic;
        this.enabled = enabled;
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
