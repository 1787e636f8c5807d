package com.talrator.mysdk.core.login.rid;

import static com.talrator.mysdk.Host.awaitDialog;
import static com.talrator.mysdk.Host.enter;
import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.core.activity.LoginActivity;
import com.talrator.mysdk.core.antiaddiction.UnderageNotAllowedDialog;
import com.talrator.mysdk.core.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Session start of a player the server does not know: the real-name check, then the age limit (18 by default);
 * a refused player is logged out and what was entered stays out of the log.
 */
@RunWith(RobolectricTestRunner.class)
public class IDCheckDialogTest {

    @Test
    public void badEntriesFailOnTheDeviceAndAMinorIsRefused() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();
        Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog idCheck = awaitDialog(IDCheckDialog.class);

        // An empty name and a wrong check digit fail at once, on the device.
        enter(idCheck, "", "110105199003071239");
        confirmFailureAlert();
        enter(idCheck, "张三", "110105199003071238");
        confirmFailureAlert();
        assertEquals(0, requests("/usr/identify"));
        assertTrue(idCheck.isShowing());

        // Someone born in 2010 is identified by the server and refused; the login is not answered.
        enter(idCheck, "张三", "110105201003071239");
        AlertDialog refusal = (AlertDialog) awaitDialog(UnderageNotAllowedDialog.class);
        assertEquals(1, requests("/usr/identify"));
        assertFalse(idCheck.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(LoginState.LOGGED_OUT, LoginManager.INSTANCE.getLoginInfo().getLoginState());
        // Neither the identity number nor the name was written to the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("110105") || l.msg.contains("张三")));
        assertEquals(0, Host.expectExit(() -> {
            refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idleUntil(() -> false, 1000);
        }));
    }

    /** The failure alert is showing right after the tap (no server answer awaited); the player closes it. */
    private static void confirmFailureAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("实名认证失败", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.advance(0);
        assertFalse(alert.isShowing());
    }
}
