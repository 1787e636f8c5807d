package com.talrator.mysdk.core.settings;

/**
 * SDK settings kept in {@link Settings}' preferences. The key is the constant's name, which is also
 * the name of the application meta-data that sets it. Each default has the type its readers expect.
 */
public enum Config {
    APP_ID(""),
    CP_ID(""),
    CHANNEL_ID(""),
    TARGET_LOCATION("production"),
    // The fully qualified class name of the game's main activity
    MAIN_ACTIVITY(null),
    INSTALLATION_ID(""),
    INSTALLATION_TIME(0L),
    GAME_VERSION_CODE(0),
    GAME_VERSION_NAME(""),
    MYSDK_VERSION(""),
    SPLASH_DISPLAY_TIME_MS(3000L),
    SHOW_LOGS(false),
    CUSTOMER_SUPPORT_ALLOWED(true),
    IGNORE_ANTI_ADDICTION_SYSTEM(false),
    ANTI_ADDICTION_OFFLINE_MODE(false),
    // Minimum age allowed to play, read as text and parsed
    ANTI_ADDICTION_AGE_LIMIT("18");

    private final Object defValue;

    Config(Object defValue) {
        this.defValue = defValue;
    }

    public String key() {
        return name();
    }

    public Object defValue() {
        return defValue;
    }
}
