package com.talrator.mysdk.core.antiaddiction;

import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.awaitNextActivity;
import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.call;
import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.refreshStatus;
import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.activity.LoginActivity;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.ServerTime;
import com.talrator.mysdk.core.settings.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * A minor the server already knows (born 2015), let in by a lowered age limit: the rules prompt on the game's
 * screen, the purchase allowance and its event at the server, and the end of play outside the minors' hours.
 */
@RunWith(RobolectricTestRunner.class)
public class MinorSessionTest {

    @Test
    public void minorIsToldTheRulesPaysWithinTheLimitAndIsStoppedOutsideThePlayWindow() throws Exception {
        Host.startBackend();
        Host.startProcess();
        Settings.INSTANCE.getPrefs().edit().putString(Config.ANTI_ADDICTION_AGE_LIMIT.key(), "8").commit();
        // The player was identified on an earlier run and paid 50 yuan then (China wall-clock time in epoch form).
        String player = Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), null);
        JSONObject earlier = call("POST", "/usr/auth", null,
                new JSONObject().put("provider", "talrator_pw").put("params", new JSONObject().put("player_id", player)));
        call("POST", "/usr/identify", earlier.getString("talrator_session_id"),
                new JSONObject().put("name", "李四").put("rin", "110105201503071235"));
        call("POST", "/usr/event", earlier.getString("talrator_session_id"), new JSONObject().put("event", "iap")
                .put("ts", LocalDateTime.now(ZoneId.of("Asia/Shanghai")).toInstant(ZoneOffset.UTC).toEpochMilli())
                .put("body", new JSONObject().put("amount", 5000)));

        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent next = awaitNextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, requests("/usr/identify"));
        String sessionId = AaTestSupport.sessionId();

        // 8 to 15: 50 yuan a purchase, 200 a month, of which the server counts 150 left; a purchase counts and
        // is reported to the server.
        AntiAddictionManager.AntiAddictionManagerInstance aa = AntiAddictionManager.INSTANCE.get();
        assertEquals(5000, aa.getUserMaxSinglePaymentAmountInFens());
        assertEquals(15000, aa.getRemainingBalanceInFens());
        aa.registerPurchase(3000, "钻石", "gems_30", "30颗钻石");
        assertEquals(12000, aa.getRemainingBalanceInFens());
        assertTrue(Host.idleUntil(() -> events(sessionId).length() == 1, 10000));
        JSONObject event = events(sessionId).getJSONObject(0);
        assertEquals("iap", event.getString("event"));
        assertEquals(3000, event.getJSONObject("body").getInt("amount"));
        assertEquals("gems_30", event.getJSONObject("body").getString("iap_id"));

        // Once the server's settings are in, the clock says Tuesday noon in China.
        assertTrue(Host.idleUntil(() -> "您今日的游戏时间已用完。".equals(
                aa.getDialogData(DialogDataId.DAILY_GAME_TIME_DEPLETION_PROMPT).getBody()), 10000));
        ServerTime.initialize(ZonedDateTime.of(2024, 5, 14, 12, 0, 0, 0, ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli());

        Robolectric.buildActivity(MainActivity.class, next).setup();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertTrue(shadowOf(info).getMessage().toString().startsWith("根据未成年人防沉迷规定，8周岁以上未满16周岁的用户"));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The timer's first step finds the player outside the play window.
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != info
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog timeOver = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您今日的游戏时间已用完。", shadowOf(timeOver).getMessage().toString());
        assertEquals(0, Host.expectExit(() -> {
            timeOver.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idleUntil(() -> false, 10000);
        }));
        assertEquals(401, refreshStatus(sessionId));
    }

    private static JSONArray events(String sessionId) {
        try {
            return call("GET", "/usr/event", sessionId, null).getJSONArray("events");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
