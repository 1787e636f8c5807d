/*
 * Checks privacy-policy listeners and refusal. One listener stays registered, and another is
 * registered and then removed. The splash's first-run policy dialog is accepted, and only the kept
 * listener counts that. The policy is then shown again on MainActivity and refused. The rejection
 * dialog's OK is tapped inside Host.expectExit, which turns System.exit into a returned status
 * that must be 0.
 */
package com.talrator.mysdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.widget.CheckBox;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.features.privacypolicy.PostPrivacyPolicyProcessListener;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.activity.MySplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void registeredListenersHearTheSplashAcceptanceAndRefusingInGameEndsTheApp() throws Exception {
        Host.startProcess();
        // The anonymous listeners can't assign captured locals, so each one counts through an
        // AtomicInteger.
        final AtomicInteger registered = new AtomicInteger();
        final AtomicInteger unregistered = new AtomicInteger();
        Features.PrivacyPolicy.registerPostPrivacyPolicyProcessListener(new PostPrivacyPolicyProcessListener() {
            public void onPPAccepted() {
                registered.incrementAndGet();
            }
        });
        PostPrivacyPolicyProcessListener gone = new PostPrivacyPolicyProcessListener() {
            public void onPPAccepted() {
                unregistered.incrementAndGet();
            }
        };
        Features.PrivacyPolicy.registerPostPrivacyPolicyProcessListener(gone);
        // Removing right after adding must leave this listener unheard, which the zero count below
        // checks.
        Features.PrivacyPolicy.unregisterPostPrivacyPolicyProcessListener(gone);

        // First run: the splash asks, the player accepts.
        Robolectric.buildActivity(MySplashActivity.class).setup();
        // The splash's latest dialog is the policy; the box is ticked before the positive button
        // is tapped, as a player would.
        AlertDialog firstRun = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) firstRun.findViewById(R.id.my_pp_dialog_agree_checkbox)).setChecked(true);
        firstRun.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exactly one call reached the kept listener and none reached the removed one.
        assertEquals(1, registered.get());
        assertEquals(0, unregistered.get());

        // In the game the policy is shown again on the main activity; this time the player refuses.
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        Features.PrivacyPolicy.showPrivacyPolicyDialog();
        // Idling runs whatever showing the dialog queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // (The splash's failing session init may have put its retry dialog on top meanwhile.)
        AlertDialog policy = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d != firstRun && d.findViewById(R.id.my_pp_dialog_agree_checkbox) != null)
                .findFirst().get();
        // The policy dialog's context wraps the activity; unwrapping one level must give this
        // MainActivity.
        assertSame(game, ((ContextWrapper) policy.getContext()).getBaseContext());
        // Refusing does not end the app at once: it shows a rejection dialog, whose title is
        // checked against the string resource.
        policy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        final AlertDialog rejection = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.my_pripol_rejection_dialog_title), shadowOf(rejection).getTitle().toString());
        // The click and idle run inside expectExit, so System.exit throws ExitCalled instead of
        // ending the JVM; if nothing exits, expectExit fails with an AssertionError.
        int status = Host.expectExit(new Host.Action() {
            public void run() {
                rejection.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        });
        assertEquals(0, status);
        // The refusal did not call the kept listener again, so its count is still one.
        assertEquals(1, registered.get());
    }
}
