package com.talrator.mysdk.core.log;

/**
 * Receives every line logged through any {@link Logger}.
 */
public interface Handler {
    /**
     * @param name the logger's name, the class it was made for
     */
    void onLog(Level level, String name, String tag, String msg);
}
