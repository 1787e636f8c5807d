/*
 * Immutable server-time reply with a numeric timestamp, a UTC time string and a holiday flag. The
 * offline service never builds one, because its requestServerTime always fails.
 */
package com.talrator.mysdk.core.antiaddiction.api;

public class ServerTimeResponse {
    private final long ts;
    private final String serverTimeUtc;
    private final boolean isHoliday;

    public ServerTimeResponse(long ts, String serverTimeUtc, boolean isHoliday) {
        this.ts = ts;
        this.serverTimeUtc = serverTimeUtc;
        this.isHoliday = isHoliday;
    }

    public long getTs() {
        return ts;
    }

    public String getServerTimeUtc() {
        return serverTimeUtc;
    }

    public boolean isHoliday() {
        return isHoliday;
    }

    @Override
    public String toString() {
        return "ServerTimeResponse{" +
                "ts=" + ts +
                ", serverTimeUtc='" + serverTimeUtc + '\'' +
                ", isHoliday=" + isHoliday +
                '}';
    }
}
