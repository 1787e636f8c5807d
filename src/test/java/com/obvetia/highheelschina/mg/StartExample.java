package com.obvetia.highheelschina.mg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.login.rid.IDCheckDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: the game starts in its host and a new player goes from the launcher screen,
 * through the privacy policy, login and the real-name check, to the game's main activity.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void startTheGame() throws Exception {
        Host.startBackend();
        ShadowLog.stream = System.out;
        android.app.Application app = Host.startProcess();

        Activity screen = Robolectric.buildActivity(com.talrator.mysdk.core.activity.MySplashActivity.class).setup().get();
        System.out.println("== Screen: " + screen.getClass().getSimpleName());

        // The player reads the privacy policy, ticks the box and taps OK.
        AlertDialog privacyPolicy = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) privacyPolicy.findViewById(R.id.my_pp_dialog_agree_checkbox)).setChecked(true);
        privacyPolicy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        System.out.println("== Privacy policy accepted");

        // The splash shows until the session is up and its display time has passed.
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null || waitSplash(), 20000);
        screen = Host.startNextActivity();
        System.out.println("== Screen: " + screen.getClass().getSimpleName());

        // A new player is asked for the real name and identity number.
        Dialog idCheck = Host.awaitDialog(IDCheckDialog.class);
        System.out.println("== Dialog: " + idCheck.getClass().getSimpleName());
        Host.enter(idCheck, "张三", "110105199003071239");

        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
        screen = Host.startNextActivity();
        System.out.println("== Screen: " + screen.getClass().getSimpleName());
        Host.idleUntil(() -> false, 2000);
    }

    /** Lets the splash's display time pass once the splash waits for nothing else. */
    private static boolean waitSplash() {
        Host.advance(500);
        return false;
    }
}
