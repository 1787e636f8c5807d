package com.talrator.mysdk.core.net.mqtt;

/**
 * Receives the messages of a topic subscribed through an {@link MQTTService}.
 */
public interface MessageReceivedListener {
    void onMessageReceived(SubscriptionToken subscriptionToken, String message);
}
