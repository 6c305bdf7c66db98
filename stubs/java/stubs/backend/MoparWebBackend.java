/*
 * Stand-in for the Mopar web services (backend L, 127.0.0.20), which can't be reached here:
 * the year/make/model catalogue built from backend/catalog.json, paint lookup by sales code,
 * paint code or VIN, and the service token (token + JSESSIONID cookie) that a VIN encryption
 * call must present; a VIN (or other text: the analytics user id and e-mail) is AES-encrypted
 * with a key made at start.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class MoparWebBackend implements HttpHandler {

    private static final JsonObject CATALOG = Records.CATALOG;
    /** Service token to the JSESSIONID it was issued with. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final SecretKey KEY;

    static {
        try {
            KeyGenerator g = KeyGenerator.getInstance("AES");
            g.init(128);
            KEY = g.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/content/") && path.endsWith(".json")) {
            Http.json(ex, 200, catalog());
            return;
        }
        switch (Http.lastSegment(ex)) {
            case "paint_path":
                paint(ex, Http.query(ex).getOrDefault("code", ""));
                break;
            case "token":
                String token = UUID.randomUUID().toString();
                String session = UUID.randomUUID().toString().replace("-", "");
                SESSIONS.put(token, session);
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly");
                JsonObject o = new JsonObject();
                o.addProperty("token", token);
                Http.json(ex, 200, o);
                break;
            case "vin_enc":
                encrypt(ex);
                break;
            default:
                Http.notFound(ex);
        }
    }

    /** {"<year>": {"make": {"<Make>": {"model": {"<Model>": {"type": ...}}}}}}, newest year first. */
    private static JsonObject catalog() {
        Map<Integer, JsonObject> years = new TreeMap<>((a, b) -> b - a);
        for (JsonElement e : CATALOG.getAsJsonArray("models")) {
            JsonObject m = e.getAsJsonObject();
            for (int y = m.get("from").getAsInt(); y <= m.get("to").getAsInt(); y++) {
                JsonObject makes = years.computeIfAbsent(y, k -> new JsonObject());
                if (!makes.has("make")) {
                    makes.add("make", new JsonObject());
                }
                JsonObject make = makes.getAsJsonObject("make");
                String makeName = m.get("make").getAsString();
                if (!make.has(makeName)) {
                    JsonObject models = new JsonObject();
                    models.add("model", new JsonObject());
                    make.add(makeName, models);
                }
                JsonObject type = new JsonObject();
                type.add("type", m.get("type"));
                make.getAsJsonObject(makeName).getAsJsonObject("model").add(m.get("model").getAsString(), type);
            }
        }
        JsonObject out = new JsonObject();
        years.forEach((y, v) -> out.add(String.valueOf(y), v));
        return out;
    }

    private static void paint(HttpExchange ex, String code) throws IOException {
        String c = code.trim().toUpperCase(Locale.ROOT);
        JsonObject vehicle = Records.vehicle(c);
        if (vehicle != null) {
            c = Records.str(vehicle, "paintCode");
        }
        for (JsonElement e : CATALOG.getAsJsonArray("paints")) {
            JsonObject p = e.getAsJsonObject();
            if (Records.str(p, "salesCode").equals(c) || Records.str(p, "paintCode").equals(c)) {
                JsonObject o = p.deepCopy();
                o.addProperty("title", Records.str(p, "colorName"));
                Http.json(ex, 200, o);
                return;
            }
        }
        Http.json(ex, 404, Http.error("no paint for code " + code));
    }

    /** Needs the X-Token of a service token and its JSESSIONID cookie. */
    private static void encrypt(HttpExchange ex) throws IOException {
        String token = Http.header(ex, "X-Token");
        String cookie = Http.header(ex, "Cookie");
        String session = token == null ? null : SESSIONS.get(token);
        if (session == null || cookie == null || !cookie.contains("JSESSIONID=" + session)) {
            Http.json(ex, 403, Http.error("a service token and its session cookie are required"));
            return;
        }
        String vin = Http.params(ex).getOrDefault("vin", "").trim();
        if (vin.isEmpty()) {
            Http.json(ex, 400, Http.error("a VIN or other text to encrypt is required"));
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            JsonObject o = new JsonObject();
            o.addProperty("encryptedVin", Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(cipher.doFinal(vin.getBytes(StandardCharsets.UTF_8))));
            Http.json(ex, 200, o);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
