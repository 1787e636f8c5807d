/*
 * Drives the splash through failed session inits, one refused and one with no brokers, each
 * controlled by the app id stored in Settings. The test changes that id before each retry click to
 * steer the next attempt. A failed init must leave a retry dialog that cannot be cancelled, and
 * the dialog must survive a policy dialog plus an activity recreate. Once init succeeds,
 * LoginActivity must not start at once, only after 3000 ms have passed.
 */
package com.talrator.mysdk.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.activity.LoginActivity;
import com.talrator.mysdk.core.activity.MySplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A refused session (unknown app) and one without brokers (maintenance) keep the splash on its retry dialog. */
@RunWith(RobolectricTestRunner.class)
public class SessionInitRetryTest {

    @Test
    public void failedSessionShowsRetryDialogUntilInitSucceeds() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();
        app.getSharedPreferences("mysdk_pp", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_accepted", true).commit();
        // An app id the backend does not know makes it refuse the session.
        Settings.INSTANCE.getPrefs().edit().putString(Config.APP_ID.key(), "no-such-game").commit();

        ActivityController<MySplashActivity> splash = Robolectric.buildActivity(MySplashActivity.class).setup();
        // With null as the previous dialog, any dialog that is showing qualifies.
        assertFalse(shadowOf(awaitRetryDialog(null)).isCancelable());

        // The player opens the privacy policy from its link and the screen turns: the new splash waits for the
        // session as well, and goes on once it is in.
        splash.get().onPrivacyPolicyClicked(null);
        // The policy dialog is kept so the wait after recreate can tell the recreated splash's
        // retry dialog apart from it.
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        splash.recreate();
        AlertDialog refused = awaitRetryDialog(policy);
        assertEquals("网络错误", shadowOf(refused).getTitle().toString());

        Settings.INSTANCE.getPrefs().edit().putString(Config.APP_ID.key(), "highheelschina-maintenance").commit();
        // The retry uses the app id that was just stored, which the backend accepts but with an
        // empty broker list.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog noBrokers = awaitRetryDialog(refused);
        // A session without brokers still counts as a failure, so the state stays UNINITIALIZED.
        assertEquals(SessionInitManager.State.UNINITIALIZED, SessionInitManager.INSTANCE.getState());

        Settings.INSTANCE.getPrefs().edit().putString(Config.APP_ID.key(), "highheelschina").commit();
        noBrokers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED, 20000));
        // Right after init succeeds, no activity has been started yet.
        assertNull(shadowOf(app).peekNextStartedActivity());
        Host.advance(3000);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Waits until the latest alert dialog differs by identity from previous, then requires that it
     * is showing. Passing null accepts the first dialog that appears.
     */
    private static AlertDialog awaitRetryDialog(AlertDialog previous) throws InterruptedException {
        assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous, 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(previous, dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
