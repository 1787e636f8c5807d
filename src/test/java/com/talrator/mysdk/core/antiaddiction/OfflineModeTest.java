/*
 * Turns ANTI_ADDICTION_OFFLINE_MODE on and drives a channel login straight through LoginManager.
 * The real-name dialog is filled, the callback must report LOGGED_IN, and the backend must have
 * seen no auth or identify request. The test then makes its own auth call for the same player id,
 * and that call must return a null age, showing the identity never reached the server.
 */
package com.talrator.mysdk.core.antiaddiction;

import static com.talrator.mysdk.Host.awaitDialog;
import static com.talrator.mysdk.Host.enter;
import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.call;
import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.LoginType;
import com.talrator.mysdk.core.login.rid.IDCheckDialog;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** ANTI_ADDICTION_OFFLINE_MODE: the real-name check is worked out on the device from the identity number. */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {

    @Test
    public void playerIsIdentifiedOnTheDevice() throws Exception {
        Host.startBackend();
        Host.startProcess();
        Settings.INSTANCE.getPrefs().edit().putBoolean(Config.ANTI_ADDICTION_OFFLINE_MODE.key(), true).commit();
        // No game activity is used: a bare Activity is set up and the login is driven from
        // LoginManager alone.
        Robolectric.buildActivity(Activity.class).setup();

        // Holds the LoginState on success or the ErrorResponse on failure, so one assertion covers
        // both outcomes, and a failure shows the error in the message.
        AtomicReference<Object> answer = new AtomicReference<>();
        LoginManager.INSTANCE.doLogin(LoginType.CHANNEL, new Callback<LoginInfo, ErrorResponse>() {
            @Override
            public void onResponse(LoginInfo info) {
                answer.set(info.getLoginState());
            }

            @Override
            public void onFailure(ErrorResponse error) {
                answer.set(error);
            }
        });
        enter(awaitDialog(IDCheckDialog.class), "张三", "110105199003071239");
        // The wait's result is not asserted; if no callback came, the assertEquals below fails
        // against null.
        Host.idleUntil(() -> answer.get() != null, 5000);
        assertEquals(LoginState.LOGGED_IN, answer.get());

        // Nothing about the player reached the server: it still does not know the player's age.
        assertEquals(0, requests("/usr/auth") + requests("/usr/identify"));
        // The player id the SDK logged in with, used to ask the server directly.
        String player = LoginManager.INSTANCE.getLoginInfo().getPlayerID();
        // This auth call is the test's own and comes after the zero-count check, so it does not
        // affect that check.
        JSONObject atServer = call("POST", "/usr/auth", null,
                new JSONObject().put("provider", "talrator_pw").put("params", new JSONObject().put("player_id", player)));
        // A null age means the server holds no identity for this player.
        assertTrue(atServer.isNull("age"));
    }
}
