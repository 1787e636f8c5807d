package com.talrator.mysdk.core.antiaddiction;

import java.util.Calendar;
import java.util.TimeZone;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * The values are ServerTime.getChinaTime() values, already shifted by China's offset, so
     * their year and month are read in UTC.
     */
    public static boolean isSameMonth(long timeMs1, long timeMs2) {
        Calendar first = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        first.setTimeInMillis(timeMs1);
        Calendar second = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        second.setTimeInMillis(timeMs2);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.MONTH) == second.get(Calendar.MONTH);
    }
}
