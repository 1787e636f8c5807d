/*
 * Synchronous in-process publish-subscribe bus matched on parameter type. register() scans a
 * subscriber's public methods for @Subscribe, keeps one Subscription per match and replays the
 * stored sticky events to it; post() walks every subscription, and deliver() invokes only those
 * whose parameter type accepts the event.
 */
package com.talrator.mysdk.core.util.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers posted events synchronously, on the posting thread, to every registered {@link Subscribe}
 * method whose parameter type accepts the event. Sticky events are also kept, the latest one per
 * class, and handed to subscribers that register later.
 */
public class EventBus {

    private static final EventBus defaultInstance = new EventBus();

    /**
     * Copy-on-write lets post() iterate while a subscriber registers during delivery; the new
     * subscription is not part of the running iteration.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the event's exact runtime class, so a newer sticky event of one class replaces the
     * older one, while a subclass event is kept as a separate entry.
     */
    private final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<>();

    public static EventBus getDefault() {
        return defaultInstance;
    }

    public void register(Object subscriber) {
        // getMethods returns only public methods, inherited ones included, so a non-public
        // @Subscribe method is never found; registering one object twice adds its methods again
        // and each event then reaches it twice.
        for (Method method : subscriber.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1) {
                Subscription subscription = new Subscription(subscriber, method);
                subscriptions.add(subscription);
                // Replay order follows the map's iteration, not the order in which the sticky
                // events were posted.
                for (Object event : stickyEvents.values()) {
                    subscription.deliver(event);
                }
            }
        }
    }

    public void post(Object event) {
        for (Subscription subscription : subscriptions) {
            subscription.deliver(event);
        }
    }

    public void postSticky(Object event) {
        // Stored before posting, so a subscriber registering during this post still gets the event
        // by replay, though not from the running iteration.
        stickyEvents.put(event.getClass(), event);
        post(event);
    }

    private static class Subscription {
        private final Object subscriber;
        private final Method method;

        Subscription(Object subscriber, Method method) {
            this.subscriber = subscriber;
            this.method = method;
        }

        void deliver(Object event) {
            // A method taking Object receives every event, and a String parameter gets Strings but
            // not Integers; a primitive parameter such as int never matches, since isInstance is
            // false for primitive classes.
            if (!method.getParameterTypes()[0].isInstance(event)) {
                return;
            }
            try {
                method.invoke(subscriber, event);
            } catch (InvocationTargetException e) {
                // The subscriber's own exception is unwrapped and rethrown to the poster, which
                // stops delivery to the remaining subscriptions.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
