/*
 * Starts an in-process Moquette broker that only records what is published to it and never
 * replies, points LoginService at it, and runs a channel login through LoginManager. Once the
 * vendor_login publish is seen, virtual time moves to either side of the 10 s limit. This shows
 * the failure callback fires with TIMED_OUT only after the limit passes.
 */
package com.talrator.mysdk.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obvetia.highheelschina.mg.MainActivity;
import com.talrator.mysdk.Host;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.core.login.LoginErrorCode;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.login.LoginType;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import standin.channel.ChannelLoginSystem;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    /** The session's broker is up but no login server answers there: the channel login times out after 10 s. */
    @Test
    public void verificationTimesOutWhenTheLoginServerNeverAnswers() throws Exception {
        // A broker with no login server behind it. The stand-in's broker answers every vendor_login (an error event
        // for a payload it rejects), and an unreachable broker fails the subscription at once, before any timeout.
        List<String> published = new CopyOnWriteArrayList<>();
        Server broker = new Server();
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        // Port 0 lets the system pick a free port, which getPort reads back when the login service
        // is initialized.
        p.setProperty("port", "0");
        p.setProperty("allow_anonymous", "true");
        // Persistence is off, but a data path is still set, pointing at a temporary directory that
        // the finally block removes.
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        Path dataDir = Files.createTempDirectory("silent-broker");
        p.setProperty("data_path", dataDir.toString());
        broker.startServer(new MemoryConfig(p), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "silent";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                // Each publish is kept as its topic, a space, then the UTF-8 payload, which is the
                // form checked below.
                published.add(msg.getTopicName() + " " + msg.getPayload().toString(StandardCharsets.UTF_8));
            }
        }));
        try {
            Application app = Host.startProcess();
            Robolectric.buildActivity(MainActivity.class).setup();
            // The broker is given without a scheme, as localhost and the chosen port.
            LoginService.INSTANCE.initialize(app, "session-1", List.of("localhost:" + broker.getPort()));
            LoginManager.INSTANCE.setLoginSystem(new ChannelLoginSystem("10001"));
            ErrorResponse[] failure = new ErrorResponse[1];
            LoginManager.INSTANCE.doLogin(LoginType.CHANNEL, new Callback<LoginInfo, ErrorResponse>() {
                @Override
                public void onResponse(LoginInfo data) {
                    // A success would mean a reply came from somewhere, which this broker never
                    // sends.
                    throw new AssertionError("logged in without an answer: " + data);
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    failure[0] = error;
                }
            });

            // Waits up to 20000 ms until the login has published at least one message.
            assertTrue(Host.idleUntil(() -> !published.isEmpty(), 20000));
            // The first publish must be the vendor_login request carrying the uid given to
            // ChannelLoginSystem.
            assertTrue(published.get(0), published.get(0).startsWith("vendor_login ") && published.get(0).contains("\"uid\":\"10001\""));
            Host.advance(9_900);
            assertNull(failure[0]);
            // 9900 + 200 = 10100 ms, past the 10000 ms limit, so the failure must now be set.
            // After 9900 ms alone it was still null.
            Host.advance(200);
            assertEquals(LoginErrorCode.TIMED_OUT.getErrCode(), failure[0].getErrCode());
        } finally {
            broker.stopServer();
            Files.delete(dataDir);
        }
    }
}
