/*
 * Switches IGNORE_ANTI_ADDICTION_SYSTEM on in the SDK's preferences while the process runs. An
 * instance fetched before the change must read the new value at once: its limits go from 0 to
 * Integer.MAX_VALUE. A later login and game start must then send no auth or init request.
 */
package com.talrator.mysdk.core.antiaddiction;

import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.awaitNextActivity;
import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.requests;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.activity.LoginActivity;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** IGNORE_ANTI_ADDICTION_SYSTEM turned on while the app runs switches the system off. */
@RunWith(RobolectricTestRunner.class)
public class IgnoreSettingTest {

    @Test
    public void settingChangedAtRuntimeLetsAnUnknownPlayerInWithoutLimits() throws Exception {
        Host.startBackend();
        Host.startProcess();
        AntiAddictionManager.AntiAddictionManagerInstance aa = AntiAddictionManager.INSTANCE.get();
        // Before the switch, an unknown player may not pay anything.
        assertEquals(0, aa.getUserMaxSinglePaymentAmountInFens());

        // Android holds preference listeners weakly: the SDK's must outlive a collection.
        System.gc();
        // commit writes synchronously, so the assertions that follow see the new value.
        Settings.INSTANCE.getPrefs().edit().putBoolean(Config.IGNORE_ANTI_ADDICTION_SYSTEM.key(), true).commit();
        // The same instance aa now answers differently, so it does not keep the value it read at
        // start.
        assertEquals(Integer.MAX_VALUE, aa.getUserMaxSinglePaymentAmountInFens());
        assertEquals(Integer.MAX_VALUE, aa.getRemainingBalanceInFens());

        // Logged in with no real-name check and no gov session for the game.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent next = awaitNextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // Idles 1500 ms on a condition that never holds, giving any request from the game's start
        // time to arrive.
        Host.idleUntil(() -> false, 1500);
        // The sum of both counts is zero only if neither the real-name check nor the gov session
        // was requested.
        assertEquals(0, requests("/usr/auth") + requests("/usr/init"));
    }
}
