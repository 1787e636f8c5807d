/*
 * Drives TestMQTTService with no broker. A subscriber on players/<clientId> collects replies, and
 * each publish is answered only after Host.advance moves time on. The first test follows a payment
 * from initialize_payment through a success event to a query, all linked by the returned receipt
 * id. The second test shows vendor_login copying a birthday stored under the installation id to
 * the player id.
 */
package com.talrator.mysdk.core.net.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.talrator.mysdk.Host;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The broker-less service answers its subscribers on players/&lt;clientId&gt; 2000 ms after a publish. */
@RunWith(RobolectricTestRunner.class)
public class TestMQTTServiceTest {

    private final List<String> inbox = new ArrayList<>();
    /**
     * Holds "ok" for each successful callback and the ErrorResponse for each failed one, in call
     * order.
     */
    private final List<Object> results = new ArrayList<>();

    @Test
    public void paymentInitEventAndQueryAnswerTheSubscriber() throws Exception {
        // The client id c1 sets the topic that replies go to, so the subscription uses players/c1.
        TestMQTTService service = new TestMQTTService(RuntimeEnvironment.getApplication(), "c1");
        service.subscribe("players/c1", (token, message) -> inbox.add(message), recorder());

        JSONObject init = new JSONObject().put("init_id", "i1").put("biller", "test").put("cp_custom_id", "order-7")
                .put("iap_name", "金币").put("iap_desc", "100 金币").put("amount_fen", 600).put("source_created_at", 1700000000000L);
        JSONObject reply = publishAndAwait(service, "initialize_payment", init);
        // The reply's request_id echoes the init_id that was sent.
        assertEquals("i1", reply.getString("request_id"));
        String receipt = reply.getJSONObject("payload").getString("receipt_id");
        // The receipt is 32 lowercase hex characters.
        assertTrue(reply.getJSONObject("payload").getBoolean("success") && receipt.matches("[0-9a-f]{32}"));

        // The SUCCESS event for that receipt is answered with a payment-confirmation. Its decoded
        // result carries the fields given at init.
        JSONObject result = decoded(publishAndAwait(service, "events/payment/test", new JSONObject().put("receipt", receipt).put("state", "SUCCESS")));
        assertEquals(receipt, result.getString("receipt_id"));
        assertEquals(0, result.getInt("status_code"));
        assertEquals("order-7", result.getString("cp_custom_id"));
        assertEquals("金币", result.getString("iap_name"));
        assertEquals(600, result.getInt("amount_fen"));
        // cp_player_id was never sent. Note that isNull is true for a missing key as well as for
        // JSON null.
        assertTrue(result.isNull("cp_player_id"));

        // A query by receipt with its own request_id q1 gets q1 back, along with the same payment
        // result.
        JSONObject answer = publishAndAwait(service, "payment/v1/query", new JSONObject().put("receipt_id", receipt).put("request_id", "q1"));
        assertEquals("q1", answer.getString("request_id"));
        assertEquals(receipt, decoded(answer).getString("receipt_id"));

        service.publish("payment/v2/query", "{}", recorder());
        // No time is advanced here: an unknown topic fails at once with error code -1.
        assertEquals(-1, ((ErrorResponse) results.get(results.size() - 1)).getErrCode());
    }

    @Test
    public void vendorLoginAnswersThePlayerAndCarriesTheLocalBirthdayOver() throws Exception {
        Context app = Host.startProcess();
        SharedPreferences localAa = app.getSharedPreferences("PREFS_LOCAL_AA_USER", Context.MODE_PRIVATE);
        // The birthday is stored keyed by the installation id read from Settings.
        localAa.edit().putString(Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), null), "19900307").commit();
        TestMQTTService service = new TestMQTTService(app, "c2");
        service.subscribe("players/c2", (token, message) -> inbox.add(message), recorder());

        JSONObject vendorPayload = new JSONObject().put("talrator_player_id", "p-9").put("token", "t");
        JSONObject reply = publishAndAwait(service, "vendor_login", new JSONObject().put("request_id", "r1").put("vendor_payload", vendorPayload));
        assertEquals("r1", reply.getString("request_id"));
        assertEquals("p-9", reply.getJSONObject("payload").getString("talrator_player_id"));
        // verification_data.payload is the vendor payload JSON, Base64-encoded.
        assertEquals(vendorPayload.toString(), new String(Base64.decode(reply.getJSONObject("payload")
                .getJSONObject("verification_data").getString("payload"), Base64.DEFAULT), StandardCharsets.UTF_8));
        // After the login, the same birthday is also found under the player id from the reply.
        assertEquals("19900307", localAa.getString("p-9", null));
    }

    /**
     * Clears the inbox, publishes, and checks that the publish callback has already reported ok.
     * At 1999 ms nothing has arrived, and at 2000 ms exactly one reply has.
     */
    private JSONObject publishAndAwait(TestMQTTService service, String topic, JSONObject message) throws Exception {
        inbox.clear();
        service.publish(topic, message.toString(), recorder());
        assertEquals("ok", results.get(results.size() - 1));
        Host.advance(1999);
        assertTrue(inbox.isEmpty());
        Host.advance(1);
        assertEquals(1, inbox.size());
        return new JSONObject(inbox.get(0));
    }

    /** The payment result inside a payment-confirmation: Base64 JSON under payload.payload. */
    private static JSONObject decoded(JSONObject confirmation) throws Exception {
        assertEquals("payment-confirmation", confirmation.getString("event_type"));
        String payload = confirmation.getJSONObject("payload").getString("payload");
        return new JSONObject(new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    /**
     * Generic so that one recorder serves subscribe and publish callbacks with different result
     * types.
     */
    private <T> Callback<T, ErrorResponse> recorder() {
        return new Callback<T, ErrorResponse>() {
            @Override
            public void onResponse(T data) {
                results.add("ok");
            }

            @Override
            public void onFailure(ErrorResponse error) {
                results.add(error);
            }
        };
    }
}
