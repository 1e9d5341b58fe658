package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A push topic of a language; topic and liveTopic are FCM topic names.
 */
public class Topic implements Serializable {
    public String name;
    public String topic;
    public String image;
    @SerializedName("live_topic")
    public String liveTopic;
    @SerializedName("sub_topics")
    public Topic[] subTopics;
    @SerializedName("default")
    public boolean isDefault;
}
