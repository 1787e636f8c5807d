/*
 * Holds a set of analytics listeners and passes on each AnalyticsEvent that arrives through
 * onMySdkEvent to each of them. AnalyticsManager.init registers this object with EventBus, and
 * notifyEvent posts events that reach this method.
 */
package com.talrator.mysdk.core.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.analytics.AnalyticsEventListener;
import com.talrator.mysdk.core.util.eventbus.Subscribe;

import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@link AnalyticsEventSystem}
 */
public class DefaultAnalyticsEventSystem implements AnalyticsEventSystem {

    /**
     * Because this is a HashSet, registering the same listener twice leaves one entry, and
     * listeners are called in no fixed order.
     */
    @NonNull
    private final Set<AnalyticsEventListener> mAnalyticsEventListeners = new HashSet<>();

    /**
     * Context the system was created with
     */
    private Context mContext;

    public DefaultAnalyticsEventSystem(@NonNull final Context context) {
        mContext = context;
    }

    @Override
    public void registerAnalyticsEventListener(@NonNull final AnalyticsEventListener analyticsEventListener) {
        mAnalyticsEventListeners.add(analyticsEventListener);
    }

    @Override
    public void unregisterAnalyticsEventListener(@NonNull final AnalyticsEventListener analyticsEventListener) {
        mAnalyticsEventListeners.remove(analyticsEventListener);
    }

    /**
     * The Subscribe marker is how the bus that AnalyticsManager registers this object with finds
     * this method for posted events.
     */
    @Override
    @Subscribe
    public void onMySdkEvent(@NonNull final AnalyticsEvent analyticsEvent) {
        // The live set is iterated, so a listener must not register or unregister listeners from
        // inside its callback; a HashSet iterator fails on such changes.
        for (final AnalyticsEventListener listener : mAnalyticsEventListeners) {
            listener.onMySdkEvent(analyticsEvent);
        }
    }
}
