/*
 * A returning player's splash brings up a session from the local backend, and the test checks
 * everything that session hands out. After waiting for INITIALIZED, it checks the session id, a
 * server time within a minute of the device clock, and the crash-report URL derived from the
 * backend's answer. It then logs in through LoginService, which must reach the session's broker
 * and return a player id made of the vendor name and uid. Finally it destroys the game's main
 * activity and opens the splash again in the same process, and expects a new session id.
 */
package com.talrator.mysdk.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.activity.MySplashActivity;
import com.talrator.mysdk.core.crash.CrashManager;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.LoginType;
import com.talrator.mysdk.core.login.ServerLoginResult;
import com.talrator.mysdk.core.net.LoginService;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A returning player's splash initializes the session over HTTPS and takes up what the backend sends; a game
 * closed and opened again gets a new session.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionInitManagerTest {

    @Test
    public void splashTakesUpSessionBrokersServerTimeAndCrashUrl() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();
        // Marking the policy accepted before the splash opens keeps the policy dialog from
        // blocking session init.
        app.getSharedPreferences("mysdk_pp", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_accepted", true).commit();

        Robolectric.buildActivity(MySplashActivity.class).setup();
        // Host.idleUntil gives up after 20000 ms and returns false, so a stalled init fails here
        // instead of hanging.
        assertTrue(Host.idleUntil(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED, 20000));

        assertNotNull(SessionInitManager.INSTANCE.getSessionId());
        assertTrue(ServerTime.isInitialized());
        // The backend sends its own current milliseconds, so the synced server time should be
        // within a minute of the device clock.
        assertTrue(Math.abs(ServerTime.getUTC() - System.currentTimeMillis()) < 60_000);
        assertEquals("https://backend.example/api/v1/crash/report", CrashManager.INSTANCE.getCrashReportUrl());

        // The login service talks to the broker the session named.
        List<Object> result = new ArrayList<>();
        // The callback records either the player id or the ErrorResponse, so a failure shows up in
        // the equality check below rather than as a timeout.
        LoginService.INSTANCE.getOrVerifyToken(new LoginData.Builder(LoginType.CHANNEL).withVendorName("test")
                .withVendorPayloadJson(new JSONObject().put("uid", "42")).build(), new Callback<ServerLoginResult, ErrorResponse>() {
            @Override
            public void onResponse(ServerLoginResult data) {
                result.add(data.getTalraTorPlayerID());
            }

            @Override
            public void onFailure(ErrorResponse error) {
                result.add(error);
            }
        });
        assertTrue(Host.idleUntil(() -> !result.isEmpty(), 20000));
        assertEquals("test-42", result.get(0));

        // The game's main activity closes, and the game is opened again in the same process: a new session.
        String first = SessionInitManager.INSTANCE.getSessionId();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        Robolectric.buildActivity(MySplashActivity.class).setup();
        // The state alone could still show INITIALIZED from the first session, so the wait also
        // requires a session id that differs from the first.
        assertTrue(Host.idleUntil(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED
                && !first.equals(SessionInitManager.INSTANCE.getSessionId()), 20000));
    }
}
