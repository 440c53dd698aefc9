/*
 * Runs a JDK HTTP server on a free loopback port; each route decodes the URL-encoded body into a
 * map, hands it to its handler, and always answers status 200 with the handler's JSON, or with
 * error code 1 when the handler throws. All state lives in concurrent in-memory maps: game
 * settings by app id, accounts keyed by app id/guest/did or app id/login type/code prefix, tokens
 * to accounts, verified devices by app id/did, and paid order numbers. Calls depend on order:
 * setSettings must come first, or settings, guest login, login and query answer 10003. Where
 * device_real_name is on, /realname/device must succeed before /user/guest_login. Each login
 * replaces the account's token, so an older token still finds the account but fails its check:
 * auto login gives 10001, while bind, order query, account verification and account query give
 * 10002. The query route derives the minor flag and a 90-minute daily limit from the birth date
 * read out of the ID number.
 */
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SDK's account server, which is not rebuilt here: a small HTTP server on
 * 127.0.0.1 that takes the SDK's form posts and answers {"message":"success","data":{...}}, or
 * {"message":"error","data":{"error_code":..,"error_msg":..}}. What it issues is remembered
 * while it runs. Point the setting "union.api.base_url" at baseUrl().
 */
public class AccountServer {
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private final HttpServer server;
    private final Map<String, JSONObject> settings = new ConcurrentHashMap<>();

    interface Answer {
        JSONObject answer(Map<String, String> form) throws JSONException;
    }

