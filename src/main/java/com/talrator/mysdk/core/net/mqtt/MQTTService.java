/*
 * Messaging operations used by the SDK. Publish and subscribe report their results through
 * callbacks, and unsubscribe takes the token that subscribe returned.
 */
package com.talrator.mysdk.core.net.mqtt;

import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

public interface MQTTService {

    void shutdown();

    void publish(String topic, String message, Callback<Void, ErrorResponse> callback);

    void subscribe(String topic, MessageReceivedListener listener, Callback<SubscriptionToken, ErrorResponse> callback);

    void unsubscribe(SubscriptionToken token);
}
