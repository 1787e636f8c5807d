/*
 * Maps each endpoint constant to its URL path.
 */
package com.talrator.mysdk.core.antiaddiction.api.mock;

public enum EndPoint {
    AUTH("/usr/auth"),
    EVENT("/usr/event"),
    IDENTIFY("/usr/identify"),
    INIT("/usr/init"),
    REFRESH("/usr/refresh"),
    SETTINGS("/usr/settings"),
    SYNC("/usr/sync"),
    GO_OFFLINE("/usr/go-offline");

    private final String endPoint;
    EndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String get() {
        return endPoint;
    }

    /**
     * Returns the path rather than the constant name, so concatenating an EndPoint into a URL
     * yields, for example, /usr/auth.
     */
    @Override
    public String toString() {
        return endPoint;
    }
}