    private AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route("/sdk/settings", form -> game(form) == null ? unknownGame() : success(game(form)));
        route("/user/guest_login", this::guestLogin);
        route("/user/auto_login", this::autoLogin);
        route("/user/login", this::login);
        route("/user/bind", this::bind);
        route("/realname/device", this::verifyDevice);
        route("/realname/account", this::verifyAccount);
        route("/realname/query", this::query);
        route("/order/query", this::queryOrder);
        route("/user/captcha", form -> success(new JSONObject().put("captcha",
                UUID.randomUUID().toString().substring(0, 4).toUpperCase())));
        page("/privacy", "隐私政策");
        page("/agreement", "用户协议");
        server.start();
    }

    public static AccountServer start() throws IOException {
        return new AccountServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Registers the game with its settings, as its console would: device_real_name,
     * account_real_name, device_anti_addiction, account_anti_addiction. A game not registered is
     * refused with 10003.
     */
    public void setSettings(String appId, JSONObject gameSettings) {
        settings.put(appId, gameSettings);
    }

    /** An account: a guest of one device, or a third party's account; its token is the newest issued. */
    static class Account {
        final String appId;
        final String openId = UUID.randomUUID().toString().replace("-", "");
        String did;
        String loginType;
        String token;
        /** The verified birth date; null before real-name verification. */
        LocalDate birth;

        Account(String appId, String loginType) {
            this.appId = appId;
            this.loginType = loginType;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("user", new JSONObject().put("token", token).put("open_id", openId)
                    .put("login_type", loginType).put("mobile", "").put("is_identify_validated", birth != null)
                    .put("is_adult", birth != null && isAdult(birth)));
        }
    }

    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Devices that passed real-name verification for a game: app id/did to the birth date. */
    private final Map<String, LocalDate> verifiedDevices = new ConcurrentHashMap<>();

    private JSONObject game(Map<String, String> form) {
        return settings.get(String.valueOf(form.get("app_id")));
    }

    private static JSONObject unknownGame() throws JSONException {
        return error(10003, "游戏未注册");
    }

    private JSONObject issue(Account account) throws JSONException {
        account.token = UUID.randomUUID().toString();
        tokens.put(account.token, account);
        return success(account.toJson());
    }

    /** A guest account per game and device; the device must be verified where the game asks it. */
    private JSONObject guestLogin(Map<String, String> form) throws JSONException {
        String did = form.get("did");
        if (game(form) == null) {
            return unknownGame();
        }
        LocalDate birth = verifiedDevices.get(form.get("app_id") + "/" + did);
        if (game(form).optBoolean("device_real_name") && birth == null) {
            return error(50000, "请先完成实名认证");
        }
        Account account = accounts.computeIfAbsent(form.get("app_id") + "/guest/" + did, key -> new Account(form.get("app_id"), "guest"));
        account.did = did;
        account.birth = birth;
        return issue(account);
    }

    private JSONObject autoLogin(Map<String, String> form) throws JSONException {
        Account account = tokens.get(String.valueOf(form.get("token")));
        if (account == null) {
            return error(10002, "自动登录token不合法");
        } else if (!account.appId.equals(form.get("app_id"))) {
            return error(10000, "帐号不属于该游戏");
        } else if (!account.token.equals(form.get("token"))) {
            return error(10001, "登录已过期，请重新登录");
        } else if (!account.loginType.equals(form.get("login_type"))) {
            return error(10010, "登录方式不匹配");
        } else if ("guest".equals(account.loginType) && !account.did.equals(form.get("did"))) {
            return error(10012, "设备已变更");
        }
        return success(account.toJson());
    }

    /** The third party's account is the part of the code before ':' (a phone login token is whole). */
    private static String thirdPartyKey(Map<String, String> form) {
        String code = String.valueOf(form.get("code"));
        return form.get("app_id") + "/" + form.get("login_type") + "/" + code.split(":")[0];
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        if (game(form) == null) {
            return unknownGame();
        } else if (form.get("code") == null || form.get("code").isEmpty()) {
            return error(4, "参数错误");
        }
        JSONObject answer = issue(accounts.computeIfAbsent(thirdPartyKey(form), key -> new Account(form.get("app_id"), form.get("login_type"))));
        if ("douyin".equals(form.get("login_type"))) {
            answer.getJSONObject("data").put("scope", new JSONArray().put("user_info").put("video.create"));
        }
        return answer;
    }

    /** Links the third party's account to the signed-in account of the token. */
    private JSONObject bind(Map<String, String> form) throws JSONException {
        Account account = signedIn(form);
        if (account == null) {
            return error(10002, "登录状态已失效，请重新登录");
        }
        Account linked = accounts.putIfAbsent(thirdPartyKey(form), account);
        if (linked != null && linked != account) {
            return error(10030, "该帐号已绑定其他用户");
        }
        account.loginType = form.get("login_type");
        return success(account.toJson());
    }

    private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();

    /** For tests only: the order counts as paid from now on. */
    public void markOrderPaid(String orderNo) {
        paidOrders.add(orderNo);
    }

    /** A signed-in user's order: PAID once marked paid, UNPAID otherwise. */
    private JSONObject queryOrder(Map<String, String> form) throws JSONException {
        if (signedIn(form) == null) {
            return error(10002, "登录状态已失效，请重新登录");
        }
        return success(new JSONObject().put("order_no", form.get("order_no"))
                .put("trade_status", paidOrders.contains(form.get("order_no")) ? "PAID" : "UNPAID"));
    }

    private Account signedIn(Map<String, String> form) {
        Account account = tokens.get(String.valueOf(form.get("token")));
        return account != null && account.token.equals(form.get("token")) && account.appId.equals(form.get("app_id")) ? account : null;
    }

    /** The birth date a well-formed ID holds (15 digits, or 17 and a digit or X), or null when it is no real past date. */
    private static LocalDate birthOf(String card) {
        String date = card.length() == 15 ? "19" + card.substring(6, 12) : card.substring(6, 14);
        try {
            LocalDate birth = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE);
            return birth.isAfter(LocalDate.now(BEIJING)) ? null : birth;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static boolean isAdult(LocalDate birth) {
        return !birth.plusYears(18).isAfter(LocalDate.now(BEIJING));
    }

    /** Checks the submitted name and ID: the birth date, or null with the refusal in refusal[0]. */
    private static LocalDate checkId(Map<String, String> form, JSONObject[] refusal) throws JSONException {
        String card = String.valueOf(form.get("id_card")).toUpperCase();
        LocalDate birth = null;
        if (form.get("real_name") == null || form.get("real_name").trim().isEmpty()) {
            refusal[0] = error(4, "参数错误");
        } else if (!card.matches("\\d{15}|\\d{17}[0-9X]")) {
            refusal[0] = error(40002, "身份证号不合法");
        } else if ((birth = birthOf(card)) == null) {
            refusal[0] = error(40003, "实名认证失败");
        }
        return birth;
    }

    private static JSONObject verified(LocalDate birth) throws JSONException {
        return success(new JSONObject().put("is_identify_validated", true).put("is_adult", isAdult(birth)));
    }

    private JSONObject verifyDevice(Map<String, String> form) throws JSONException {
        JSONObject[] refusal = new JSONObject[1];
        LocalDate birth = checkId(form, refusal);
        if (birth == null) {
            return refusal[0];
        }
        verifiedDevices.put(form.get("app_id") + "/" + form.get("did"), birth);
        return verified(birth);
    }

    private JSONObject verifyAccount(Map<String, String> form) throws JSONException {
        Account account = signedIn(form);
        if (account == null) {
            return error(10002, "登录状态已失效，请重新登录");
        } else if (account.birth != null) {
            return error(40001, "该帐号已经完成实名认证");
        }
        JSONObject[] refusal = new JSONObject[1];
        LocalDate birth = checkId(form, refusal);
        if (birth == null) {
            return refusal[0];
        }
        account.birth = birth;
        return verified(birth);
    }

    /** Anti-addiction per the game's settings; a verified minor has 90 minutes of play a day. */
    private JSONObject query(Map<String, String> form) throws JSONException {
        boolean accountQuery = "ACCOUNT".equals(form.get("type"));
        Account account = signedIn(form);
        if (game(form) == null) {
            return unknownGame();
        } else if (accountQuery && account == null) {
            return error(10002, "登录状态已失效，请重新登录");
        }
        LocalDate birth = accountQuery ? account.birth : verifiedDevices.get(form.get("app_id") + "/" + form.get("did"));
        boolean minor = birth != null && !isAdult(birth);
        return success(new JSONObject()
                .put("anti_addiction", game(form).optBoolean(accountQuery ? "account_anti_addiction" : "device_anti_addiction"))
                .put("birth_time", birth == null ? 0 : birth.atStartOfDay(BEIJING).toEpochSecond())
                .put("limit_time", minor ? 90 * 60 : 0).put("is_minor", minor));
    }

    private void route(String path, Answer answer) {
        server.createContext(path, exchange -> {
            try {
                reply(exchange, "application/json", answer.answer(readForm(exchange)).toString());
            } catch (Exception e) {
                reply(exchange, "application/json", "{\"message\":\"error\",\"data\":{\"error_code\":1,\"error_msg\":"
                        + JSONObject.quote(String.valueOf(e)) + "}}");
            }
        });
    }

    private void page(String path, String title) {
        server.createContext(path, exchange -> reply(exchange, "text/html",
                "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>"));
    }

    static JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject().put("message", "success").put("data", data);
    }

    static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("message", "error")
                .put("data", new JSONObject().put("error_code", code).put("error_msg", msg));
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
