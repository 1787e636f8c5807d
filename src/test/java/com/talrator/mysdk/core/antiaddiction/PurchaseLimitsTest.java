package com.talrator.mysdk.core.antiaddiction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.login.UserData;
import com.talrator.mysdk.core.settings.ServerTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.ZoneId;
import java.time.ZonedDateTime;

/** The purchase allowance by age band, and the month's total, which starts again with the China month. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseLimitsTest {

    private static final int UNLIMITED = Integer.MAX_VALUE;

    @Test
    public void allowanceFollowsTheAgeBandsAndTheChinaMonth() throws Exception {
        Host.startBackend();
        Host.startProcess();
        AntiAddictionManager.AntiAddictionManagerInstance aa = AntiAddictionManager.INSTANCE.get();
        // The server's settings (which set the clock too) are in before the clock is set.
        assertTrue(Host.idleUntil(() -> "您今日的游戏时间已用完。".equals(
                aa.getDialogData(DialogDataId.DAILY_GAME_TIME_DEPLETION_PROMPT).getBody()), 20000));
        ServerTime.initialize(chinaTime(2024, 1, 31, 23, 30));

        // age, monthly allowance, single purchase (fens); an unknown age counts as under 8
        int[][] bands = {{18, UNLIMITED, UNLIMITED}, {17, 40000, 10000}, {16, 40000, 10000}, {15, 20000, 5000},
                {8, 20000, 5000}, {7, 0, 0}, {-1, 0, 0}};
        for (int[] band : bands) {
            aa.setUserData(new UserData(band[0], "player" + band[0]));
            assertEquals("monthly, age " + band[0], band[1], aa.getRemainingBalanceInFens());
            assertEquals("single, age " + band[0], band[2], aa.getUserMaxSinglePaymentAmountInFens());
        }

        aa.setUserData(new UserData(16, "player16"));
        aa.registerPurchase(10000, "钻石", "gems_100", "100颗钻石");
        aa.registerPurchase(5000, "钻石", "gems_50", "50颗钻石");
        assertEquals(25000, aa.getRemainingBalanceInFens());
        // 00:30 on 1 February in China is still 31 January in UTC.
        ServerTime.initialize(chinaTime(2024, 2, 1, 0, 30));
        assertEquals(40000, aa.getRemainingBalanceInFens());
    }

    private static long chinaTime(int year, int month, int day, int hour, int minute) {
        return ZonedDateTime.of(year, month, day, hour, minute, 0, 0, ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
    }
}
