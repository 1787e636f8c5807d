/*
 * Drives a first login on LoginActivity against the test backend. passIdCheck answers the identity
 * dialog, and the test then waits for the next started activity. It checks that the login screen
 * finished, hid its status text and left the player logged in under the installation id stored in
 * Settings. passIdCheck is public and static so other tests in this package, such as the retry
 * test, can reuse it.
 */
package com.talrator.mysdk.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.Login;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.login.rid.IDCheckDialog;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** A new player logs in with the installation id, passes the anti-addiction check and reaches the game. */
    @Test
    public void logsInWithTheInstallationIdAndMovesToTheGame() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        passIdCheck();

        assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        // getNextStartedActivity takes the intent off the queue, unlike the peek used while
        // waiting.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(R.id.txtRNAStatus).getVisibility());
        assertEquals(LoginState.LOGGED_IN, Login.getLoginInfo().getLoginState());
        // The player id must equal the installation id saved under Config.INSTALLATION_ID, so the
        // login used that stored id.
        assertEquals(Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), null), Login.getLoginInfo().getPlayerID());
    }

    /** A new player's real-name check (IDCheckDialog) passed with an adult's identity number. */
    public static Dialog passIdCheck() throws InterruptedException {
        // Waits for an IDCheckDialog to be shown, fills in the name and the adult's identity
        // number through Host.enter, and returns the dialog so callers can inspect it.
        Dialog idCheck = Host.awaitDialog(IDCheckDialog.class);
        Host.enter(idCheck, "张三", "110105199003071239");
        return idCheck;
    }
}
