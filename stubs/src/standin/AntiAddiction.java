// Stand-in for the anti-addiction service of the SDK's servers (tests and the start example).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import static standin.Backend.fail;
import static standin.Backend.obj;
import static standin.Backend.ok;

/** Sessions, players' birthdays, play time and purchase events, all in memory. Dates are China dates. */
final class AntiAddiction {

    private static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
    /** Fixed-date public holidays (month-day). */
    private static final Set<String> HOLIDAYS = Set.of("01-01", "05-01", "05-02", "05-03", "05-04", "05-05",
            "10-01", "10-02", "10-03", "10-04", "10-05", "10-06", "10-07");
    private static final int DAILY_MINUTES = 60;

    private static final class Session {
        final String playerId;
        final ArrayNode events = Backend.JSON.createArrayNode();
        boolean live = true;

        Session(String playerId) {
            this.playerId = playerId;
        }
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, LocalDate> birthdays = new HashMap<>();
    private final Map<String, Integer> playtimeLeft = new HashMap<>();   // "<player> <date>" -> minutes
    private final long settingsModified = Instant.now().getEpochSecond();

    void addRoutes(String host, String base, Map<String, Function<Backend.Req, Backend.Answer>> routes) {
        String p = host + " ";
        routes.put(p + "GET " + base + "/usr/settings", r -> withTime(ok(settings())));
        routes.put(p + "POST " + base + "/usr/auth", this::auth);
        routes.put(p + "POST " + base + "/usr/identify", this::identify);
        routes.put(p + "POST " + base + "/usr/init", r -> live(r) == null ? unauthorized() : ok(obj()));
        routes.put(p + "GET " + base + "/usr/refresh", r -> live(r) == null ? unauthorized() : ok(obj()));
        routes.put(p + "POST " + base + "/usr/event", this::event);
        routes.put(p + "GET " + base + "/usr/event", r -> {
            Session s = live(r);
            if (s == null) return unauthorized();
            ObjectNode out = obj();
            out.set("events", s.events);
            return ok(out);
        });
        routes.put(p + "GET " + base + "/usr/go-offline", r -> {
            Session s = live(r);
            if (s == null) return unauthorized();
            s.live = false;
            return ok(obj());
        });
        routes.put(p + "POST " + base + "/usr/sync", this::sync);
        routes.put(p + "GET " + base + "/usr/server-time", r -> {
            Instant now = Instant.now();
            return ok(obj().put("ts", now.getEpochSecond() + "." + String.format("%03d", now.toEpochMilli() % 1000))
                    .put("server_time_utc", now.toString()).put("is_holiday", holiday()));
        });
    }

    private static LocalDate today() {
        return LocalDate.now(CHINA);
    }

    /**
     * China's fixed-date holidays are the only ones counted, so Spring Festival, Qingming, Dragon
     * Boat and Mid-Autumn, which move with the lunar or solar-term calendar, never report a
     * holiday here. Each year's official swaps of rest days and working days are not followed
     * either.
     */
    private static boolean holiday() {
        return HOLIDAYS.contains(today().format(DateTimeFormatter.ofPattern("MM-dd")));
    }

    private static Backend.Answer withTime(Backend.Answer a) {
        return new Backend.Answer(a.status(), a.body(), Instant.now().getEpochSecond() + ";" + (holiday() ? 1 : 0));
    }

    private static Backend.Answer unauthorized() {
        return fail(401, "UNAUTHORIZED", 41, "unknown session");
    }

    private Session live(Backend.Req r) {
        Session s = r.sessionId() == null ? null : sessions.get(r.sessionId());
        return s != null && s.live ? s : null;
    }

    /** -1 when the player has not been identified. */
    private int age(String playerId) {
        LocalDate birthday = birthdays.get(playerId);
        return birthday == null ? -1 : Period.between(birthday, today()).getYears();
    }

    private String playtimeKey(String playerId) {
        return playerId + " " + today();
    }

    /** Fens left this month for a minor: the legal monthly limit less this month's "iap" events of all the player's sessions. */
    private int balance(String playerId, int age) {
        if (age < 8) return 0;
        YearMonth month = YearMonth.now(CHINA);
        int spent = 0;
        for (Session s : sessions.values()) {
            if (!s.playerId.equals(playerId)) continue;
            for (JsonNode e : s.events) {
                // The SDK sends China wall-clock time in epoch form (ServerTime.getChinaTime).
                LocalDate day = Instant.ofEpochMilli(e.path("ts").asLong()).atZone(ZoneOffset.UTC).toLocalDate();
                if ("iap".equals(e.path("event").asText()) && YearMonth.from(day).equals(month)) {
                    spent += e.path("body").path("amount").asInt();
                }
            }
        }
        return Math.max(0, (age < 16 ? 20000 : 40000) - spent);
    }

    private Backend.Answer playerData(String sessionId, String playerId) {
        int age = age(playerId);
        ObjectNode out = obj().put("talrator_session_id", sessionId).put("talrator_player_id", playerId);
        if (age < 0) out.putNull("age");
        else out.put("age", age);
        if (age < 0 || age >= 18) {
            out.putNull("restrictions");
        } else {
            out.putObject("restrictions").put("playtime", playtimeLeft.getOrDefault(playtimeKey(playerId), DAILY_MINUTES))
                    .put("balance", balance(playerId, age));
        }
        return withTime(ok(out));
    }

