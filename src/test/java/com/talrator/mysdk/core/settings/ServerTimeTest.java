/*
 * Checks ServerTime: a zero server time counts as not initialized, and then the getters throw
 * IllegalStateException. Once a server time is set, the clock advances with elapsed time and gives
 * UTC, China time eight hours ahead, and calendars for both zones.
 */
package com.talrator.mysdk.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.talrator.mysdk.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

    @Test
    public void withoutAServerTimeItRefusesToTell() {
        ServerTime.initialize(0);
        assertFalse(ServerTime.isInitialized());
        assertThrows(IllegalStateException.class, ServerTime::getUTC);
        assertThrows(IllegalStateException.class, ServerTime::getCalendarChina);
    }

    @Test
    public void followsTheServerClockAsDeviceTimePassesAndTellsChinaDate() {
        long server = Instant.parse("2024-01-31T15:30:00Z").toEpochMilli(); // 23:30 in Beijing
        ServerTime.initialize(server);
        // Host.advance moves time on by 45 minutes, and getUTC must move by exactly the same
        // amount.
        Host.advance(45 * 60 * 1000);

        assertEquals(server + 45 * 60 * 1000, ServerTime.getUTC());
        assertEquals(ServerTime.getUTC() + 8 * 3600 * 1000, ServerTime.getChinaTime());
        Calendar china = ServerTime.getCalendarChina();
        // 15:30 UTC plus 45 minutes is 16:15 UTC, which is 00:15 China time on the first day of
        // the next month; Calendar.MONTH counts from zero, so that month reads as 1.
        assertEquals("2024-1-1 0:15", china.get(Calendar.YEAR) + "-" + china.get(Calendar.MONTH) + "-"
                + china.get(Calendar.DAY_OF_MONTH) + " " + china.get(Calendar.HOUR_OF_DAY) + ":" + china.get(Calendar.MINUTE));
        Calendar utc = ServerTime.getCalendarUTC();
        // The UTC calendar stays on day 31, at hour 16.
        assertEquals("31 16", utc.get(Calendar.DAY_OF_MONTH) + " " + utc.get(Calendar.HOUR_OF_DAY));
    }
}
