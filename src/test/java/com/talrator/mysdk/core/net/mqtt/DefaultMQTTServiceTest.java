/*
 * Subscribes two inboxes to one random topic through DefaultMQTTService, publishes, unsubscribes
 * one token, and publishes again. Every subscribe and publish callback appends to a shared results
 * list, so the final check expects four successes and no error.
 */
package com.talrator.mysdk.core.net.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The real paho client through the stand-in broker, on a topic the stand-in leaves unanswered. */
@RunWith(RobolectricTestRunner.class)
public class DefaultMQTTServiceTest {

    /**
     * A fresh topic each run, so no other subscriber or earlier message reaches these inboxes.
     */
    private static final String TOPIC = "chat/" + UUID.randomUUID();

    /**
     * Synchronized, since deliveries and callbacks may come from client threads while the test
     * reads on its own.
     */
    private final List<String> first = Collections.synchronizedList(new ArrayList<>());
    private final List<String> second = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void tokensOnOneTopicShareItsMessagesUntilEachUnsubscribes() throws Exception {
        Host.startBackend();
        // A random client id keeps this connection apart from any other on the broker.
        DefaultMQTTService service = new DefaultMQTTService(Host.startProcess(),
                Collections.singletonList("tcp://localhost:1883"), UUID.randomUUID().toString());

        SubscriptionToken firstToken = subscribe(service, first);
        subscribe(service, second);

        service.publish(TOPIC, "你好 1", recorder());
        assertTrue(Host.idleUntil(() -> first.size() == 1 && second.size() == 1, 20000));
        assertEquals(Collections.singletonList("你好 1"), second);

        // Only the first token's subscription ends. The second must still receive the next
        // message.
        firstToken.unsubscribe();
        service.publish(TOPIC, "2", recorder());
        assertTrue(Host.idleUntil(() -> second.size() == 2, 20000));
        // Waits another 500 ms so that a late delivery to the first inbox would show up before the
        // check that it still holds one message.
        Host.idleUntil(() -> false, 500);
        assertEquals(Collections.singletonList("你好 1"), first);
        assertEquals("2", second.get(1));
        // Four results: two subscribes plus two publishes.
        assertEquals(Collections.nCopies(4, "ok"), results);
    }

    private SubscriptionToken subscribe(DefaultMQTTService service, List<String> inbox) throws Exception {
        int before = results.size();
        List<SubscriptionToken> token = new ArrayList<>();
        service.subscribe(TOPIC, (t, message) -> inbox.add(message), new Callback<SubscriptionToken, ErrorResponse>() {
            @Override
            public void onResponse(SubscriptionToken data) {
                token.add(data);
                results.add("ok");
            }

            @Override
            public void onFailure(ErrorResponse error) {
                results.add(error);
            }
        });
        // subscribe reports through its callback, so this waits for it before reading the token,
        // which must name the topic.
        assertTrue(Host.idleUntil(() -> results.size() > before, 20000));
        assertEquals(TOPIC, token.get(0).getTopic());
        return token.get(0);
    }

    private Callback<Void, ErrorResponse> recorder() {
        return new Callback<Void, ErrorResponse>() {
            @Override
            public void onResponse(Void data) {
                results.add("ok");
            }

            @Override
            public void onFailure(ErrorResponse error) {
                results.add(error);
            }
        };
    }
}
