/*
 * Drives two crashes through the default uncaught-exception handler that process start installs,
 * one before and one after session initialization, and reads the activity intent each crash
 * records on the application. The second intent then builds the report activity. Its upload is
 * observed by polling the same URL on the test backend until a body comes back, which is parsed
 * and checked field by field.
 */
package com.talrator.mysdk.core.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.settings.SessionInitManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** An uncaught exception opens the crash report screen, which sends the report to the session's crash address. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * This is both the address the session hands out and the address polled for the received
     * report, and the test relies on the two being equal.
     */
    private static final String REPORT_URL = "https://backend.example/api/v1/crash/report";

    @Test
    public void crashOpensReportScreenWhichPostsTheReportToTheSessionsCrashUrl() throws Exception {
        Host.startBackend();
        Application app = Host.startProcess();
        // Read once after start, so both crashes go through the same handler instance.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        // Before the session tells where reports go, the screen gets no report to send.
        assertEquals(1, Host.expectExit(() -> handler.uncaughtException(Thread.currentThread(), new IllegalStateException("early"))));
        // Each crash records one started activity. Reading it here also takes it off the queue, so
        // the later read sees only the second crash.
        Intent early = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), early.getComponent().getClassName());
        assertEquals("early", early.getStringExtra("exceptionMessage"));
        assertFalse(early.hasExtra("crashReportUrl") || early.hasExtra("crashReportJson"));

        SessionInitManager.INSTANCE.initializeSession(app);
        // The crash address comes from the session, so the test waits up to 20000 ms for
        // INITIALIZED before the second crash.
        assertTrue(Host.idleUntil(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED, 20000));

        assertEquals(1, Host.expectExit(() -> handler.uncaughtException(Thread.currentThread(), new RuntimeException("boom"))));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A crash may leave no activity to start from, and Android requires this flag when a
        // non-activity context starts an activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(REPORT_URL, intent.getStringExtra("crashReportUrl"));

        Robolectric.buildActivity(CrashReportActivity.class, intent).setup();
        String[] received = new String[1];
        // fetchReport returns null until the backend holds a report, so the loop keeps polling.
        // The one-element array carries the body out of the lambda.
        assertTrue(Host.idleUntil(() -> (received[0] = fetchReport()) != null, 20000));
        JSONObject report = new JSONObject(received[0]);
        assertEquals("boom", report.getString("error_message"));
        assertTrue(report.getString("stack_trace").startsWith("java.lang.RuntimeException: boom"));
        assertEquals("highheelschina", report.getJSONObject("app").getString("name"));
        assertEquals("651", report.getJSONObject("app").getString("version_code"));
        assertEquals(SessionInitManager.INSTANCE.getSessionId(), report.getJSONObject("user").getString("session_id"));
        assertNotNull(report.getJSONObject("device").getString("MODEL"));
    }

    /** The report the stand-in backend received, or null while it has none. */
    private static String fetchReport() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(REPORT_URL).openConnection();
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
