// Stand-in for the game's backend, the anti-addiction service, the RID vendor and the MQTT broker of the SDK's servers (tests and the start example).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: java -cp &lt;test class path&gt; standin.Backend &lt;keystore.p12&gt; &lt;password&gt;. Serves HTTPS on 127.0.0.1:443 (hosts told
 * apart by the Host header) and MQTT on 127.0.0.1:1883, prints "STANDIN READY", and exits when stdin closes.
 */
public final class Backend {

    static final ObjectMapper JSON = new ObjectMapper();

    /** One request as the routes see it: json is MissingNode for an empty body and null for a body that is not JSON. */
    record Req(String sessionId, String raw, JsonNode json) {
        String text(String field) {
            JsonNode n = json == null ? null : json.get(field);
            return n != null && n.isTextual() ? n.asText() : null;
        }
    }

    /** One answer: status, JSON body text and, when set, the X-Server-Time header. */
    record Answer(int status, String body, String serverTime) {
    }

    static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    static Answer ok(JsonNode body) {
        return new Answer(200, body.toString(), null);
    }

    static ObjectNode error(String code, int num, String msg) {
        return obj().put("error_code", code).put("error_num", num).put("error_msg", msg);
    }

    static Answer fail(int status, String code, int num, String msg) {
        return new Answer(status, error(code, num, msg).toString(), null);
    }

    // Small tables of the game's backend.
    private static final Map<String, List<String>> APPS = Map.of(
            "highheelschina", List.of("localhost:1883"),
            "highheelschina-maintenance", List.of());
    private static final Map<String, Object[]> RELEASES = Map.of(   // app -> {version code, version name}
            "highheelschina", new Object[]{651, "3.3.4"});
    private static final List<String> BLOCKED_WORDS = List.of("赌博", "fuck", "admin");

    private record Promo(String rewardType, int amount, int maxUses, boolean over) {
    }

    private static final Map<String, Promo> PROMOS = Map.of(
            "WELCOME100", new Promo("coins", 100, 1000, false),
            "GEMS5", new Promo("gems", 5, 1, false),
            "SPRING2020", new Promo("coins", 50, 1000, true));
    private final Map<String, Integer> promoUses = new HashMap<>();
    private String lastCrashReport;

    private final AntiAddiction antiAddiction = new AntiAddiction();
    private final Map<String, Function<Req, Answer>> routes = new HashMap<>();

    private Backend() {
        routes.put("backend.example POST /api/v1/sessions", this::session);
        routes.put("backend.example POST /api/v1/crash/report", r -> {
            lastCrashReport = r.raw();
            return ok(obj());
        });
        routes.put("backend.example GET /api/v1/crash/report", r -> lastCrashReport == null
                ? fail(404, "NOT_FOUND", 404, "no crash report") : new Answer(200, lastCrashReport, null));
        routes.put("backend.example POST /api/v1/promocode", this::promoCode);
        routes.put("backend.example POST /api/v1/words/validate", this::validateWord);
        routes.put("backend.example POST /api/v1/update/check", this::updateCheck);
        routes.put("verification.vendor.example POST /v1/verify", r -> {
            String rin = r.text("rin"), name = r.text("name");
            boolean valid = rin != null && AntiAddiction.rinProblem(rin) == null && name != null && !name.trim().isEmpty();
            return ok(obj().put("valid", valid));
        });
        antiAddiction.addRoutes("antiaddiction.example", "/api/v1", routes);
    }

    private Answer session(Req r) {
        List<String> brokers = r.text("app") == null ? null : APPS.get(r.text("app"));
        if (brokers == null) return fail(403, "UNKNOWN_APP", 40, "unknown app");
        ObjectNode out = obj().put("session_id", UUID.randomUUID().toString());
        brokers.forEach(out.putArray("broker_addresses")::add);
        return ok(out.put("server_timestamp", System.currentTimeMillis()).put("crash_report_url", "https://backend.example"));
    }

    /** Error answers carry only error_message; a confirmation of a valid code counts one use. */
    private Answer promoCode(Req r) {
        JsonNode code = r.json() == null ? null : r.json().get("code");
        String name = code == null ? null : code.path("promo_code").asText(null);
        Promo promo = name == null ? null : PROMOS.get(name);
        int uses = promoUses.getOrDefault(name, 0);
        String error = promo == null ? "invalid" : promo.over() ? "over"
                : uses >= promo.maxUses() ? (promo.maxUses() == 1 ? "used" : "maxreached") : null;
        if (error != null) return ok(obj().put("error_message", error));
        if (code.path("activation_confirm").asBoolean(false)) {
            promoUses.put(name, uses + 1);
            return ok(obj().put("confirmed", true));
        }
        ObjectNode out = obj();
        out.putArray("rewards").addObject().put("type", promo.rewardType()).put("amount", promo.amount());
        return ok(out);
    }

    private Answer validateWord(Req r) {
        String word = r.text("word");
        if (word == null) return fail(400, "UNPROCESSABLE", 44, "word missing");
        String lower = word.toLowerCase(Locale.ROOT);
        return ok(obj().put("word", word).put("valid", BLOCKED_WORDS.stream().noneMatch(lower::contains)));
    }

    private Answer updateCheck(Req r) {
        Object[] release = r.text("app_id") == null ? null : RELEASES.get(r.text("app_id"));
        if (release == null) return fail(404, "UNKNOWN_APP", 40, "unknown app");
        int code = (Integer) release[0];
        return ok(obj().put("update_available", code > r.json().path("version_code").asInt(0))
                .put("version_code", code).put("version_name", (String) release[1])
                .put("url", "https://backend.example/download/" + r.text("app_id") + "-" + release[1] + ".apk"));
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath().replaceFirst("(.)/$", "$1");
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonNode json;
            try {
                json = raw.isBlank() ? MissingNode.getInstance() : JSON.readTree(raw);
            } catch (java.io.IOException e) {
                json = null;
            }
            Function<Req, Answer> route = routes.get(host + " " + ex.getRequestMethod() + " " + path);
            Answer answer;
            synchronized (this) {
                try {
                    answer = route == null ? fail(404, "NOT_FOUND", 404, "no such endpoint")
                            : route.apply(new Req(ex.getRequestHeaders().getFirst("x-session-id"), raw, json));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = fail(500, "SYSTEM", 50, e.toString());
                }
            }
            byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (answer.serverTime() != null) ex.getResponseHeaders().set("X-Server-Time", answer.serverTime());
            ex.sendResponseHeaders(answer.status(), body.length);
            ex.getResponseBody().write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        Backend backend = new Backend();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", backend::handle);

        Path dataDir = Files.createTempDirectory("standin-broker");
        Broker broker = new Broker();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            https.stop(0);
            broker.stop();
            try (Stream<Path> files = Files.walk(dataDir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (java.io.IOException ignored) {
                // a leftover temp dir is harmless
            }
        }));
        https.start();
        broker.start(dataDir);
        System.out.println("STANDIN READY");
        System.out.flush();
        while (System.in.read() != -1) {
            // the parent keeps the pipe open while it lives
        }
        System.exit(0);
    }
}
