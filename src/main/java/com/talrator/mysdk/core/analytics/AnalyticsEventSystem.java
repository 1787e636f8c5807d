package com.talrator.mysdk.core.analytics;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.analytics.AnalyticsEventListener;

/**
 * Interface for the event system that informs registered analytics listeners
 */
public interface AnalyticsEventSystem {

    /**
     * Register a {@link AnalyticsEventListener}
     *
     * @param analyticsEventListener {@link AnalyticsEventListener} to be added
     */
    void registerAnalyticsEventListener(@NonNull AnalyticsEventListener analyticsEventListener);

    /**
     * Unregister a {@link AnalyticsEventListener}
     *
     * @param analyticsEventListener {@link AnalyticsEventListener} to be removed
     */
    void unregisterAnalyticsEventListener(@NonNull AnalyticsEventListener analyticsEventListener);

    /**
     * Called when a {@link AnalyticsEvent} is posted; notifies the registered listeners.
     *
     * @param analyticsEvent {@link AnalyticsEvent} noticed
     */
    void onMySdkEvent(@NonNull AnalyticsEvent analyticsEvent);
}
