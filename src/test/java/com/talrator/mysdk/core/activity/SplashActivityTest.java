package com.talrator.mysdk.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.login.rid.IDCheckDialog;
import com.talrator.mysdk.core.settings.SessionInitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A game's own splash screen (on SplashActivity) and the login screen lead on to the game's main
 * activity once, and a move asked for while paused waits for the screen to resume.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** A game's splash screen. */
    public static class GameSplash extends SplashActivity {
    }

    @Test
    public void splashAndLoginMoveToTheMainActivityOnceAndOnlyWhileResumed() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();
        ShadowApplication shadowApp = shadowOf(app);

        ActivityController<GameSplash> splash = Robolectric.buildActivity(GameSplash.class).setup();
        splash.pause();
        splash.get().moveToNextActivity();
        assertNull(shadowApp.getNextStartedActivity());
        splash.resume();
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        splash.get().moveToNextActivity();
        assertNull(shadowApp.getNextStartedActivity());

        // The login screen, reached once the session is up; a new adult player identifies.
        List<String> events = new ArrayList<>();
        AnalyticsManager.INSTANCE.registerAnalyticsEventListener(event -> events.add(event.getName() + " " + event.getValues()));
        SessionInitManager.INSTANCE.initializeSession(app);
        assertTrue(Host.idleUntil(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED, 20000));
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Host.enter(Host.awaitDialog(IDCheckDialog.class), "张三", "110105199003071239");
        login.pause();

        // The login completes while the screen is paused: it stays until resumed.
        assertTrue(Host.idleUntil(() -> events.contains("ANTIADDICTION {state=success}"), 20000));
        assertNull(shadowApp.getNextStartedActivity());
        login.resume();
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.get().isFinishing());
        login.pause().resume();
        assertNull(shadowApp.getNextStartedActivity());
    }
}
