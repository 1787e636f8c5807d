package com.talrator.mysdk.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.settings.SessionInitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.channel.ChannelLoginSystem;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityRetryTest {

    /**
     * A channel login cannot be verified before the session is up: the failure shows, and Retry logs in once it is
     * up, also when the screen is recreated while that login runs.
     */
    @Test
    public void failedLoginShowsTheFailureAndRetryLogsIn() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();
        LoginManager.INSTANCE.setLoginSystem(new ChannelLoginSystem("20002"));

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        TextView status = controller.get().findViewById(R.id.txtRNAStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(status.getText().toString().startsWith("实名认证失败"));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layoutButtons).getVisibility());

        SessionInitManager.INSTANCE.initializeSession(app);
        assertTrue(Host.idleUntil(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED, 20000));
        controller.get().findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, status.getVisibility());
        // The screen is recreated (rotation) while the retried login runs: it no longer shows the failure.
        status = controller.recreate().get().findViewById(R.id.txtRNAStatus);
        assertEquals(View.GONE, status.getVisibility());
        LoginActivityTest.passIdCheck();

        assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, status.getVisibility());
    }
}
