package com.talrator.mysdk.core.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.analytics.AnalyticsEventListener;
import com.talrator.mysdk.core.util.eventbus.EventBus;

/**
 * Singleton. Every call does nothing until init has created the event system.
 */
public enum AnalyticsManager {

    INSTANCE;

    private AnalyticsEventSystem mAnalyticsSystem = null;

    /**
     * Init analytics manager with the passed {@link Context}
     *
     * @param context {@link Context} for the event system
     */
    public void init(@NonNull final Context context) {
        // A repeated init replaces the system. Listeners registered with the earlier one are not
        // carried over.
        mAnalyticsSystem = new DefaultAnalyticsEventSystem(context);
        EventBus.getDefault().register(mAnalyticsSystem);
    }

    /**
     * Register a {@link AnalyticsEventListener}
     *
     * @param analyticsEventListener {@link AnalyticsEventListener} to listen to events
     */
    public void registerAnalyticsEventListener(@NonNull final AnalyticsEventListener analyticsEventListener) {
        // Before init, registration is dropped, not queued.
        if (mAnalyticsSystem != null) {
            mAnalyticsSystem.registerAnalyticsEventListener(analyticsEventListener);
        }
    }

    /**
     * Unregister a {@link AnalyticsEventListener}
     *
     * @param analyticsEventListener {@link AnalyticsEventListener} to unregister
     */
    public void unregisterAnalyticsEventListener(@NonNull final AnalyticsEventListener analyticsEventListener) {
        if (mAnalyticsSystem != null) {
            mAnalyticsSystem.unregisterAnalyticsEventListener(analyticsEventListener);
        }
    }

    /**
     * Post analytics event on the event bus for the {@link AnalyticsEventSystem}
     *
     * @param event the analytics event to notify
     */
    public void notifyEvent(@NonNull final AnalyticsEvent event) {
        if (mAnalyticsSystem != null) {
            // Goes through the event bus, so listeners are reached via the system's @Subscribe
            // method. Events posted before init are dropped.
            EventBus.getDefault().post(event);
        }
    }
}
