package com.talrator.mysdk.core.settings;

/**
 * Which backend environment the game talks to, as named by the TARGET_LOCATION setting.
 */
public enum TargetLocation {
    PRODUCTION("production"),
    TEST("test");

    private final String name;

    TargetLocation(String name) {
        this.name = name;
    }

    /**
     * Unknown names, null included, give PRODUCTION.
     */
    public static TargetLocation forName(String name) {
        for (TargetLocation location : values()) {
            if (location.name.equals(name)) {
                return location;
            }
        }
        return PRODUCTION;
    }
}