    private Backend.Answer auth(Backend.Req r) {
        JsonNode playerId = r.json() == null ? null : r.json().path("params").get("player_id");
        if (playerId == null || !playerId.isTextual() || playerId.asText().isEmpty()) {
            return fail(400, "AUTH_PARAMS", 11, "player_id missing");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, new Session(playerId.asText()));
        return playerData(sessionId, playerId.asText());
    }

    /** Why an identity number is refused (RIN_MALFORMED or RIN_CHECKSUM), or null for a sound one. */
    static String rinProblem(String rin) {
        if (!rin.matches("\\d{17}[\\dXx]")) return "RIN_MALFORMED";
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (rin.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        int check = (12 - sum % 11) % 11;
        char expected = check == 10 ? 'X' : (char) ('0' + check);
        return Character.toUpperCase(rin.charAt(17)) == expected ? null : "RIN_CHECKSUM";
    }

    private Backend.Answer identify(Backend.Req r) {
        Session s = live(r);
        if (s == null) return unauthorized();
        String rin = r.text("rin"), name = r.text("name");
        String problem = rin == null ? "RIN_MALFORMED" : rinProblem(rin);
        if (problem != null) return fail(400, problem, problem.equals("RIN_MALFORMED") ? 20 : 21, "bad identity number");
        LocalDate birthday;
        try {
            birthday = LocalDate.parse(rin.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeException e) {
            birthday = null;
        }
        if (birthday == null || birthday.isAfter(today())) return fail(400, "ID_INVALID", 22, "no such birthday");
        if (name == null || name.trim().isEmpty()) return fail(400, "NAME_INVALID", 23, "name missing");
        if (birthdays.containsKey(s.playerId)) return fail(403, "REFUSE", 60, "player already identified");
        birthdays.put(s.playerId, birthday);
        return playerData(r.sessionId(), s.playerId);
    }

    private Backend.Answer event(Backend.Req r) {
        Session s = live(r);
        if (s == null) return unauthorized();
        if (r.json() == null || !r.json().path("body").isObject()) return fail(422, "UNPROCESSABLE", 44, "body is not an object");
        s.events.add(r.json());
        return ok(obj());
    }

    /** The server keeps the lower of its own and the reported play time; a minor's balance is the server's own figure. */
    private Backend.Answer sync(Backend.Req r) {
        Session s = live(r);
        if (s == null) return unauthorized();
        JsonNode in = r.json() == null ? obj() : r.json();
        int age = age(s.playerId);
        int playtime = in.path("remaining_playtime").asInt(DAILY_MINUTES);
        int balance = in.path("remaining_balance").asInt(0);
        if (age >= 0 && age < 18) {
            playtime = Math.min(playtime, playtimeLeft.getOrDefault(playtimeKey(s.playerId), DAILY_MINUTES));
            playtimeLeft.put(playtimeKey(s.playerId), playtime);
            balance = balance(s.playerId, age);
        }
        return ok(obj().put("remaining_playtime", playtime).put("remaining_balance", balance));
    }

    private static final String[][] AGE_BANDS = {   // mask, who, what they may pay
            {"255", "未满8周岁", "不能充值"},
            {"65280", "8周岁以上未满16周岁", "单次充值不超过50元，每月累计不超过200元"},
            {"196608", "16周岁以上未满18周岁", "单次充值不超过100元，每月累计不超过400元"}};
    private static final String[][] AGE_PROMPTS = {   // id, button, closing text
            {"MonthlyPurchaseLimitExceededPrompt", "确认", "您本月已达限额。"},
            {"SinglePurchaseLimitExceededPrompt", "确认", "本次充值超出限额。"},
            {"StoreEnterPrompt", "确认", ""},
            {"PlayerIdentificationCompletedPrompt", "确定", "您只可在周五、六、日和法定节假日20:00~21:00游戏。"}};

    private ObjectNode settings() {
        ObjectNode out = obj().put("modified_ts", settingsModified);
        out.putObject("settings").put("refresh_rate", 60);
        ObjectNode prompts = out.putObject("prompts");
        ArrayNode ageSpecific = prompts.putArray("age_specific");
        for (String[] p : AGE_PROMPTS) {
            for (String[] band : AGE_BANDS) {
                prompt(ageSpecific, p[0], p[1], "根据未成年人防沉迷规定，" + band[1] + "的用户" + band[2] + "。" + p[2])
                        .put("mask", Integer.parseInt(band[0]));
            }
        }
        ArrayNode guest = prompts.putArray("guest");
        prompt(guest, "GuestModeTimeUpPrompt", "确认", "游客体验时间已用完，请完成实名认证后继续游戏。");
        prompt(guest, "GuestModePrompt", "确认", "当前为游客模式，无法充值，请尽快完成实名认证。");
        prompt(guest, "GuestStoreEnterPrompt", "确认", "未实名用户无法充值，请先完成实名认证。");
        ArrayNode defaults = prompts.putArray("default");
        prompt(defaults, "RidCheckFailsPrompt", "确认", "实名认证失败，请确认信息无误并已连接网络。");
        prompt(defaults, "TimeOfDayConstraintPrompt", "确定", "未成年人只可在周五、六、日和法定节假日20:00~21:00游戏。");
        prompt(defaults, "DailyGameTimeDepletionPrompt", "确定", "您今日的游戏时间已用完。");
        return out;
    }

    private static ObjectNode prompt(ArrayNode list, String id, String button, String body) {
        return list.addObject().put("id", id).put("title", "温馨提示").put("body", body).put("button", button);
    }
}
