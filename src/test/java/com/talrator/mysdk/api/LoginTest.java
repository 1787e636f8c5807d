package com.talrator.mysdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.core.activity.LoginActivityTest;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.LogoutCallback;
import com.talrator.mysdk.core.settings.SessionInitManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.channel.ChannelLoginSystem;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A game with a login channel: the channel's login is verified by the login server over MQTT, the game's
     * listener hears LOGGED_IN on its main activity's UI thread once that activity resumes, and each logout
     * answer of the channel gives its state; a login the server refuses shows the failure dialog.
     */
    @Test
    public void channelLoginVerifiedByTheServerAndLogoutStates() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();
        SessionInitManager.INSTANCE.initializeSession(app);
        assertTrue(Host.idleUntil(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED, 20000));

        int[] logoutStatus = {0};
        LoginManager.INSTANCE.setLoginSystem(new ChannelLoginSystem("10001") {
            @Override
            public void doLogout(LogoutCallback logoutCallback) {
                logoutCallback.onResponse(logoutStatus[0]);
            }
        });
        List<String> heard = new ArrayList<>();
        Login.registerLoginStateListener(state ->
                heard.add(state + (Thread.currentThread() == Looper.getMainLooper().getThread() ? "" : " off the UI thread")));

        // The channel's sign-in covers the game: its main activity is paused while the player logs in.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup().pause();
        Login.doLogin();
        Dialog idCheck = LoginActivityTest.passIdCheck();
        assertTrue(Host.idleUntil(() -> !idCheck.isShowing(), 20000));
        assertEquals(List.of(), heard);
        game.resume();
        assertEquals(List.of("LOGGED_IN"), heard);

        LoginInfo info = Login.getLoginInfo();
        assertEquals("channel", info.getVendorName());
        JSONObject verified = new JSONObject(new String(Base64.decode(info.getVerification().getPayload(), Base64.DEFAULT),
                StandardCharsets.UTF_8));
        assertEquals(verified.getString("talrator_player_id"), info.getPlayerID());
        assertNotEquals("10001", info.getPlayerID());

        logoutStatus[0] = 2;
        Login.doLogout();
        logoutStatus[0] = 7;
        Login.doLogout();
        assertEquals(List.of("LOGGED_IN", "LOGOUT_CANCELED", "LOGOUT_FAILED"), heard);
        assertEquals(info, Login.getLoginInfo());
        logoutStatus[0] = 1;
        Login.doLogout();
        assertEquals("LOGOUT_RESTART", heard.get(3));
        assertEquals(LoginState.LOGGED_OUT, Login.getLoginInfo().getLoginState());
        assertNull(Login.getLoginInfo().getPlayerID());

        // The server knows the player now: logging in again needs no real-name check.
        Login.doLogin();
        assertTrue(Host.idleUntil(() -> heard.size() == 5, 20000));
        assertEquals("LOGGED_IN", heard.get(4));
        assertEquals(info.getPlayerID(), Login.getLoginInfo().getPlayerID());
        logoutStatus[0] = 0;
        Login.doLogout();
        assertEquals("LOGGED_OUT", heard.get(5));
        assertNull(Login.getLoginInfo().getPlayerID());

        // A channel user the server refuses: the game shows 登录失败, whose button tells the game's listener.
        LoginManager.INSTANCE.setLoginSystem(new ChannelLoginSystem(""));
        Login.doLogin();
        AlertDialog failed = Host.awaitDialog(AlertDialog.class);
        assertEquals("登录失败", shadowOf(failed).getTitle().toString());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> heard.size() == 7, 20000));
        assertEquals("LOGIN_FAILED", heard.get(6));
        assertNull(Login.getLoginInfo().getPlayerID());
        // The next good login still goes through.
        LoginManager.INSTANCE.setLoginSystem(new ChannelLoginSystem("10001"));
        Login.doLogin();
        assertTrue(Host.idleUntil(() -> heard.size() == 8, 20000));
        assertEquals("LOGGED_IN", heard.get(7));
        assertEquals(info.getPlayerID(), Login.getLoginInfo().getPlayerID());
        // Each answered login released its player-topic listener: no earlier one heard a later answer.
        assertTrue(ShadowLog.getLogsForTag("MySDK_Login").stream().noneMatch(l -> l.msg.startsWith("requestId in response")));
    }
}
