/*
 * Wraps a Paho MqttAndroidClient so that publish, subscribe and unsubscribe connect on demand.
 * When the client is not connected, each of them calls connect and, on success, calls itself again
 * with the same arguments. Subscriptions are tracked in two maps: one from topic to the tokens
 * handed out for it, and one from token to its listener. One Paho listener per subscribe call
 * passes each incoming message to every token on that topic. The client-wide callback only logs.
 * Connection failures reach the caller as an ErrorResponse with code -1, except in unsubscribe,
 * where they are only logged.
 */
package com.talrator.mysdk.core.net.mqtt;

import android.content.Context;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DefaultMQTTService implements MQTTService {

    private final static Logger logger = Logger.getLogger(DefaultMQTTService.class);

    private final MqttAndroidClient client;
    private final MqttConnectOptions options;
    /**
     * Topic to the tokens issued for it, in subscribe order. The per-subscription Paho listener
     * reads this map on every message, so a token must be added here before it can receive
     * anything.
     */
    private final Map<String, List<SubscriptionToken>> subscriptions = new HashMap<>();
    /**
     * Token to the listener given with it. Dispatch calls get(token) and uses the result without a
     * null check, so every token in subscriptions needs an entry here.
     */
    private final Map<SubscriptionToken, MessageReceivedListener> msgListeners = new HashMap<>();
    private final List<String> serverUrls = new ArrayList<>();

    @SuppressWarnings("WeakerAccess")
    public DefaultMQTTService(Context context, List<String> serverUris, String clientId) {

        serverUrls.addAll(serverUris);

        options = new MqttConnectOptions();
        // Every given URI goes into the connect options, so Paho can try each one in turn when
        // connecting.
        options.setServerURIs(serverUris.toArray(new String[0]));

        // The first URI is only the one the client is constructed with, and an empty list makes
        // get(0) throw IndexOutOfBoundsException.
        client = new MqttAndroidClient(context, serverUris.get(0), clientId);
        // This callback gets client-wide events and only logs them. Messages for subscriptions are
        // delivered through the listener passed in subscribe.
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverUri) {
                logger.i("MySDK_Common", "connectComplete: " + reconnect + ", " + serverUri);
            }

            @Override
            public void connectionLost(Throwable e) {
                logger.e("MySDK_Common", "Connection lost: " + e);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                logger.i("MySDK_Common", String.format("Message arrived:\n\tTopic: %s\n\tMessage: %s", topic, message));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                logger.i("MySDK_Common", "Delivery complete");
            }
        });
    }

    @Override
    public void shutdown() {
        disconnect();
    }

    @Override
    public void publish(final String topic, final String message, final Callback<Void, ErrorResponse> callback) {
        // When disconnected, publish waits for the asynchronous connect and then re-enters itself.
        // If that connect fails, callback receives the exception text with code -1 and nothing is
        // sent.
        if (!client.isConnected()) {
            // Retry to publish after successful connect:
            connect(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncToken) {
                    publish(topic, message, callback);
                }

                @Override
                public void onFailure(IMqttToken asyncToken, Throwable exception) {
                    logger.e("MySDK_Common", "Connection failed: " + exception);
                    callback.onFailure(new ErrorResponse(-1, exception.toString()));
                }
            });
        } else {
            try {
                logger.i("MySDK_Common", String.format("Publishing message to topic %s:\n%s", topic, message));
                // The text is encoded as UTF-8 bytes, and the message keeps MqttMessage's default
                // QoS and retained flag.
                MqttMessage mqttMessage = new MqttMessage(message.getBytes(StandardCharsets.UTF_8));
                client.publish(topic, mqttMessage);
                // Success is reported as soon as client.publish returns, without waiting on the
                // delivery token.
                callback.onResponse(null);
            } catch (MqttException e) {
                callback.onFailure(new ErrorResponse(-1, e.toString()));
            }
        }
    }

    @Override
    public void subscribe(final String topic, final MessageReceivedListener listener, final Callback<SubscriptionToken, ErrorResponse> callback) {
        // Same connect-then-re-enter pattern as publish; a connect failure is reported with the
        // topic in the message.
        if (!client.isConnected()) {
            // Retry to subscribe after successful connect:
            logger.e("MySDK_Common","Client disconnected, reconnecting and retrying subscription");
            connect(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncToken) {
                    subscribe(topic, listener, callback);
                }

                @Override
                public void onFailure(IMqttToken asyncToken, Throwable exception) {
                    callback.onFailure(new ErrorResponse(-1, String.format("Failed to subscribe to topic %s: %s", topic, exception)));
                }
            });
        } else {
            try {
                logger.i("MySDK_Common", "Subscribing to topic: " + topic);
                // Subscribes at QoS 0. The listener iterates over a copy of the topic's token
                // list, so a listener that unsubscribes during dispatch does not disturb the loop.
                // The payload is turned into a String with the platform default charset.
                client.subscribe(topic, 0, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        logger.i("MySDK_Common", "Received msg from topic " + topic + ": " + message.toString());
                        for (SubscriptionToken token : new ArrayList<>(subscriptions.get(topic)))
                            msgListeners.get(token).onMessageReceived(token, new String(message.getPayload()));
                    }
                });
                // Each call issues a new Paho subscribe and adds a new token, so subscribing twice
                // to one topic leaves two tokens in the list, and the dispatch loop hands each
                // message to both.
                if (!subscriptions.containsKey(topic))
                    subscriptions.put(topic, new ArrayList<SubscriptionToken>());
                SubscriptionToken subscriptionToken = new SubscriptionToken(this, topic);
                subscriptions.get(topic).add(subscriptionToken);
                msgListeners.put(subscriptionToken, listener);
                // The token is registered in both maps before the caller sees it, so it can
                // receive messages at once.
                callback.onResponse(subscriptionToken);
            } catch (MqttException e) {
                callback.onFailure(new ErrorResponse(-1, String.format("Failed to subscribe to topic %s: %s", topic, e)));
            }
        }
    }

    @Override
    public void unsubscribe(final SubscriptionToken token) {
        // A token whose topic has no list is ignored. The broker is asked to unsubscribe only when
        // this was the topic's last token; while other tokens remain, the topic stays subscribed.
        if (subscriptions.containsKey(token.getTopic())) {
            subscriptions.get(token.getTopic()).remove(token);
            if (subscriptions.get(token.getTopic()).isEmpty()) {
                // If disconnected, this connects and re-enters with the same token. On re-entry,
                // remove finds nothing, the list is still empty, and the connected branch sends
                // the unsubscribe.
                if (!client.isConnected()) {
                    connect(new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncToken) {
                            unsubscribe(token);
                        }

                        @Override
                        public void onFailure(IMqttToken asyncToken, Throwable exception) {
                            logger.e("MySDK_Common", String.format("Failed to unsubscribe from topic %s: %s", token.getTopic(), exception));
                        }
                    });
                } else {
                    try {
                        logger.i("MySDK_Common", "Unsubscribing from topic: " + token.getTopic());
                        client.unsubscribe(token.getTopic());
                    } catch (MqttException e) {
                        logger.e("MySDK_Common", String.format("Unsubscription to topic %s failed: %s", token.getTopic(), e));
                    }
                }
                // This runs right after the connect or unsubscribe is started, without waiting for
                // either to finish.
                msgListeners.remove(token);
                if (subscriptions.isEmpty())
                    disconnect();
            }
        }
    }

    /**
     * Connects with the shared options and logs the outcome before forwarding it to listener. A
     * synchronous MqttException is also passed to listener.onFailure, with a null token, so
     * callers handle both kinds of failure in one place.
     */
    private void connect(final IMqttActionListener listener) {
        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncToken) {
                    logger.i("MySDK_Common", "Connection successful!");
                    listener.onSuccess(asyncToken);
                }

                @Override
                public void onFailure(IMqttToken asyncToken, Throwable exception) {
                    logger.e("MySDK_Common", "Connection failure: " + exception);
                    listener.onFailure(asyncToken, exception);
                }
            });
        } catch (MqttException e) {
            listener.onFailure(null, e);
        }
    }

    /**
     * Does nothing when already disconnected. A failing disconnect only prints its stack trace and
     * is not reported.
     */
    private void disconnect() {
        if (client.isConnected()) {
            try {
                logger.i("MySDK_Common", "Disconnecting");
                client.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }
}
