package com.talrator.mysdk.core.antiaddiction;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrator.mysdk.Host;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the anti-addiction tests share: a look at the stand-in and at what the SDK sent. */
public final class AaTestSupport {

    private static final String BASE = "https://antiaddiction.example/api/v1";

    private AaTestSupport() {
    }

    /** Waits for the activity the app asks to start next and takes it from the queue. */
    public static Intent awaitNextActivity() throws InterruptedException {
        Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** How many requests to the given anti-addiction path the SDK has sent (its own request log). */
    public static int requests(String path) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MySDK_Common")) {
            if (item.msg.endsWith(" " + BASE + path)) {
                count++;
            }
        }
        return count;
    }

    /** The anti-addiction session id the SDK took last, as it logs it. */
    public static String sessionId() {
        String id = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MySDK_AntiAddiction")) {
            if (item.msg.startsWith("New sessionID: ")) {
                id = item.msg.substring("New sessionID: ".length());
            }
        }
        return id;
    }

    /** Calls the stand-in directly; the answer's JSON body with its HTTP status added as "http_status". */
    public static JSONObject call(String method, String path, String sessionId, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (sessionId != null) {
            c.setRequestProperty("x-session-id", sessionId);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return (text.isEmpty() ? new JSONObject() : new JSONObject(text)).put("http_status", status);
        }
    }

    /** The status the stand-in gives the session's refresh: 200 while it is live, 401 once it is gone. */
    public static int refreshStatus(String sessionId) {
        try {
            return call("GET", "/usr/refresh", sessionId, null).getInt("http_status");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
