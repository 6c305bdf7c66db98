/*
 * Part of the stand-in backends (see StandInServer): the shared request/answer helpers,
 * the data file loader and the token store that the OAuth and VADB stand-ins share.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Http {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private Http() {
    }

    /** Wraps a handler: logs, turns an uncaught exception into a 500 with its message. */
    static HttpHandler guard(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    // answer already started
                }
            } finally {
                exchange.close();
            }
        };
    }

    // ---- request ----

    /** Decoded path segments, e.g. "/a/b%20c" gives [a, b c]. */
    static List<String> segments(HttpExchange ex) {
        List<String> out = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                out.add(decode(s));
            }
        }
        return out;
    }

    static String lastSegment(HttpExchange ex) {
        List<String> s = segments(ex);
        return s.isEmpty() ? "" : s.get(s.size() - 1);
    }

    static Map<String, String> query(HttpExchange ex) {
        return parsePairs(ex.getRequestURI().getRawQuery());
    }

    /** Request body as text; it can be read once per request (exchange attributes are shared by all). */
    static String body(HttpExchange ex) throws IOException {
        return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    /** Query parameters plus, for a form-encoded body, its fields. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = query(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            out.putAll(parsePairs(body(ex)));
        }
        return out;
    }

    /** The body as a JSON object (an empty object when there is none or it is not one). */
    static JsonObject json(HttpExchange ex) throws IOException {
        String text = body(ex).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        JsonElement el = JsonParser.parseString(text);
        return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    static Map<String, String> parsePairs(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** "http://<address of this request's backend>" for links that point back at the stand-in. */
    static String base(HttpExchange ex) {
        String scheme = ex.getHttpContext().getServer() instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http";
        return scheme + "://" + ex.getLocalAddress().getAddress().getHostAddress();
    }

    // ---- answer ----

    /** Writes a JSON answer (a JsonElement, a String already in JSON, or any object for Gson). */
    static void json(HttpExchange ex, int status, Object body) throws IOException {
        String text = body instanceof String ? (String) body
                : body instanceof JsonElement ? GSON.toJson((JsonElement) body) : GSON.toJson(body);
        send(ex, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static void notFound(HttpExchange ex) throws IOException {
        json(ex, 404, error("not found: " + ex.getRequestMethod() + " " + ex.getRequestURI()));
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    // ---- data files (stubs/resources/backend/, on the class path) ----

    static JsonElement data(String name) {
        InputStream in = Http.class.getResourceAsStream("/backend/" + name);
        if (in == null) {
            throw new IllegalStateException("missing data file backend/" + name);
        }
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    // ---- tokens shared by the OAuth host and the VADB host ----

    static final class Token {
        final String access;
        final String refresh;
        final String user;
        final long expiresIn;
        final long expiresAtMillis;

        Token(String access, String refresh, String user, long expiresIn) {
            this.access = access;
            this.refresh = refresh;
            this.user = user;
            this.expiresIn = expiresIn;
            this.expiresAtMillis = System.currentTimeMillis() + expiresIn * 1000;
        }
    }

    static final class Tokens {
        static final long EXPIRES_IN = 3600;
        private static final Map<String, Token> byAccess = new ConcurrentHashMap<>();
        private static final Map<String, Token> byRefresh = new ConcurrentHashMap<>();

        private Tokens() {
        }

        /** New access + refresh token for a user (e-mail or id, as the backend keys it). */
        static Token issue(String user) {
            return keep(new Token(UUID.randomUUID().toString(), UUID.randomUUID().toString(), user, EXPIRES_IN));
        }

        /** New access token for a live refresh token (the refresh token stays), or null. */
        static Token refresh(String refreshToken) {
            Token old = refreshToken == null ? null : byRefresh.get(refreshToken);
            if (old == null) {
                return null;
            }
            byAccess.remove(old.access);
            return keep(new Token(UUID.randomUUID().toString(), old.refresh, old.user, EXPIRES_IN));
        }

        static boolean revoke(String refreshToken) {
            Token t = refreshToken == null ? null : byRefresh.remove(refreshToken);
            if (t != null) {
                byAccess.values().removeIf(a -> a.refresh.equals(refreshToken));
            }
            return t != null;
        }

        /** The user of an "Authorization: Bearer <token>" header whose token has not expired, or null. */
        static String bearerUser(HttpExchange ex) {
            String auth = header(ex, "Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                return null;
            }
            Token t = byAccess.get(auth.substring(7).trim());
            return t == null || t.expiresAtMillis < System.currentTimeMillis() ? null : t.user;
        }

        private static Token keep(Token t) {
            byAccess.put(t.access, t);
            byRefresh.put(t.refresh, t);
            return t;
        }
    }
}
