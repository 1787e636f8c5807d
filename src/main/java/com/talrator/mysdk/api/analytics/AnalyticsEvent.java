/*
 * Carries one analytics event: a name and a map of attached values. Both are set in the
 * constructor and exposed through getters, and toString prints both for logging.
 */
package com.talrator.mysdk.api.analytics;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Analytics Event Type
 */

public class AnalyticsEvent {

    /**
     * Event names passed as the name argument. MySplashActivity sends SPLASH and PERMISSION
     * events, each with a "state" entry in the values map.
     */
    public final static String PERMISSION = "PERMISSION";
    public final static String LICENSE = "LICENSE";
    public final static String SPLASH = "SPLASH";
    public final static String ANTIADDICTION = "ANTIADDICTION";
    public final static String RID = "RID";
    public final static String LOGIN = "LOGIN";
    public final static String LOGOUT = "LOGOUT";
    public final static String TERMS = "TERMS";

    private String name;

    public String getName() {
        return name;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * attached data object
     */
    private Map<String, Object> values;


    /**
     * Neither argument is checked here. A null values map is stored as is and printed as "null" by
     * toString.
     */
    public AnalyticsEvent(@NonNull String name, Map<String, Object> values) {
        this.name = name;
        this.values = values;
    }

    @NonNull
    @Override
    public String toString() {
        return "AnalyticsEvent{" +
                "name='" + name + '\'' +
                ", values='" + values + '\'' +
                '}';
    }
}
