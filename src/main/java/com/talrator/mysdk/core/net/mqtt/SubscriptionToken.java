package com.talrator.mysdk.core.net.mqtt;

import androidx.annotation.NonNull;

/**
 * One subscription to a topic; unsubscribe ends it through the service that made it.
 */
public class SubscriptionToken {
    private final MQTTService service;
    private final String topic;

    public SubscriptionToken(MQTTService service, String topic) {
        this.service = service;
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    public void unsubscribe() {
        service.unsubscribe(this);
    }

    @NonNull
    @Override
    public String toString() {
        return "SubscriptionToken{topic='" + topic + "'}";
    }
}
