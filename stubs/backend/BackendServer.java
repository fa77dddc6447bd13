/*
 * A stand-in for the app's server (the real one can't be had), for the tests and the start command:
 * a small HTTP server on localhost (JDK com.sun.net.httpserver) that answers <base>/api/v2/<endpoint>
 * form posts and the batched requests[...] of the "get" endpoint from its own data (BackendData, seeded
 * from stubs/backend/seed.json), plus autologin and plain HTML site pages for the app's WebViews.
 * Each area of the API is a class (AuthApi, AccountApi, CatalogApi, HomeApi, OrderApi, BalanceApi,
 * SettingsApi, FavoritesApi, PasswordApi, ContentApi, ProfileApi, SigninApi, MoneyApi) that registers its endpoints and "get"
 * request names; a new area is one more line in start().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    /** What the app shows when its stored session is not (or no longer) valid. */
    public static final String SESSION_REFUSED = "Sesi Anda telah berakhir, silakan masuk kembali.";

    /** One area of the API: registers its endpoints and "get" request names on the server. */
    public interface Area {
        void register(BackendServer server);
    }

    /** Answers one endpoint, or one named request of the "get" batch. */
    public interface Handler {
        JSONObject answer(Call call) throws Exception;
    }

    /**
     * One request: its form fields (for a "get" entry, that entry's own params, such as "product" of
     * requests[vouchers][product]), the user its session belongs to (null without a valid session) and
     * the data.
     */
    public static class Call {
        public final Map<String, String> params;
        public final JSONObject user;
        public final BackendData data;

        Call(Map<String, String> params, JSONObject user, BackendData data) {
            this.params = params;
            this.user = user;
            this.data = data;
        }

        /** The field's value, "" when it was not sent. */
        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    /** Thrown by a handler to answer {"success": false, "message": ...}. */
    public static class Refusal extends Exception {
        public Refusal(String message) {
            super(message);
        }
    }

    private static final int PAGE = 20;
    private static final Pattern ENTRY = Pattern.compile("requests\\[([^\\]]*)\\](?:\\[([^\\]]*)\\])?");

    private final BackendData data;
    private final Map<String, Handler> endpoints = new HashMap<>();
    private final Set<String> signedInEndpoints = new HashSet<>();
    private final Map<String, Handler> requests = new HashMap<>();
    private HttpServer http;

    private BackendServer(BackendData data) {
        this.data = data;
        endpoint("get", false, this::batch);
    }

    /** Starts the stand-in on localhost at this port (0: a free one). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(new BackendData());
        new AuthApi().register(server);
        new AccountApi().register(server);
        new CatalogApi().register(server);
        new HomeApi().register(server);
        new OrderApi().register(server);
        new BalanceApi().register(server);
        new SettingsApi().register(server);
        new FavoritesApi().register(server);
        new PasswordApi().register(server);
        new ContentApi().register(server);
        new ProfileApi().register(server);
        new SigninApi().register(server);
        new MoneyApi().register(server);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(Integer.getInteger("backend.port", 8080));
        System.out.println("backend: " + server.url());
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** Its users, sessions and codes: data().createSession(username) signs a user in. */
    public BackendData data() {
        return data;
    }

    /** Serves <base>/api/v2/<name>; signedIn: only with a valid auth_username and auth_token. */
    public void endpoint(String name, boolean signedIn, Handler handler) {
        endpoints.put(name, handler);
        if (signedIn) {
            signedInEndpoints.add(name);
        }
    }

    /** Serves requests[..]=<name> (or requests[<name>][param]=..) of the "get" batch. */
    public void request(String name, Handler handler) {
        requests.put(name, handler);
    }

    public static JSONObject ok(Object results) throws JSONException {
        return new JSONObject().put("success", true).put("results", results);
    }

    public static JSONObject fail(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page (param "page", from 1) of a list, 20 entries a page: {success, pages, results}. */
    public static JSONObject page(Call call, JSONArray found) throws JSONException {
        int pages = Math.max(1, (found.length() + PAGE - 1) / PAGE);
        int page = call.param("page").matches("\\d{1,4}") ? Math.max(1, Integer.parseInt(call.param("page"))) : 1;
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(found.length(), page * PAGE); i++) {
            results.put(found.get(i));
        }
        return ok(results).put("pages", pages);
    }

    private JSONObject run(Handler handler, Call call) throws Exception {
        try {
            return handler.answer(call);
        } catch (Refusal refusal) {
            return fail(refusal.getMessage());
        }
    }

    /** The "get" endpoint: each named request answered under its own name; without a session only config. */
    private JSONObject batch(Call call) throws Exception {
        Map<String, Map<String, String>> named = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : call.params.entrySet()) {
            Matcher entry = ENTRY.matcher(field.getKey());
            if (entry.matches() && entry.group(2) == null) {
                named.computeIfAbsent(field.getValue(), name -> new LinkedHashMap<>());
            } else if (entry.matches()) {
                named.computeIfAbsent(entry.group(1), name -> new LinkedHashMap<>()).put(entry.group(2), field.getValue());
            }
        }
        if (call.user == null && !named.keySet().equals(Set.of("config"))) {
            return fail(SESSION_REFUSED);
        }
        JSONObject answer = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> request : named.entrySet()) {
            Handler handler = requests.get(request.getKey());
            answer.put(request.getKey(), handler == null ? fail("Permintaan tidak dikenal: " + request.getKey())
                    : run(handler, new Call(request.getValue(), call.user, data)));
        }
        return answer;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/v2/autologin")) {
                autologin(exchange);
            } else if (path.startsWith("/api/v2/")) {
                api(exchange, path.substring("/api/v2/".length()));
            } else {
                page(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", fail(e.toString()).toString());
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String name) throws Exception {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        try (InputStream body = exchange.getRequestBody()) {
            params.putAll(form(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
        }
        Handler handler = endpoints.get(name);
        if (handler == null) {
            send(exchange, 404, "application/json", fail("Endpoint tidak dikenal: " + name).toString());
            return;
        }
        JSONObject user = data.sessionUser(params.get("auth_username"), params.get("auth_token"));
        JSONObject answer = user == null && signedInEndpoints.contains(name) ? fail(SESSION_REFUSED)
                : run(handler, new Call(params, user, data));
        send(exchange, 200, "application/json", answer.toString());
    }

    /** URL-decoded form fields, bracket keys kept as they are. */
    static Map<String, String> form(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                if (!key.isEmpty()) {
                    fields.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    /** GET autologin?auth_username=&auth_token=&redirect=<Base64 of the URL, not URL-encoded>. */
    private void autologin(HttpExchange exchange) throws IOException {
        // "+" of the Base64 text is not a space here.
        String raw = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = form(raw == null ? null : raw.replace("+", "%2B"));
        String token = query.get("auth_token");
        if (data.sessionUser(query.get("auth_username"), token) == null) {
            send(exchange, 403, "text/html", html("Sesi tidak valid", "<p>" + SESSION_REFUSED + "</p>"));
            return;
        }
        String redirect = query.getOrDefault("redirect", "").replace(' ', '+');
        exchange.getResponseHeaders().add("Set-Cookie", "auth_token=" + token + "; Path=/; HttpOnly");
        exchange.getResponseHeaders().add("Location", redirect.isEmpty() ? "/"
                : new String(Base64.getMimeDecoder().decode(redirect), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
    }

    /** The site's pages (seed "pages", by path), for the app's WebViews. */
    private void page(HttpExchange exchange, String path) throws IOException {
        String key = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        JSONObject page = ((JSONObject) data.seed("pages")).optJSONObject(key);
        if (page == null) {
            send(exchange, 404, "text/html", html("Halaman tidak ditemukan", "<p>Halaman " + key + " tidak ada.</p>"));
        } else {
            send(exchange, 200, "text/html", html(page.optString("title"), page.optString("body")));
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html lang=\"id\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width, initial-scale=1\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
