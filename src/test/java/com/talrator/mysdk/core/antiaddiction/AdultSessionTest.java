/*
 * Drives one adult through login and play on Robolectric against a backend the test starts. The
 * login activity's real-name dialog is filled, the next activity must be the game, and starting
 * the game must open a gov session whose timer posts steps. A Steps subscriber on the default
 * event bus counts those steps, which shows that the session is running. Tearing the game down
 * must end the session at the server, so refresh answers 401, and must log exactly one successful
 * go-offline.
 */
package com.talrator.mysdk.core.antiaddiction;

import static com.talrator.mysdk.Host.awaitDialog;
import static com.talrator.mysdk.Host.enter;
import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.awaitNextActivity;
import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.refreshStatus;
import static com.talrator.mysdk.core.antiaddiction.AaTestSupport.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.activity.LoginActivity;
import com.talrator.mysdk.core.antiaddiction.events.StepEvent;
import com.talrator.mysdk.core.login.rid.IDCheckDialog;
import com.talrator.mysdk.core.util.eventbus.EventBus;
import com.talrator.mysdk.core.util.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

/** An adult's session: identified and let in, the gov session and its steps with the game, offline when the game closes. */
@RunWith(RobolectricTestRunner.class)
public class AdultSessionTest {

    /** Counts the anti-addiction timer's steps. */
    public static class Steps {
        /**
         * Atomic because the idle-loop condition reads it while the bus delivers steps; the test
         * only checks that it is above zero.
         */
        final AtomicInteger count = new AtomicInteger();

        /**
         * Runs once for each StepEvent posted on the default bus after this instance is
         * registered.
         */
        @Subscribe
        public void onStep(StepEvent event) {
            count.incrementAndGet();
        }
    }

    @Test
    public void adultPlaysAndGoesOfflineWhenTheGameCloses() throws Exception {
        // The backend is started before the app process, the same order every test here uses.
        Host.startBackend();
        Host.startProcess();
        Steps steps = new Steps();
        // Registered before any activity is built, so no step posted by the game's start is
        // missed.
        EventBus.getDefault().register(steps);

        Robolectric.buildActivity(LoginActivity.class).setup();
        // The real-name dialog opened by the login activity gets an adult's name and identity
        // number.
        enter(awaitDialog(IDCheckDialog.class), "张三", "110105199003071239");
        Intent next = awaitNextActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Read right after login, so the refresh checks below run against the session the player
        // logged in with.
        String sessionId = AaTestSupport.sessionId();

        // The game's main activity starts the gov session; the timer then steps.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Idles for up to 10000 ms until the first step arrives; by then init must have been
        // requested exactly once.
        assertTrue(Host.idleUntil(() -> steps.count.get() > 0, 10000));
        assertEquals(1, requests("/usr/init"));
        // A 200 answer means the session is still live while the game runs.
        assertEquals(200, refreshStatus(sessionId));

        // Takes the game through its full teardown; the session must end in reaction to this.
        game.pause().stop().destroy();
        // Polls the server until it rejects the session.
        assertTrue(Host.idleUntil(() -> refreshStatus(sessionId) == 401, 10000));
        // Idles a further 500 ms on a condition that never holds, so a second go-offline would
        // have time to log before the count below.
        Host.idleUntil(() -> false, 500);
        // Exactly one success line under the SDK's tag: the session is ended once, not once per
        // lifecycle callback.
        assertEquals(1, ShadowLog.getLogsForTag("MySDK_AntiAddiction").stream()
                .filter(l -> l.msg.equals("Go offline successful")).count());
    }
}
