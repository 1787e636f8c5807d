/*
 * Checks the exit flow on the game's main activity. A default exit dialog asked for before any
 * activity exists appears only once MainActivity is set up, and each button's answer reaches the
 * ExitCallback, which records it in answers. The test then runs App.exitApp inside
 * Host.expectExit, which catches the System.exit status. Last, it checks that a game pause only
 * writes a log line.
 */
package com.talrator.mysdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.os.Looper;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.app.ExitCallback;
import com.talrator.mysdk.core.app.DefaultExitDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppExitTest {

    /**
     * Keeps the callback's answers in the order they arrive, so the test can compare whole
     * sequences, e.g. ["cancel", "exit"] after both dialogs.
     */
    private final List<String> answers = new ArrayList<>();
    private final ExitCallback callback = new ExitCallback() {
        public void onExit() {
            answers.add("exit");
        }

        public void onCancel() {
            answers.add("cancel");
        }
    };

    @Test
    public void theExitDialogAsksOnTheMainActivityAndTellsTheGameTheAnswer() throws Exception {
        Host.startProcess();
        // Asked for before the game's screen is up, the dialog waits for it.
        App.showDefaultExitDialog(callback);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog instanceof DefaultExitDialog);
        assertTrue(dialog.isShowing());
        // The dialog's context wraps the activity, so unwrapping one level must give this game
        // instance.
        assertSame(game, ((ContextWrapper) dialog.getContext()).getBaseContext());
        answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("cancel"), answers);

        App.exit(callback);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog instanceof DefaultExitDialog);
        assertEquals("确定要退出游戏吗?", shadowOf(dialog).getMessage().toString());
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("cancel", "exit"), answers);

        // The game's own exit ends the process at once; a pause is only logged.
        assertEquals(0, Host.expectExit(App::exitApp));
        Features.GameEvents.onGamePaused();
        // Reads the newest MySDK_Common entry, the one at index size minus one, which is the
        // pause's log line.
        assertEquals("Pause notification received.", ShadowLog.getLogsForTag("MySDK_Common").get(ShadowLog.getLogsForTag("MySDK_Common").size() - 1).msg);
    }

    /**
     * Taps the button, then idles the main looper so queued work runs before the dialog is checked
     * as closed.
     */
    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
