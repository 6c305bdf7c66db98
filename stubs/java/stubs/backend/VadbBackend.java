/*
 * Stand-in for the VADB owner services (backend A, 127.0.0.11), which can't be reached here:
 * registration, password set/change/reset, profile, social validate/link/register (plain, no real
 * provider), the garage (add by VIN or YMM, remove, nickname, images, discovery by owner name and
 * ZIP), the preferred dealer, dealer and own service history, mileage and recommended maintenance,
 * warranty, Jeep Wave status and the program's page (GET /jeepwave). It works on the accounts of
 * Accounts (tokens from the OAuth stand-in, or the GIGYA-TOKEN of a social session whose Gigya UID
 * it linked in Gigya, GigyaAccounts) and on backend/vehicles.json, dealers.json and service_plans.json.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class VadbBackend implements HttpHandler {

    private static final JsonObject PLANS = Http.data("service_plans.json").getAsJsonObject();
    private static final JsonObject CATALOG = Records.CATALOG;
    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM-dd-yyyy");
    private static final AtomicInteger NEXT_ID = new AtomicInteger(200);
    /** Uploaded vehicle images by image id. */
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        List<String> seg = Http.segments(ex);
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        if (ex.getRequestMethod().equals("GET") && seg.size() == 2 && seg.get(0).equals("images")) {
            byte[] img = IMAGES.get(last);
            if (img == null) {
                Http.notFound(ex);
            } else {
                Http.send(ex, 200, "image/jpeg", img);
            }
            return;
        }
        if (last.equals("token") && seg.contains("oauth")) {
            OAuthBackend.token(ex, Http.params(ex));
            return;
        }
        if (last.equals("images_upload")) {
            uploadImage(ex);
            return;
        }
        JsonObject b = Http.json(ex);
        if (seg.contains("social_user")) {
            social(ex, last, b);
            return;
        }
        // Calls without a user token (T2 in the client).
        switch (last) {
            case "registeration":
                register(ex, b.getAsJsonObject("ocBasicRegistrationRequest"));
                return;
            case "lnrpassword-reset":
                createPassword(ex, b.getAsJsonObject("rstPasswordRequest"));
                return;
            case "forgot_password":
                forgotPassword(ex, b.getAsJsonObject("ldapValRequest"));
                return;
            case "retrieve":
                jeepWave(ex, b);
                return;
            case "jeepwave":
                jeepWavePage(ex);
                return;
            default:
                if (last.startsWith("images-")) {
                    deleteImage(ex, Accounts.find(last.substring("images-".length())), b);
                    return;
                }
        }
        Accounts.Account a = Accounts.byEmail(Http.Tokens.bearerUser(ex));
        if (a == null) { // a social user signs in with the session Gigya gave the app
            a = Accounts.byUid(GigyaAccounts.siteUid(Http.header(ex, "GIGYA-TOKEN")));
        }
        if (a == null) {
            Http.json(ex, 401, "{ \"error\":\"unauthorized\" }");
            return;
        }
        boolean historyNonFca = seg.contains("non_fca") || seg.contains("ncsvchstws");
        switch (last) {
            case "registeration_profiles":
                Http.json(ex, 200, profile(a));
                return;
            case "update":
                updateProfile(ex, a, b.getAsJsonObject("usrUpdationRequest"));
                return;
            case "sync":
                a.profile.addProperty("loginTime", java.time.Instant.now().toString());
                discover(ex, a, "backendUpdationResponse"); // the backend update finds the vehicles newly registered to the profile
                return;
            case "validate":
                userId(ex, b.getAsJsonObject("ldapValRequest"));
                return;
            case "update_password":
                changePassword(ex, a, b.getAsJsonObject("changePasswordRequest"));
                return;
            case "discover_vehicles_new_api":
                discover(ex, a, "discoverVehiclesResponse");
                return;
            case "vehicle_add_new_api":
                addVehicle(ex, a, b.getAsJsonObject("addVehiclesRequest"));
                return;
            case "vehicle_delete":
                removeVehicle(ex, a, str(b.getAsJsonObject("removeVehiclesRequest"), "vin"));
                return;
            case "dealer_preference":
                setDealer(ex, a, b);
                return;
            case "dealer_get_preference":
                Http.json(ex, 200, dealerPreference(a));
                return;
            case "get_dealer_service_history":
                if (historyNonFca) {
                    Http.json(ex, 200, ownHistory(a, str(b, "vin"), "success", null, null));
                } else {
                    dealerHistory(ex, str(b, "vin"));
                }
                return;
            case "update_maintenance_item":
                saveHistoryItem(ex, a, b);
                return;
            case "delete_maintenances_item":
                deleteHistoryItem(ex, a, b);
                return;
            case "nicknames":
                nickname(ex, a, b);
                return;
            case "store_vehicle_mileage":
            case "get_vehicle_mileage":
                mileage(ex, a, b, last.startsWith("store"));
                return;
            case "warranty_coverages":
                warranty(ex, b);
                return;
            case "v3":
                if (seg.contains("mydlrws")) {
                    nickname(ex, a, b);
                } else {
                    Http.json(ex, 200, profile(a));
                }
                return;
            default:
                Http.notFound(ex);
        }
    }

    // ---- envelopes ----

    private static String str(JsonObject o, String key) {
        return Records.str(o, key);
    }

    /** VADBUpdateResponse: status "true"/"false" and errors[0] with the code the app branches on. */
    private static JsonObject update(Accounts.Account a, String errorCode, String errorDesc) {
        JsonObject o = new JsonObject();
        o.addProperty("status", errorCode == null ? "true" : "false");
        if (a != null) {
            o.addProperty("userID", a.uid);
        }
        if (errorCode != null) {
            JsonArray errors = new JsonArray();
            JsonObject e = new JsonObject();
            e.addProperty("errorCode", errorCode);
            e.addProperty("errorDesc", errorDesc);
            errors.add(e);
            o.add("errors", errors);
        }
        return o;
    }

    private static JsonObject wrap(String name, JsonElement inner) {
        JsonObject o = new JsonObject();
        o.add(name, inner);
        return o;
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static JsonObject garageEntry(Accounts.Account a, String vin) {
        for (JsonElement e : a.vehicles) {
            if (str(e.getAsJsonObject(), "vin").equalsIgnoreCase(vin)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- registration and passwords ----

    private static void register(HttpExchange ex, JsonObject r) throws IOException {
        String email = str(r, "emailID").trim();
        JsonObject s = new JsonObject();
        s.addProperty("emailID", email);
        String code = !validEmail(email) ? "10" : Accounts.byEmail(email) != null ? "155" : null;
        if (code != null) {
            String desc = code.equals("10") ? "Invalid e-mail address" : "E-mail address already in use";
            s.addProperty("status", false);
            s.addProperty("errorcode", code);
            s.addProperty("errordesc", desc);
            Http.json(ex, 200, wrap("ocBasicRegistrationResponse", s));
            return;
        }
        JsonObject profile = new JsonObject();
        String uid = String.valueOf(100000000 + NEXT_ID.getAndIncrement());
        profile.addProperty("uid", uid);
        profile.addProperty("eMail", email);
        Accounts.add(uid, email, null, profile, new JsonArray());
        String token = UUID.randomUUID().toString();
        SendEmailBackend.keep(email, "no-reply@stand-in.example", "Complete your registration",
                "Set your password to finish registering. User id: " + uid + ", token: " + token);
        s.addProperty("token", token);
        s.addProperty("status", true);
        Http.json(ex, 200, wrap("ocBasicRegistrationResponse", s));
    }

    /** rstPasswordRequest {uid (id or e-mail), newPassword}: sets the account's password. */
    private static void createPassword(HttpExchange ex, JsonObject r) throws IOException {
        Accounts.Account a = Accounts.find(str(r, "uid"));
        String pwd = str(r, "newPassword");
        JsonObject o;
        if (a == null) {
            o = update(null, "9", "User not found");
        } else if (pwd.length() < 8) {
            o = update(a, "107", "The password must have at least 8 characters");
        } else {
            a.password = pwd;
            a.locked = false;
            a.failedSignIns = 0;
            o = update(a, null, null);
        }
        Http.json(ex, 200, wrap("rstPasswordResponse", o));
    }

    private static void forgotPassword(HttpExchange ex, JsonObject r) throws IOException {
        Accounts.Account a = Accounts.byEmail(str(r, "email"));
        if (a == null) {
            Http.json(ex, 200, wrap("ldapValResponse", update(null, "9", "E-mail address not found")));
            return;
        }
        SendEmailBackend.keep(a.email, "no-reply@stand-in.example", "Reset your password",
                "Use this code to set a new password: " + UUID.randomUUID());
        Http.json(ex, 200, wrap("ldapValResponse", update(a, null, null)));
    }

    private static void changePassword(HttpExchange ex, Accounts.Account a, JsonObject r) throws IOException {
        JsonObject d = r == null ? null : r.getAsJsonObject("requestData");
        JsonObject o = new JsonObject();
        String error = null;
        if (!a.uid.equals(str(d, "uid"))) {
            error = "The user id does not match the signed-in user";
        } else if (a.password != null && !a.password.equals(str(d, "oldPassword"))) {
            error = "The current password is not right";
        } else if (str(d, "newPassword").length() < 8) {
            error = "The new password must have at least 8 characters";
        } else if (str(d, "newPassword").equals(a.password)) {
            error = "The new password must differ from the current one";
        }
        if (error == null) {
            a.password = str(d, "newPassword");
            o.addProperty("status", "true");
        } else {
            o.addProperty("status", "false");
            JsonObject e = new JsonObject();
            e.addProperty("errorCode", "107");
            e.addProperty("errorDesc", error);
            o.add("errors", e);
        }
        Http.json(ex, 200, wrap("changePasswordResponse", o));
    }

    private static void userId(HttpExchange ex, JsonObject r) throws IOException {
        Accounts.Account a = Accounts.byEmail(str(r, "email"));
        JsonObject o = a == null ? update(null, "9", "E-mail address not found") : update(a, null, null);
        if (a != null) {
            o.addProperty("uid", a.uid);
        }
        Http.json(ex, 200, wrap("ldapValResponse", o));
    }

    // ---- social (plain: the provider's word is taken) ----

    private static void social(HttpExchange ex, String last, JsonObject b) throws IOException {
        JsonObject info = b.getAsJsonObject("userinfo");
        switch (last) {
            case "validate": {
                Accounts.Account a = Accounts.byEmail(str(info, "email"));
                JsonObject o = new JsonObject();
                o.addProperty("status", true);
                o.addProperty("email", str(info, "email"));
                if (a != null) {
                    o.addProperty("userid", a.uid);
                    o.addProperty("firstName", str(a.profile, "firstName"));
                    o.addProperty("lastName", str(a.profile, "lastName"));
                    JsonElement ids = a.state.get("socialids");
                    o.add("socialids", ids == null ? new JsonArray() : ids);
                    o.addProperty("socialOnlyUser", String.valueOf(a.password == null));
                } else {
                    o.addProperty("socialOnlyUser", "false");
                    o.addProperty("description", "User not registered");
                }
                Http.json(ex, 200, o);
                return;
            }
            case "registration": {
                JsonObject r = b.getAsJsonObject("usrRegistrationRequest");
                String email = str(r, "eMail");
                JsonObject o = new JsonObject();
                if (!validEmail(email) || Accounts.byEmail(email) != null) {
                    o.addProperty("status", "false");
                    JsonObject e = new JsonObject();
                    e.addProperty("error-code", validEmail(email) ? "155" : "10");
                    e.addProperty("error-desc", validEmail(email) ? "E-mail address already in use" : "Invalid e-mail address");
                    o.add("errors", e);
                } else {
                    JsonObject profile = new JsonObject();
                    String uid = String.valueOf(100000000 + NEXT_ID.getAndIncrement());
                    profile.addProperty("uid", uid);
                    profile.addProperty("eMail", email);
                    profile.addProperty("firstName", str(r, "firstName"));
                    profile.addProperty("lastName", str(r, "lastName"));
                    Accounts.Account a = Accounts.add(uid, email, null, profile, new JsonArray());
                    addSocialId(a, str(r, "socialProvider"), str(r, "socialId"));
                    o.addProperty("status", "true");
                    JsonObject p = new JsonObject();
                    p.addProperty("uid", uid);
                    p.addProperty("eMail", email);
                    o.add("userProfile", p);
                }
                Http.json(ex, 200, wrap("usrRegistrationResponse", o));
                return;
            }
            case "link": {
                Accounts.Account a = Accounts.find(str(info, "userid"));
                JsonObject o = new JsonObject();
                o.addProperty("status", a != null);
                if (a != null) {
                    addSocialId(a, str(info, "socialprovider"), str(info, "providerid"));
                    o.addProperty("userid", a.uid);
                }
                Http.json(ex, 200, o);
                return;
            }
            case "gigya": {
                Accounts.Account a = Accounts.find(str(info, "userid"));
                JsonObject o = new JsonObject();
                o.addProperty("statusCode", a == null ? "404" : "200");
                o.addProperty("status", a != null);
                if (a != null) {
                    a.state.put("gigyaUID", new JsonPrimitive(str(info, "gigyaUID")));
                    GigyaAccounts.link(str(info, "gigyaUID"), a.uid); // as the site's backend sets the UID in Gigya
                    o.addProperty("moparuserID", a.uid);
                }
                Http.json(ex, 200, o);
                return;
            }
            default:
                Http.notFound(ex);
        }
    }

    private static void addSocialId(Accounts.Account a, String provider, String id) {
        JsonArray ids = a.state.containsKey("socialids") ? a.state.get("socialids").getAsJsonArray() : new JsonArray();
        JsonObject s = new JsonObject();
        s.addProperty("provider", provider);
        s.addProperty("id", id);
        if (!ids.contains(s)) {
            ids.add(s);
        }
        a.state.put("socialids", ids);
    }

    // ---- profile and garage ----

    private static JsonObject profile(Accounts.Account a) {
        JsonObject o = new JsonObject();
        JsonObject p = a.profile.deepCopy();
        JsonObject pref = dealerPreference(a);
        p.add("dealerCode", pref.get("globalPrefDealer"));
        p.add("dealerLocationSequence", pref.get("globalPrefDealerLocation"));
        // A phone number reads whole, area code and number (VADBUser has no area code fields).
        for (String[] k : new String[][]{{"homePhoneAreaCode", "homePhoneNumber"}, {"mobileAreaCode", "mobilePhoneNumber"}, {"workAreaCode", "workPhoneNumber"}}) {
            p.addProperty(k[1], str(p, k[0]) + str(p, k[1]));
        }
        o.add("userProfile", p);
        o.addProperty("status", "true");
        o.add("notifications", new JsonArray());
        o.add("blockedUsers", new JsonArray());
        JsonArray vehicles = new JsonArray();
        int seq = 1;
        for (JsonElement e : a.vehicles) {
            vehicles.add(vehicle(a, e.getAsJsonObject(), seq++));
        }
        o.add("vehicles", vehicles);
        return o;
    }

    /** A garage entry as VADBVehicle, filled from the vehicle data of its VIN. */
    private static JsonObject vehicle(Accounts.Account a, JsonObject g, int seq) {
        JsonObject v = new JsonObject();
        JsonObject data = Records.vehicle(str(g, "vin"));
        v.addProperty("vin", str(g, "vin"));
        v.addProperty("sequence", String.valueOf(seq));
        v.addProperty("vehicleID", g.has("vehicleID") ? str(g, "vehicleID") : str(g, "vin"));
        v.addProperty("userID", a.uid);
        v.addProperty("ownerId", a.uid);
        v.addProperty("hasOwner", "Y");
        // Owned (COIN flag): a VIN vehicle whose registration names no one or this account holder.
        JsonObject owner = data == null ? null : data.getAsJsonObject("owner");
        v.addProperty("coinFlag", data != null && (owner == null || (str(owner, "lastName").equalsIgnoreCase(str(a.profile, "lastName"))
                && str(owner, "zip").equals(str(a.profile, "zip")))) ? "T" : "F");
        v.addProperty("year", data != null ? str(data, "year") : str(g, "year"));
        v.addProperty("make", data != null ? str(data, "make") : str(g, "make"));
        v.addProperty("model", data != null ? str(data, "model") : str(g, "model"));
        v.addProperty("namePlateDesc", data != null ? str(data, "namePlateDesc") : str(g, "model"));
        v.addProperty("color", str(data, "color"));
        v.addProperty("radio", str(data, "radio"));
        v.addProperty("navigation", str(data, "navigation"));
        v.add("salesCodes", data != null ? data.getAsJsonArray("salesCodes").deepCopy() : new JsonArray());
        if (data != null && data.has("placeHolder")) {
            v.add("placeHolder", data.get("placeHolder").deepCopy()); // the body model (Tweddle's manual symbol)
        }
        v.addProperty("nickName", str(g, "nickName"));
        v.addProperty("ymmStat", data == null ? "Y" : "N");
        v.addProperty("vehcileSource", str(g, "source").isEmpty() ? "USER" : str(g, "source"));
        v.addProperty("dateAquired", str(g, "dateAquired").isEmpty() ? str(data, "soldDate") : str(g, "dateAquired"));
        v.addProperty("prfDealerCode", dealerPreference(a).get("globalPrefDealer").isJsonNull() ? ""
                : dealerPreference(a).get("globalPrefDealer").getAsString());
        v.addProperty("doNotShow", "N");
        JsonArray images = g.has("images") ? g.getAsJsonArray("images").deepCopy() : new JsonArray();
        v.addProperty("imageID", images.size() > 0 ? str(images.get(0).getAsJsonObject(), "imageId") : "");
        v.add("images", images);
        return v;
    }

    private static void updateProfile(HttpExchange ex, Accounts.Account a, JsonObject r) throws IOException {
        JsonObject u = r == null ? new JsonObject() : r.getAsJsonObject("userProfile");
        String email = str(u, "eMail");
        if (!email.isEmpty() && !email.equalsIgnoreCase(a.email)) {
            if (!validEmail(email)) {
                Http.json(ex, 200, wrap("usrUpdationResponse", update(a, "10", "Invalid e-mail address")));
                return;
            }
            if (Accounts.byEmail(email) != null) {
                Http.json(ex, 200, wrap("usrUpdationResponse",
                        update(a, "9998", "The e-mail address is registered to another user")));
                return;
            }
        }
        String pwd = str(u, "pwd");
        if (!pwd.isEmpty() && (!pwd.equals(str(u, "confPwd")) || pwd.length() < 8)) {
            Http.json(ex, 200, wrap("usrUpdationResponse",
                    update(a, "107", "The passwords must match and have at least 8 characters")));
            return;
        }
        for (String key : new String[]{"firstName", "lastName", "addressLine1", "city", "state", "zip", "zip4", "workAreaCode",
                "workPhoneNumber", "homePhoneAreaCode", "homePhoneNumber", "mobileAreaCode", "mobilePhoneNumber"}) {
            if (u.has(key) && !u.get(key).isJsonNull()) {
                a.profile.add(key, u.get(key));
            }
        }
        if (!email.isEmpty() && !email.equalsIgnoreCase(a.email)) {
            Accounts.changeEmail(a, email);
            a.profile.addProperty("eMail", email);
        }
        if (!pwd.isEmpty()) {
            a.password = pwd;
        }
        JsonObject o = update(a, null, null);
        o.add("userProfile", a.profile.deepCopy());
        Http.json(ex, 200, wrap("usrUpdationResponse", o));
    }

    private static void addVehicle(HttpExchange ex, Accounts.Account a, JsonObject r) throws IOException {
        String vin = str(r, "vin").trim().toUpperCase(Locale.ROOT);
        JsonObject entry = new JsonObject();
        if (!vin.isEmpty()) {
            if (Records.vehicle(vin) == null) {
                Http.json(ex, 200, wrap("addVehiclesResponse", update(a, "166", "The VIN was not found")));
                return;
            }
            if (garageEntry(a, vin) != null) {
                Http.json(ex, 200, wrap("addVehiclesResponse", update(a, "165", "The vehicle is already in the garage")));
                return;
            }
            entry.addProperty("vin", vin);
        } else {
            JsonObject model = catalogModel(str(r, "year"), str(r, "make"), str(r, "model"));
            if (model == null) {
                Http.json(ex, 200, wrap("addVehiclesResponse", update(a, "166",
                        "No " + str(r, "year") + " " + str(r, "make") + " " + str(r, "model") + " in the catalogue")));
                return;
            }
            // A vehicle without VIN gets an id in place of one, and the source of a YMM addition.
            entry.addProperty("vehicleID", "YMM" + NEXT_ID.getAndIncrement());
            entry.add("vin", entry.get("vehicleID"));
            entry.addProperty("source", "ADDYMMBYUSER");
            entry.addProperty("year", str(r, "year"));
            entry.add("make", model.get("make"));
            entry.add("model", model.get("model"));
        }
        entry.addProperty("dateAquired", LocalDate.now().toString());
        synchronized (a.vehicles) {
            a.vehicles.add(entry);
        }
        Http.json(ex, 200, wrap("addVehiclesResponse", update(a, null, null)));
    }

    /** The catalogue entry of a model built in that year; make as a name or its lower-case form (jeep, alfa_romeo). */
    private static JsonObject catalogModel(String year, String make, String model) {
        int y;
        try {
            y = Integer.parseInt(year.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        for (JsonElement e : CATALOG.getAsJsonArray("models")) {
            JsonObject m = e.getAsJsonObject();
            if (str(m, "make").replace(' ', '_').equalsIgnoreCase(make.trim()) && str(m, "model").equalsIgnoreCase(model.trim())
                    && m.get("from").getAsInt() <= y && y <= m.get("to").getAsInt()) {
                return m;
            }
        }
        return null;
    }

    private static void removeVehicle(HttpExchange ex, Accounts.Account a, String vin) throws IOException {
        boolean removed = false;
        synchronized (a.vehicles) {
            for (int i = 0; i < a.vehicles.size(); i++) {
                JsonObject g = a.vehicles.get(i).getAsJsonObject();
                if (!vin.isEmpty() && (str(g, "vin").equalsIgnoreCase(vin) || str(g, "vehicleID").equals(vin))) {
                    a.vehicles.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        Http.json(ex, 200, wrap("removeVehiclesResponse",
                removed ? update(a, null, null) : update(a, "167", "The vehicle is not in the garage")));
    }

    /** Adds the vehicles registered to the account holder's last name and ZIP. */
    private static void discover(HttpExchange ex, Accounts.Account a, String response) throws IOException {
        JsonArray found = new JsonArray();
        for (JsonElement e : Records.VEHICLES) {
            JsonObject v = e.getAsJsonObject();
            JsonObject owner = v.getAsJsonObject("owner");
            if (owner != null && str(owner, "lastName").equalsIgnoreCase(str(a.profile, "lastName"))
                    && str(owner, "zip").equals(str(a.profile, "zip")) && garageEntry(a, str(v, "vin")) == null) {
                JsonObject entry = new JsonObject();
                entry.addProperty("vin", str(v, "vin"));
                entry.addProperty("source", "DISCOVERY");
                synchronized (a.vehicles) {
                    a.vehicles.add(entry);
                }
                found.add(str(v, "vin"));
            }
        }
        JsonObject o = update(a, null, null);
        o.add("vins", found);
        Http.json(ex, 200, wrap(response, o));
    }

    private static void nickname(HttpExchange ex, Accounts.Account a, JsonObject b) throws IOException {
        JsonObject g = garageEntry(a, str(b, "vin"));
        JsonObject o = new JsonObject();
        o.addProperty("user_id", a.uid);
        o.addProperty("vin", str(b, "vin"));
        if (g == null) {
            o.addProperty("status", "failure");
            o.addProperty("message", "The vehicle is not in the garage");
        } else {
            g.addProperty("nickName", str(b, "nickname"));
            o.addProperty("status", "success");
            o.addProperty("nickname", str(b, "nickname"));
            o.addProperty("message", "Nickname saved");
        }
        Http.json(ex, 200, wrap("vn_service", o));
    }

    // ---- images ----

    private static String xml(String status, String code, String message) {
        return "<Result><Status>" + status + "</Status><Code>" + code + "</Code><Message>" + message + "</Message></Result>";
    }

    /** Multipart upload: text parts (vin, userID, ...) and the JPEG part named image. */
    private static void uploadImage(HttpExchange ex) throws IOException {
        String type = Http.header(ex, "Content-Type");
        byte[] body = Http.readAll(ex.getRequestBody());
        Map<String, byte[]> parts = Multipart.parse(type, body);
        Accounts.Account a = Accounts.byEmail(Http.Tokens.bearerUser(ex));
        if (a == null && parts.containsKey("image_userId")) {
            a = Accounts.find(new String(parts.get("image_userId"), StandardCharsets.UTF_8));
        }
        String vin = parts.containsKey("vin") ? new String(parts.get("vin"), StandardCharsets.UTF_8).trim() : "";
        JsonObject g = a == null ? null : garageEntry(a, vin);
        String result;
        if (g == null || !parts.containsKey("image")) {
            result = xml("ERROR", "400", "NO VEHICLE " + vin + " OR NO IMAGE");
        } else {
            String id = "IMG" + NEXT_ID.getAndIncrement();
            IMAGES.put(id, parts.get("image"));
            JsonObject img = new JsonObject();
            img.addProperty("imageId", id);
            img.addProperty("imageToken", a.uid);
            img.addProperty("imageURL", Http.base(ex) + "/images/" + id);
            JsonArray images = new JsonArray();
            images.add(img);
            g.add("images", images);
            result = xml("SUCCESS", "200", "IMAGE " + id + " UPLOADED");
        }
        Http.send(ex, 200, "application/xml; charset=utf-8", result.getBytes(StandardCharsets.UTF_8));
    }

    /** {token: user id, userID: image id, deleteFlag}: drops the image from its vehicle. */
    private static void deleteImage(HttpExchange ex, Accounts.Account a, JsonObject b) throws IOException {
        String id = str(b, "userID");
        String result = xml("ERROR", "404", "IMAGE WITH PROVIDED IMAGE ID IS ALREADY DELETED/ARCHIVED.");
        if (a != null) {
            for (JsonElement e : a.vehicles) {
                JsonObject g = e.getAsJsonObject();
                if (g.has("images") && g.getAsJsonArray("images").size() > 0
                        && str(g.getAsJsonArray("images").get(0).getAsJsonObject(), "imageId").equals(id)) {
                    g.remove("images");
                    IMAGES.remove(id);
                    result = xml("SUCCESS", "200", "IMAGE " + id + " DELETED");
                }
            }
        }
        Http.send(ex, 200, "application/xml; charset=utf-8", result.getBytes(StandardCharsets.UTF_8));
    }

    // ---- preferred dealer ----

    private static JsonObject dealerPreference(Accounts.Account a) {
        JsonObject o = update(a, null, null);
        JsonElement code = a.state.get("prefDealer");
        JsonElement seq = a.state.get("prefDealerLocation");
        o.add("globalPrefDealer", code == null ? com.google.gson.JsonNull.INSTANCE : code);
        o.add("globalPrefDealerLocation", seq == null ? com.google.gson.JsonNull.INSTANCE : seq);
        return o;
    }

    private static void setDealer(HttpExchange ex, Accounts.Account a, JsonObject b) throws IOException {
        String code = str(b, "globalPrefDealer");
        String seq = str(b, "globalPrefDealerLocation");
        if (code.equals("null") || code.isEmpty()) {
            a.state.remove("prefDealer");
            a.state.remove("prefDealerLocation");
        } else if (Records.dealer(code, seq) == null) {
            Http.json(ex, 200, update(a, "404", "Unknown dealer " + code + "/" + seq));
            return;
        } else {
            a.state.put("prefDealer", new JsonPrimitive(code));
            a.state.put("prefDealerLocation", new JsonPrimitive(seq));
        }
        Http.json(ex, 200, dealerPreference(a));
    }

    // ---- service history ----

    private static String mdy(String isoDate) {
        return LocalDate.parse(isoDate).format(MDY);
    }

    private static void dealerHistory(HttpExchange ex, String vin) throws IOException {
        JsonObject v = Records.vehicle(vin);
        JsonObject s = new JsonObject();
        JsonArray records = v != null && v.has("dealerService") ? v.getAsJsonArray("dealerService") : new JsonArray();
        if (records.size() == 0) {
            s.addProperty("status", "failure");
            s.addProperty("error_code", "2000");
            s.addProperty("error_desc", "No service history found for VIN " + vin);
            Http.json(ex, 200, wrap("VSI_Service", s));
            return;
        }
        JsonArray details = new JsonArray();
        for (JsonElement e : records) {
            JsonObject r = e.getAsJsonObject();
            JsonObject d = Records.dealer(str(r, "dealerCode"), null);
            JsonObject item = new JsonObject();
            item.addProperty("Dealer_Code", str(r, "dealerCode"));
            item.addProperty("Dealer_Name", str(d, "name"));
            item.addProperty("Dealer_City", str(d, "city"));
            item.addProperty("Dealer_State", str(d, "state"));
            item.addProperty("Technician_Name", str(r, "tech"));
            item.addProperty("Technician_Number", str(r, "techNo"));
            item.addProperty("Service_Type", str(r, "type"));
            item.addProperty("RepairOrder_Number", str(r, "ro"));
            item.addProperty("Service_Date", mdy(str(r, "date")));
            item.addProperty("Odometer", r.get("odometer").getAsInt());
            JsonArray labor = new JsonArray();
            for (JsonElement l : r.getAsJsonArray("labor")) {
                JsonObject lo = l.getAsJsonObject();
                JsonObject li = new JsonObject();
                li.addProperty("Service_Labor_Code", str(lo, "code"));
                li.addProperty("Service_Desc", str(lo, "desc"));
                li.add("Part_Number", lo.getAsJsonArray("parts").deepCopy());
                labor.add(li);
            }
            item.add("Labor_Details", wrap("Labor", labor));
            details.add(item);
        }
        JsonObject h = new JsonObject();
        h.addProperty("Vin", str(v, "vin"));
        h.add("Service_Details", details);
        s.addProperty("status", "success");
        s.add("Vehicle_Service_History", h);
        Http.json(ex, 200, wrap("VSI_Service", s));
    }

    private static JsonArray ownItems(Accounts.Account a, String vin) {
        return a.state.computeIfAbsent("history:" + vin.toUpperCase(Locale.ROOT), k -> new JsonArray()).getAsJsonArray();
    }

    private static JsonObject ownHistory(Accounts.Account a, String vin, String status, String serviceId, String message) {
        JsonObject s = new JsonObject();
        s.addProperty("status", status);
        s.addProperty("user_id", a.uid);
        if (!status.equals("success")) {
            s.addProperty("errorcode", "400");
            s.addProperty("errordesc", message);
        }
        if (serviceId != null) {
            s.addProperty("service_id", serviceId);
        }
        if (message != null) {
            s.addProperty("message", message);
        }
        JsonArray items;
        synchronized (a) {
            items = ownItems(a, vin).deepCopy();
        }
        s.add("service_history_records", wrap("service_details", items));
        JsonArray cats = new JsonArray();
        for (Map.Entry<String, JsonElement> c : PLANS.getAsJsonObject("categories").entrySet()) {
            JsonObject co = new JsonObject();
            co.addProperty("service_category_id", c.getKey());
            co.add("service_category_desc", c.getValue());
            cats.add(co);
        }
        s.add("service_category_list", wrap("service_category_details", cats));
        return wrap("ncsvchstry_service", s);
    }

    private static void saveHistoryItem(HttpExchange ex, Accounts.Account a, JsonObject b) throws IOException {
        String vin = str(b, "vin");
        String id = str(b, "servicehistoryid");
        try {
            LocalDate.parse(str(b, "servicedate"), MDY);
            Integer.parseInt(str(b, "odometer"));
        } catch (DateTimeParseException | NumberFormatException e) {
            Http.json(ex, 200, ownHistory(a, vin, "failure", null, "servicedate must be MM-dd-yyyy and odometer a number"));
            return;
        }
        JsonObject item = new JsonObject();
        item.addProperty("service_date", str(b, "servicedate"));
        item.addProperty("service_desc", str(b, "servicedesc"));
        item.addProperty("service_category", str(b, "category"));
        item.addProperty("location", str(b, "location"));
        item.addProperty("service_provider", str(b, "serviceprovider"));
        item.addProperty("odometer_reading", Integer.parseInt(str(b, "odometer")));
        synchronized (a) {
            JsonArray items = ownItems(a, vin);
            if (str(b, "responsemode").equals("U")) {
                for (int i = 0; i < items.size(); i++) {
                    if (str(items.get(i).getAsJsonObject(), "service_id").equals(id)) {
                        item.addProperty("service_id", id);
                        items.set(i, item);
                        Http.json(ex, 200, ownHistory(a, vin, "success", id, "Service record updated"));
                        return;
                    }
                }
                Http.json(ex, 200, ownHistory(a, vin, "failure", id, "No service record " + id));
                return;
            }
            id = "S" + NEXT_ID.getAndIncrement();
            item.addProperty("service_id", id);
            items.add(item);
        }
        Http.json(ex, 200, ownHistory(a, vin, "success", id, "Service record added"));
    }

    private static void deleteHistoryItem(HttpExchange ex, Accounts.Account a, JsonObject b) throws IOException {
        String vin = str(b, "vin");
        String id = str(b, "servicehistoryid");
        boolean removed = false;
        synchronized (a) {
            JsonArray items = ownItems(a, vin);
            for (int i = 0; i < items.size(); i++) {
                if (str(items.get(i).getAsJsonObject(), "service_id").equals(id)) {
                    items.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        Http.json(ex, 200, ownHistory(a, vin, removed ? "success" : "failure", id,
                removed ? "Service record deleted" : "No service record " + id));
    }

    // ---- mileage, maintenance, warranty, Jeep Wave ----

    private static JsonObject recommendations(int mileage) {
        JsonArray recs = new JsonArray();
        for (JsonElement e : PLANS.getAsJsonArray("schedule")) {
            JsonObject s = e.getAsJsonObject();
            if (mileage > 0 && mileage % s.get("every").getAsInt() == 0) {
                JsonObject r = new JsonObject();
                r.add("ser_rec_priority", s.get("priority"));
                r.add("ser_rec_desc", s.get("desc"));
                recs.add(r);
            }
        }
        return wrap("service_rec", recs);
    }

    /** Stores (store) or reads the odometer of a VIN and answers the maintenance due around it. */
    private static void mileage(HttpExchange ex, Accounts.Account a, JsonObject b, boolean store) throws IOException {
        String vin = str(b, "vin");
        JsonObject s = new JsonObject();
        s.addProperty("user_id", a.uid);
        s.addProperty("vin", vin);
        JsonObject v = Records.vehicle(vin);
        if (v == null && garageEntry(a, vin) == null) {
            s.addProperty("status", "failure");
            s.addProperty("errorcode", "404");
            s.addProperty("errordesc", "Unknown VIN " + vin);
            Http.json(ex, 200, wrap("msws_service", s));
            return;
        }
        String key = "uem:" + vin.toUpperCase(Locale.ROOT);
        if (store) {
            int miles;
            try {
                miles = Integer.parseInt(str(b, "uem"));
            } catch (NumberFormatException e) {
                miles = -1;
            }
            if (miles < 0) {
                s.addProperty("status", "failure");
                s.addProperty("errorcode", "400");
                s.addProperty("errordesc", "uem must be a mileage");
                Http.json(ex, 200, wrap("msws_service", s));
                return;
            }
            JsonObject reading = new JsonObject();
            reading.addProperty("miles", miles);
            reading.addProperty("date", LocalDate.now().format(MDY));
            a.state.put(key, reading);
        }
        int odometer = 0;
        String date = "";
        JsonElement reading = a.state.get(key);
        if (reading != null) {
            odometer = reading.getAsJsonObject().get("miles").getAsInt();
            date = str(reading.getAsJsonObject(), "date");
        } else if (v != null && v.has("dealerService")) {
            JsonArray h = v.getAsJsonArray("dealerService");
            JsonObject lastVisit = h.get(h.size() - 1).getAsJsonObject();
            odometer = lastVisit.get("odometer").getAsInt();
            date = mdy(str(lastVisit, "date"));
        }
        int current = Math.max(10000, (odometer + 9999) / 10000 * 10000);
        JsonObject sched = new JsonObject();
        sched.addProperty("past_maintenance_mileage", current - 10000);
        sched.addProperty("current_maintenance_mileage", current);
        sched.addProperty("future_maintenance_mileage", current + 10000);
        sched.addProperty("latest_odometer_reading", odometer);
        sched.addProperty("last_odometer_reading", odometer);
        if (!date.isEmpty()) {
            sched.addProperty("last_odometer_reading_date", date);
        }
        s.addProperty("status", "success");
        s.add("maintenance_schedule", sched);
        s.add("service_recommendation_past", recommendations(current - 10000));
        s.add("service_recommendation_current", recommendations(current));
        s.add("service_recommendation_future", recommendations(current + 10000));
        Http.json(ex, 200, wrap("msws_service", s));
    }

    private static void warranty(HttpExchange ex, JsonObject b) throws IOException {
        JsonObject v = Records.vehicle(str(b, "vin"));
        if (v == null) {
            Http.json(ex, 404, Http.error("Unknown VIN " + str(b, "vin")));
            return;
        }
        int odometer = b.has("odometer") ? b.get("odometer").getAsInt() : 0;
        LocalDate on = str(b, "requestDate").isEmpty() ? LocalDate.now() : LocalDate.parse(str(b, "requestDate"));
        LocalDate sold = LocalDate.parse(str(v, "soldDate"));
        JsonArray coverages = new JsonArray();
        for (JsonElement e : PLANS.getAsJsonArray("warranty")) {
            JsonObject w = e.getAsJsonObject();
            int months = w.get("months").getAsInt();
            int miles = w.get("miles").getAsInt();
            LocalDate ends = sold.plusMonths(months);
            long monthsLeft = Math.max(0, ChronoUnit.MONTHS.between(on, ends));
            int milesLeft = Math.max(0, miles - odometer);
            boolean active = on.isBefore(ends) && odometer < miles;
            JsonObject c = new JsonObject();
            c.add("coverageCode", w.get("coverageCode"));
            c.addProperty("coverageFlag", active ? "Y" : "N");
            c.add("typeOfCoverage", w.get("typeOfCoverage"));
            c.addProperty("originalCoverage", String.format(Locale.US, "%d Months / %,d Miles", months, miles));
            c.add("deductible", w.get("deductible"));
            c.addProperty("expiration", String.format(Locale.US, "%s / %,d Miles", ends, miles));
            c.addProperty("remaining", active ? String.format(Locale.US, "%d Months / %,d Miles", monthsLeft, milesLeft) : "Expired");
            coverages.add(c);
        }
        JsonObject o = new JsonObject();
        o.addProperty("vin", str(v, "vin"));
        o.addProperty("odometer", String.valueOf(odometer));
        o.addProperty("odometerType", str(b, "odometerType"));
        o.addProperty("requestDate", on.toString());
        o.addProperty("wcc", v.has("wcc") ? str(v, "wcc") : "Y"); // "062": a company car
        o.add("coverages", coverages);
        Http.json(ex, 200, o);
    }

    private static void jeepWave(HttpExchange ex, JsonObject b) throws IOException {
        JsonObject v = Records.vehicle(str(b, "vin"));
        JsonObject o = new JsonObject();
        if (v == null) {
            o.addProperty("vinVerificationResponse", false);
            o.addProperty("errorCode", 404);
            o.addProperty("errorMessage", "VIN not found");
        } else {
            o.addProperty("vinVerificationResponse", v.has("jeepWave") && v.get("jeepWave").getAsBoolean());
            o.addProperty("errorCode", 0);
            o.addProperty("errorMessage", "");
        }
        Http.json(ex, 200, o);
    }

    /** The program's page, from service_plans.json's jeepWave: its name, what it is and what it gives. */
    private static void jeepWavePage(HttpExchange ex) throws IOException {
        JsonObject p = PLANS.getAsJsonObject("jeepWave");
        StringBuilder html = new StringBuilder("<html><body><h1>" + str(p, "name") + "</h1><p>" + str(p, "about") + "</p><ul>");
        for (JsonElement e : p.getAsJsonArray("benefits")) {
            html.append("<li>").append(e.getAsString()).append("</li>");
        }
        Http.send(ex, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the parts of a multipart body by their Content-Disposition name. */
    static final class Multipart {
        private Multipart() {
        }

        static Map<String, byte[]> parse(String contentType, byte[] body) {
            Map<String, byte[]> parts = new java.util.HashMap<>();
            int at = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (at < 0) {
                return parts;
            }
            byte[] delimiter = ("--" + contentType.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length + 2;
                int next = indexOf(body, delimiter, start);
                if (next < 0 || start >= body.length) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd > 0 && headerEnd < next) {
                    String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                    if (m.find()) {
                        parts.put(m.group(1), java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2));
                    }
                }
                pos = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
