/*
 * Gives server-based time by storing a server timestamp together with the elapsedRealtime reading
 * taken when it arrived. The stored timestamp plus the time elapsed since then is the current
 * time, so changes to the device clock don't affect it. For example, initialized with 1,000,000 at
 * elapsed 5,000, getUTC at elapsed 8,000 returns 1,003,000.
 */
package com.talrator.mysdk.core.settings;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.TimeZone;

public final class ServerTime {
    /**
     * -1 marks unset. isInitialized requires both values to be above zero, so a server time of 0
     * also counts as uninitialized.
     */
    private static long serverTimeMs = -1;
    private static long elapsedRealTimeOnInitializationMs = -1;

    public static void initialize(long serverTimeMs) {
        ServerTime.serverTimeMs = serverTimeMs;
        ServerTime.elapsedRealTimeOnInitializationMs = SystemClock.elapsedRealtime();
    }

    public static boolean isInitialized() {
        return serverTimeMs > 0 && elapsedRealTimeOnInitializationMs > 0;
    }

    public static long getUTC() {
        if(!isInitialized()) {
            throw new IllegalStateException("ServerTime is not initialized!");
        }
        return serverTimeMs + (SystemClock.elapsedRealtime() - elapsedRealTimeOnInitializationMs);
    }

    public static long getChinaTime() {
        TimeZone beijingTimeZone = TimeZone.getTimeZone("Asia/Shanghai");

        // Asia/Shanghai's raw offset is 8 hours (28,800,000 ms). The result is UTC milliseconds
        // shifted by this offset, not a separate instant.
        long offset = beijingTimeZone.getRawOffset() + beijingTimeZone.getDSTSavings();

        return getUTC() + offset;
    }

    public static Calendar getCalendarUTC() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(getUTC());
        return utc;
    }

    /**
     * Holds the same instant as getCalendarUTC; only the zone used for its field values differs.
     */
    public static Calendar getCalendarChina() {
        Calendar china = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        china.setTimeInMillis(getUTC());
        return china;
    }
}
