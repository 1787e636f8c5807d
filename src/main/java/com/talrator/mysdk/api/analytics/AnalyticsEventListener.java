package com.talrator.mysdk.api.analytics;

import androidx.annotation.NonNull;

/**
 * Receives the SDK's analytics events; register it through the SDK's analytics manager.
 */
public interface AnalyticsEventListener {
    void onMySdkEvent(@NonNull AnalyticsEvent analyticsEvent);
}
