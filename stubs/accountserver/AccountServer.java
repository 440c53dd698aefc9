package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SDK's account server, which is not rebuilt here: a small HTTP server on
 * 127.0.0.1 that takes the SDK's form posts and answers {"message":"success","data":{...}}, or
 * {"message":"error","data":{"error_code":..,"error_msg":..}}. What it issues is remembered
 * while it runs. Point the setting "union.api.base_url" at baseUrl().
 */
public class AccountServer {
    private final HttpServer server;
    private final Map<String, JSONObject> settings = new ConcurrentHashMap<>();

    interface Answer {
        JSONObject answer(Map<String, String> form) throws JSONException;
    }

    private AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route("/sdk/settings", form -> success(settings.getOrDefault(form.get("app_id"), new JSONObject())));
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
     * The game's settings as its console would set them: device_real_name, account_real_name,
     * device_anti_addiction, account_anti_addiction. A game with none has them all off.
     */
    public void setSettings(String appId, JSONObject gameSettings) {
        settings.put(appId, gameSettings);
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
