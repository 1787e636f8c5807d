// Stand-in for the MQTT broker of the SDK's servers with its login and payment services (tests and the start example).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import static standin.Backend.obj;

/** Embedded broker; every publish is answered on "players/&lt;publishing client id&gt;". Payments live in memory. */
final class Broker extends AbstractInterceptHandler {

    private static final String[] RESULT_FIELDS = {"cp_custom_id", "cp_extra_info", "cp_player_id", "talrator_player_id",
            "iap_name", "iap_desc", "iap_id", "amount_fen", "source_created_at"};

    private final Server server = new Server();
    private final Map<String, JsonNode> payments = new HashMap<>();      // receipt id -> initialize_payment message
    private final Map<String, ObjectNode> outcomes = new HashMap<>();    // receipt id -> reported state

    void start(Path dataDir) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "1883");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("data_path", dataDir.toString());
        p.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(p), List.of(this));
    }

    void stop() {
        server.stopServer();
    }

    @Override
    public String getID() {
        return "standin";
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        error.printStackTrace();
    }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        String topic = msg.getTopicName();
        if (topic.startsWith("players/")) return;   // our own answers
        try {
            JsonNode in = Backend.JSON.readTree(msg.getPayload().toString(StandardCharsets.UTF_8));
            ObjectNode out;
            synchronized (this) {
                out = topic.equals("vendor_login") ? vendorLogin(in)
                        : topic.equals("initialize_payment") ? initializePayment(in)
                        : topic.startsWith("events/payment/") ? paymentEvent(in)
                        : topic.equals("payment/v1/query") ? query(in) : null;
            }
            if (out != null) {
                server.internalPublish(MqttMessageBuilders.publish().topicName("players/" + msg.getClientID())
                        .qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                        .payload(Unpooled.copiedBuffer(out.toString(), StandardCharsets.UTF_8)).build(), "standin");
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("standin: cannot answer " + topic + ": " + e);
        }
    }

    /** {kid, payload: Base64 of the JSON text, signature: Base64 of SHA-256 over the payload text}. */
    private static ObjectNode verification(ObjectNode data) {
        String payload = Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8));
            return obj().put("kid", "standin").put("payload", payload).put("signature", Base64.getEncoder().encodeToString(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ObjectNode response(JsonNode requestId, String kind, String eventType) {
        ObjectNode out = obj().put("kind", kind);
        out.set("request_id", requestId);
        return out.put("event_type", eventType);
    }

    private ObjectNode vendorLogin(JsonNode in) {
        JsonNode vendorPayload = in.path("vendor_payload");
        String vendor = in.path("vendor").asText("");
        String playerId = vendorPayload.path("talrator_player_id").asText("");
        if (playerId.isEmpty() && !vendor.isEmpty() && !vendorPayload.path("uid").asText("").isEmpty()) {
            playerId = vendor + "-" + vendorPayload.path("uid").asText();
        }
        if (playerId.isEmpty()) {
            ObjectNode out = response(in.path("request_id"), "error", "error");
            out.putObject("payload").put("detail", Backend.error("AUTH_PARAMS", 11, "no player in vendor payload").toString());
            return out;
        }
        ObjectNode out = response(in.path("request_id"), "response", "null");
        ObjectNode payload = out.putObject("payload").put("success", true).put("talrator_player_id", playerId);
        payload.putObject("vendor_params");
        payload.set("verification_data", verification(obj().put("talrator_player_id", playerId).put("vendor", vendor)
                .put("installation_long", in.path("installation_long").asText())));
        return out;
    }

    private ObjectNode initializePayment(JsonNode in) {
        boolean paid = in.path("amount_fen").asInt(0) > 0;
        String receiptId = paid ? UUID.randomUUID().toString().replace("-", "") : "";
        if (paid) payments.put(receiptId, in);
        ObjectNode out = response(in.path("init_id"), "response", "null");
        ObjectNode payload = out.putObject("payload").put("success", paid).put("receipt_id", receiptId);
        payload.putObject("vendor_payload");
        payload.putObject("result");
        return out;
    }

    private ObjectNode paymentEvent(JsonNode in) {
        String receiptId = in.path("receipt").asText("");
        if (!payments.containsKey(receiptId)) return null;
        String state = in.path("state").asText("");
        if (state.equals("CONSUMED")) {
            outcomes.computeIfAbsent(receiptId, k -> obj()).put("consumed", true);
            return null;
        }
        ObjectNode outcome = outcomes.computeIfAbsent(receiptId, k -> obj()).put("status_code", state.equals("SUCCESS") ? 0 : 1);
        if (state.equals("SUCCESS")) outcome.putNull("error_message");
        else outcome.put("error_message", in.path("message").asText(state));
        return confirmation(receiptId);
    }

    /** The signed payment result of a reported receipt, or null when none was reported. */
    private ObjectNode confirmation(String receiptId) {
        ObjectNode outcome = outcomes.get(receiptId);
        if (outcome == null || !outcome.has("status_code")) return null;
        JsonNode init = payments.get(receiptId);
        ObjectNode result = obj().put("receipt_id", receiptId);
        result.set("status_code", outcome.get("status_code"));
        result.set("error_message", outcome.get("error_message"));
        for (String field : RESULT_FIELDS) {
            result.set(field, init.has(field) ? init.get(field) : obj().nullNode());
        }
        ObjectNode out = obj().put("event_type", "payment-confirmation");
        out.set("payload", verification(result));
        return out;
    }

    /** By receipt_id, or by order_id (the receipt id) with the biller it was initialized for. */
    private ObjectNode query(JsonNode in) {
        String receiptId = in.path(in.has("receipt_id") ? "receipt_id" : "order_id").asText("");
        JsonNode init = payments.get(receiptId);
        boolean known = init != null && (in.has("receipt_id") || init.path("biller").asText().equals(in.path("biller").asText()));
        ObjectNode out = known ? confirmation(receiptId) : null;
        if (out == null) out = obj().put("event_type", "unknown-order");
        out.set("request_id", in.path("request_id"));
        return out;
    }
}
