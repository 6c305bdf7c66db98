/*
 * Stand-in for the OSS online service-scheduling backend (backend D, 127.0.0.13), which
 * can't be reached here. A dealer-fx style API as FCAOSSClient calls it: a bearer token per
 * dealer, vehicles by VIN, the make/year/model/transmission/engine/drive picker, customer search
 * and verification, service collections and price summaries, the dealer's service department
 * with its advisors, transportation options and free time segments, and appointments that are
 * booked, changed, listed and deleted. Dealers, vehicles, customers and services come from
 * backend/oss.json; tokens and appointments are kept in memory. Every href points back here.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class OssBackend implements HttpHandler {

    private static final String REL = "http://api.dealer-fx.com/docs/rels/";
    private static final String DEPT = "/catalog/dealers/current/departments/";
    private static final String TIMES = "/segments?startDate={startDate}&endDate={endDate}&opsCodes={opsCodes}&code={code}";
    private static final long TOKEN_SECONDS = 3600;

    private final JsonObject data = Http.data("oss.json").getAsJsonObject();
    /** access token -> {dealer OSS id, expiry millis}; outlives a restart, as the client keeps its token. */
    private static final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, Appointment> appointments = new ConcurrentHashMap<>();
    private final AtomicInteger nextAppointment = new AtomicInteger(700001);

    private static final class Appointment {
        String id;
        String dealer;
        int department;
        String vin;
        Date time;
        int advisor;
        String transport;
        JsonObject info;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        List<String> s = Http.segments(ex);
        String method = ex.getRequestMethod();
        if (s.size() == 2 && s.get(0).equals("oauth") && s.get(1).equals("token") && method.equals("POST")) {
            token(ex);
            return;
        }
        JsonObject dealer = bearerDealer(ex);
        if (dealer == null) {
            Http.json(ex, 401, Http.error("missing or expired bearer token"));
            return;
        }
        if (s.isEmpty() || !s.get(0).equals("catalog")) {
            Http.notFound(ex);
            return;
        }
        String base = Http.base(ex);
        String route = s.size() > 1 ? s.get(1) : "";
        int n = s.size();
        if (route.equals("vehicles") && n == 3 && method.equals("GET")) {
            vehicle(ex, base, dealer, s.get(2));
        } else if (route.equals("vehicles") && n == 4 && s.get(3).equals("appointments") && method.equals("GET")) {
            appointmentsOfVin(ex, base, dealer, s.get(2));
        } else if (route.equals("models") && n == 3) {
            model(ex, base, s.get(2));
        } else if (route.equals("models") && n == 5 && s.get(3).equals("services")) {
            services(ex, s.get(2), s.get(4));
        } else if (route.equals("search")) {
            search(ex, base);
        } else if (route.equals("customers") && n == 3 && s.get(2).equals("verify") && method.equals("POST")) {
            verify(ex);
        } else if (route.equals("appointment_summary") && method.equals("POST")) {
            JsonArray posted = Http.json(ex).getAsJsonArray("services");
            Http.json(ex, 200, summary(dealer, posted == null ? new JsonArray() : posted));
        } else if (route.equals("manufacturers")) {
            picker(ex, base, s);
        } else if (route.equals("dealers") && n >= 4 && s.get(2).equals("current") && s.get(3).equals("departments")) {
            department(ex, base, dealer, s, method);
        } else {
            Http.notFound(ex);
        }
    }

    // ---- token ----

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.query(ex);
        JsonObject dealer = dealer(q.get("dealer"));
        if (!"client_credentials".equals(Http.parsePairs(Http.body(ex).trim()).get("grant_type"))) {
            Http.json(ex, 400, Http.error("unsupported_grant_type"));
            return;
        }
        if (dealer == null) {
            Http.json(ex, 400, Http.error("invalid_client: dealer " + q.get("dealer") + " is not scheduled online"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[]{dealer.get("ossId").getAsString(), System.currentTimeMillis() + TOKEN_SECONDS * 1000});
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", TOKEN_SECONDS);
        Http.json(ex, 200, o);
    }

    private JsonObject bearerDealer(HttpExchange ex) {
        String auth = Http.header(ex, "Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        Object[] t = tokens.get(auth.substring(7).trim());
        return t == null || (long) t[1] < System.currentTimeMillis() ? null : dealer((String) t[0]);
    }

    private JsonObject dealer(String ossId) {
        for (JsonElement d : data.getAsJsonArray("dealers")) {
            if (d.getAsJsonObject().get("ossId").getAsString().equals(ossId)) {
                return d.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- vehicles, models, services ----

    private void vehicle(HttpExchange ex, String base, JsonObject dealer, String vin) throws IOException {
        JsonObject v = find("vehicles", "vin", vin.toUpperCase(Locale.US));
        if (v == null) {
            Http.json(ex, 404, Http.error("no vehicle with VIN " + vin));
            return;
        }
        String make = makeName(v.get("makeId").getAsInt());
        JsonObject o = new JsonObject();
        o.addProperty("vin", str(v, "vin"));
        o.addProperty("vehicleName", v.get("year").getAsInt() + " " + make + " " + str(v, "model"));
        o.addProperty("VehicleType", 1);
        o.add("year", attribute(v.get("year").getAsString(), null));
        o.add("make", attribute(make, null));
        JsonArray modelLinks = new JsonArray();
        modelLinks.add(link("car-model", base + "/catalog/models/" + modelId(v)));
        o.add("model", attribute(str(v, "model"), modelLinks));
        o.add("engine", attribute(str(v, "engine"), null));
        o.add("train", attribute(str(v, "drive"), null));
        o.add("transmission", attribute(str(v, "transmission"), null));
        JsonArray links = new JsonArray();
        links.add(link("vehicle", base + "/catalog/vehicles/" + str(v, "vin")));
        for (Appointment a : appointmentsOf(dealer, str(v, "vin"))) {
            links.add(link("appointment", appointmentHref(base, a)));
        }
        o.add("links", links);
        o.addProperty("specification", str(v, "specification"));
        o.addProperty("isCompanyCar", false);
        o.addProperty("manufacturerId", v.get("makeId").getAsInt());
        Http.json(ex, 200, o);
    }

    private void model(HttpExchange ex, String base, String id) throws IOException {
        JsonObject row = catalogRowOfModel(id);
        if (row == null) {
            Http.json(ex, 404, Http.error("no car model " + id));
            return;
        }
        String href = base + "/catalog/models/" + id;
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", row.get("year").getAsInt() + " " + makeName(row.get("makeId").getAsInt()) + " " + str(row, "model"));
        JsonArray links = new JsonArray();
        links.add(link("repair-service-collection", href + "/services/repair"));
        o.add("links", links);
        JsonArray templates = new JsonArray();
        templates.add(link("required-service-collection", href + "/services/required?mileage={mileage}"));
        templates.add(link("recommended-service-collection", href + "/services/recommended?mileage={mileage}"));
        o.add("linkTemplates", templates);
        Http.json(ex, 200, o);
    }

    /** Required: those due within the next 5,000 miles; recommended: all, marked when due; repairs: all. */
    private void services(HttpExchange ex, String modelId, String kind) throws IOException {
        if (catalogRowOfModel(modelId) == null || !Set.of("required", "recommended", "repair").contains(kind)) {
            Http.notFound(ex);
            return;
        }
        int mileage;
        try {
            mileage = Integer.parseInt(Http.query(ex).getOrDefault("mileage", "0"));
        } catch (NumberFormatException e) {
            Http.json(ex, 400, Http.error("mileage must be a whole number"));
            return;
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("services")) {
            JsonObject svc = e.getAsJsonObject();
            if (!str(svc, "kind").equals(kind)) {
                continue;
            }
            boolean due = false;
            if (svc.has("interval")) {
                int interval = svc.get("interval").getAsInt();
                int next = Math.max(interval, (mileage + interval - 1) / interval * interval);
                due = next - mileage <= 5000;
            }
            if (kind.equals("required") && !due) {
                continue;
            }
            JsonObject o = service(svc);
            if (kind.equals("recommended")) {
                o.addProperty("intervalRecommended", due);
            }
            out.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("services", out);
        o.add("links", new JsonArray());
        Http.json(ex, 200, o);
    }

    private static JsonObject service(JsonObject svc) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(svc, "id"));
        o.addProperty("name", str(svc, "name"));
        o.addProperty("opCode", str(svc, "opCode"));
        o.addProperty("price", svc.get("price").getAsFloat());
        o.addProperty("selected", false);
        String kind = str(svc, "kind");
        o.addProperty("maintenanceKind", Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
        o.addProperty("benefitsDescription", str(svc, "benefitsDescription"));
        o.add("links", new JsonArray());
        return o;
    }

    /** Prices from the catalogue (the posted price only for a service it doesn't list), dealer taxes. */
    private JsonObject summary(JsonObject dealer, JsonArray services) {
        double subtotal = 0;
        for (JsonElement e : services) {
            JsonObject posted = e.getAsJsonObject();
            JsonObject known = posted.has("id") ? find("services", "id", str(posted, "id")) : null;
            JsonObject from = known != null ? known : posted;
            subtotal += from.has("price") ? from.get("price").getAsDouble() : 0;
        }
        double taxes = cents(subtotal * dealer.get("taxRate").getAsDouble());
        double taxesGt = cents(subtotal * dealer.get("gstRate").getAsDouble());
        JsonObject o = new JsonObject();
        o.addProperty("taxes", taxes);
        o.addProperty("total", cents(subtotal + taxes + taxesGt));
        o.addProperty("taxesGt", taxesGt);
        return o;
    }

    // ---- customers ----

    private void search(HttpExchange ex, String base) throws IOException {
        String q = Http.query(ex).getOrDefault("query", "").trim();
        String digits = q.replaceAll("\\D", "");
        JsonArray previews = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            String found = null;
            String vin = firstVin(c);
            for (JsonElement v : c.getAsJsonArray("vins")) {
                if (v.getAsString().equalsIgnoreCase(q)) {
                    found = "byVin";
                    vin = v.getAsString();
                }
            }
            if (found == null && digits.length() >= 7 && str(c, "phone").endsWith(digits)) {
                found = "byPhone";
            } else if (found == null && q.contains("@") && str(c, "email").equalsIgnoreCase(q)) {
                found = "byEmail";
            } else if (found == null && q.length() >= 2 && (str(c, "lastName") + " " + str(c, "firstName") + " "
                    + str(c, "lastName")).toLowerCase(Locale.US).contains(q.toLowerCase(Locale.US))) {
                found = "byLastName";
            }
            if (found == null) {
                continue;
            }
            JsonObject p = new JsonObject();
            JsonObject v = find("vehicles", "vin", vin);
            if (v != null) {
                JsonObject pv = new JsonObject();
                pv.addProperty("specification", str(v, "specification"));
                pv.addProperty("model", v.get("year").getAsInt() + " " + makeName(v.get("makeId").getAsInt()) + " " + str(v, "model"));
                JsonArray vl = new JsonArray();
                vl.add(link("vehicle", base + "/catalog/vehicles/" + vin));
                pv.add("links", vl);
                p.add("vehicle", pv);
            }
            p.addProperty("name", str(c, "firstName").charAt(0) + ". " + str(c, "lastName"));
            String phone = str(c, "phone");
            p.addProperty("phone", "(***) ***-" + phone.substring(phone.length() - 4));
            String email = str(c, "email");
            p.addProperty("email", email.charAt(0) + "***" + email.substring(email.indexOf('@')));
            p.addProperty("foundType", found);
            JsonArray links = new JsonArray();
            links.add(link("customer-verify", base + "/catalog/customers/verify"));
            p.add("links", links);
            previews.add(p);
        }
        JsonObject o = new JsonObject();
        o.add("customerPreviews", previews);
        Http.json(ex, 200, o);
    }

    /** Finds the customer by findValue/foundType and checks verifyValue/verifyType against it. */
    private void verify(HttpExchange ex) throws IOException {
        JsonObject r = Http.json(ex);
        JsonObject customer = null;
        for (JsonElement e : data.getAsJsonArray("customers")) {
            if (matches(e.getAsJsonObject(), str(r, "foundType"), str(r, "findValue"))) {
                customer = e.getAsJsonObject();
            }
        }
        boolean valid = customer != null && matches(customer, str(r, "verifyType"), str(r, "verifyValue"));
        JsonObject o = new JsonObject();
        o.addProperty("isValid", valid);
        if (valid) {
            o.add("customer", customerJson(customer));
        }
        o.add("links", new JsonArray());
        Http.json(ex, 200, o);
    }

    private static boolean matches(JsonObject c, String type, String value) {
        if (value.isEmpty()) {
            return false;
        }
        switch (type) {
            case "byVin":
                for (JsonElement v : c.getAsJsonArray("vins")) {
                    if (v.getAsString().equalsIgnoreCase(value)) {
                        return true;
                    }
                }
                return false;
            case "byPhone":
                String digits = value.replaceAll("\\D", "");
                return digits.length() >= 10 && digits.endsWith(str(c, "phone"));
            case "byEmail":
                return str(c, "email").equalsIgnoreCase(value.trim());
            case "byLastName":
                return str(c, "lastName").equalsIgnoreCase(value.trim());
            default:
                return false;
        }
    }

    private static JsonObject customerJson(JsonObject c) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "firstName", "lastName", "phone", "email"}) {
            o.addProperty(k, str(c, k));
        }
        JsonArray phones = new JsonArray();
        JsonObject phone = new JsonObject();
        phone.addProperty("type", "default");
        phone.addProperty("number", str(c, "phone"));
        phones.add(phone);
        o.add("phones", phones);
        JsonArray emails = new JsonArray();
        JsonObject email = new JsonObject();
        email.addProperty("type", "default");
        email.addProperty("email", str(c, "email"));
        emails.add(email);
        o.add("emails", emails);
        return o;
    }

    // ---- make / year / model / transmission / engine / drive picker ----

    private void picker(HttpExchange ex, String base, List<String> s) throws IOException {
        JsonObject o = new JsonObject();
        if (s.size() == 2) {
            o.add("manufacturers", data.getAsJsonArray("manufacturers"));
            Http.json(ex, 200, o);
            return;
        }
        // manufacturers/<make>/years/<year>/models/<model>/transmission/<t>/cylinders/<e>/drives
        String[] fields = {"makeId", "year", "model", "transmission", "engine", "drive"};
        String[] names = {"manufacturers", "years", "models", "transmission", "cylinders", "drives"};
        String[] keys = {"manufacturers", "years", "models", "transmissions", "cylinders", "drives"};
        int level = (s.size() - 1) / 2;
        if (s.size() % 2 != 0 || level >= names.length || !s.get(s.size() - 1).equals(names[level])) {
            Http.notFound(ex);
            return;
        }
        Set<String> values = new LinkedHashSet<>();
        JsonObject any = null;
        for (JsonElement e : data.getAsJsonArray("catalog")) {
            JsonObject row = e.getAsJsonObject();
            boolean match = true;
            for (int i = 0; i < level; i++) {
                match &= str(row, fields[i]).equalsIgnoreCase(s.get(2 + 2 * i));
            }
            if (match) {
                values.add(str(row, fields[level]));
                any = row;
            }
        }
        if (any == null) {
            Http.json(ex, 404, Http.error("nothing in the catalogue under " + String.join("/", s)));
            return;
        }
        JsonArray list = new JsonArray();
        for (String v : values) {
            JsonObject item = new JsonObject();
            if (level == 1) {
                item.addProperty("id", Integer.parseInt(v));
            } else {
                item.addProperty("id", v);
            }
            item.addProperty("name", v);
            list.add(item);
        }
        o.add(keys[level], list);
        if (level == names.length - 1) {
            JsonArray links = new JsonArray();
            links.add(link("car-model", base + "/catalog/models/" + modelId(any)));
            o.add("links", links);
        }
        Http.json(ex, 200, o);
    }

    // ---- the dealer's service department ----

    private void department(HttpExchange ex, String base, JsonObject dealer, List<String> s, String method) throws IOException {
        JsonObject d = dealer.getAsJsonObject("department");
        int id = d.get("id").getAsInt();
        String href = base + DEPT + id;
        if (s.size() == 4 && method.equals("POST")) {
            JsonObject o = d.deepCopy();
            o.addProperty("default", true);
            JsonArray links = new JsonArray();
            links.add(link("service-advisor-collection", href + "/advisors"));
            links.add(link("department-transportation-option-collection", href + "/transportation"));
            links.add(link("service-department-time-segment-collection", href + TIMES));
            links.add(link("appointment-collection", href + "/appointments"));
            o.add("links", links);
            Http.json(ex, 200, o);
            return;
        }
        if (s.size() < 6 || !s.get(4).equals(String.valueOf(id))) {
            Http.json(ex, 404, Http.error("no department " + (s.size() > 4 ? s.get(4) : "") + " at this dealer"));
            return;
        }
        String what = s.get(5);
        int n = s.size();
        if (what.equals("advisors") && n == 6) {
            JsonArray list = new JsonArray();
            for (JsonElement e : dealer.getAsJsonArray("advisors")) {
                list.add(advisor(e.getAsJsonObject(), id, href));
            }
            JsonObject o = new JsonObject();
            o.add("serviceAdvisors", list);
            o.add("links", new JsonArray());
            Http.json(ex, 200, o);
        } else if (what.equals("advisors") && n == 8 && s.get(7).equals("segments")) {
            JsonObject adv = advisorData(dealer, s.get(6));
            if (adv == null) {
                Http.notFound(ex);
                return;
            }
            segments(ex, href, dealer, adv.get("id").getAsInt());
        } else if (what.equals("segments") && n == 6) {
            segments(ex, href, dealer, 0);
        } else if (what.equals("transportation") && n <= 7) {
            JsonArray list = new JsonArray();
            for (JsonElement e : dealer.getAsJsonArray("transportation")) {
                JsonObject t = transport(e.getAsJsonObject(), href);
                if (n == 7 && str(t, "code").equals(s.get(6))) {
                    Http.json(ex, 200, t);
                    return;
                }
                list.add(t);
            }
            if (n == 7) {
                Http.notFound(ex);
                return;
            }
            JsonObject o = new JsonObject();
            o.add("options", list);
            o.add("links", new JsonArray());
            Http.json(ex, 200, o);
        } else if (what.equals("appointments") && n == 6 && method.equals("POST")) {
            Appointment a = new Appointment();
            a.id = String.valueOf(nextAppointment.getAndIncrement());
            a.dealer = str(dealer, "ossId");
            a.department = id;
            save(ex, base, dealer, a, 201);
        } else if (what.equals("appointments") && n == 7) {
            Appointment a = appointments.get(s.get(6));
            if (a == null || !a.dealer.equals(str(dealer, "ossId")) || a.department != id) {
                Http.json(ex, 404, Http.error("no appointment " + s.get(6)));
            } else if (method.equals("GET")) {
                Http.json(ex, 200, a.info);
            } else if (method.equals("PUT")) {
                save(ex, base, dealer, a, 200);
            } else if (method.equals("DELETE")) {
                appointments.remove(a.id);
                a.info.addProperty("status", "cancelled");
                Http.json(ex, 200, a.info);
            } else {
                Http.notFound(ex);
            }
        } else {
            Http.notFound(ex);
        }
    }

    private static JsonObject advisor(JsonObject a, int department, String href) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.get("id").getAsInt());
        o.addProperty("name", str(a, "name"));
        o.addProperty("memberId", a.get("memberId").getAsInt());
        o.addProperty("departmentId", department);
        o.addProperty("teamId", a.get("teamId").getAsInt());
        JsonArray links = new JsonArray();
        links.add(link("service-department-member-time-segment-collection", href + "/advisors/" + a.get("id").getAsInt() + TIMES));
        o.add("links", links);
        return o;
    }

    private static JsonObject advisorData(JsonObject dealer, String id) {
        for (JsonElement e : dealer.getAsJsonArray("advisors")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject transport(JsonObject t, String href) {
        JsonObject o = new JsonObject();
        o.addProperty("code", str(t, "code"));
        o.addProperty("description", str(t, "description"));
        o.addProperty("enabled", true);
        JsonArray links = new JsonArray();
        links.add(link("department-transportation-option", href + "/transportation/" + str(t, "code")));
        o.add("links", links);
        return o;
    }

    /**
     * The department's segments from startDate to endDate (yyyy-MM-dd; the next 7 days when they
     * are left out), within the dealer's hours; a segment is available while it is in the future,
     * the department and the advisor (if one is asked) have room and some transportation has.
     */
    private void segments(HttpExchange ex, String href, JsonObject dealer, int advisor) throws IOException {
        Map<String, String> q = Http.query(ex);
        LocalDate from;
        LocalDate to;
        try {
            from = LocalDate.parse(q.getOrDefault("startDate", ""));
            to = LocalDate.parse(q.getOrDefault("endDate", ""));
        } catch (RuntimeException e) {
            from = LocalDate.now();
            to = from.plusDays(6);
        }
        if (to.isBefore(from) || to.isAfter(from.plusDays(62))) {
            Http.json(ex, 400, Http.error("endDate must be within 62 days after startDate"));
            return;
        }
        JsonObject d = dealer.getAsJsonObject("department");
        int step = d.get("segmentIncrement").getAsInt();
        JsonArray list = new JsonArray();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            JsonArray hours = dealer.getAsJsonObject("hours").getAsJsonArray(day.getDayOfWeek().name());
            if (hours == null) {
                continue;
            }
            LocalDateTime close = day.atTime(hours.get(1).getAsInt(), 0);
            for (LocalDateTime t = day.atTime(hours.get(0).getAsInt(), 0); t.plusMinutes(step).compareTo(close) <= 0; t = t.plusMinutes(step)) {
                Date time = Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
                JsonArray slots = new JsonArray();
                boolean any = false;
                for (JsonElement e : dealer.getAsJsonArray("transportation")) {
                    JsonObject option = e.getAsJsonObject();
                    int count = room(dealer, time, advisor, str(option, "code"), null);
                    JsonObject slot = new JsonObject();
                    slot.addProperty("name", "department-transportation-options:" + str(option, "code"));
                    slot.addProperty("count", count);
                    slot.add("links", transport(option, href).getAsJsonArray("links"));
                    slots.add(slot);
                    any |= count > 0;
                }
                JsonObject seg = new JsonObject();
                seg.addProperty("time", format(time));
                seg.addProperty("available", any);
                seg.add("slots", slots);
                list.add(seg);
            }
        }
        JsonObject o = new JsonObject();
        o.add("segments", list);
        o.add("links", new JsonArray());
        Http.json(ex, 200, o);
    }

    /** Bookings still possible at this time for the option (0 when past, full or the advisor is taken). */
    private int room(JsonObject dealer, Date time, int advisor, String transport, Appointment except) {
        if (time.getTime() <= System.currentTimeMillis()) {
            return 0;
        }
        int max = dealer.getAsJsonObject("department").get("maxAppsPerSegment").getAsInt();
        int perOption = 0;
        for (JsonElement e : dealer.getAsJsonArray("transportation")) {
            if (str(e.getAsJsonObject(), "code").equals(transport)) {
                perOption = e.getAsJsonObject().get("perSegment").getAsInt();
            }
        }
        int booked = 0;
        int bookedOption = 0;
        for (Appointment a : appointments.values()) {
            if (a != except && a.dealer.equals(str(dealer, "ossId")) && a.time.equals(time)) {
                booked++;
                bookedOption += transport.equals(a.transport) ? 1 : 0;
                if (advisor != 0 && a.advisor == advisor) {
                    return 0;
                }
            }
        }
        return Math.max(0, Math.min(max - booked, perOption - bookedOption));
    }

    private boolean open(JsonObject dealer, Date time) {
        LocalDateTime t = LocalDateTime.ofInstant(time.toInstant(), ZoneId.systemDefault());
        JsonArray hours = dealer.getAsJsonObject("hours").getAsJsonArray(t.getDayOfWeek().name());
        int step = dealer.getAsJsonObject("department").get("segmentIncrement").getAsInt();
        int minute = t.getHour() * 60 + t.getMinute();
        return hours != null && t.getSecond() == 0 && t.getNano() == 0 && minute >= hours.get(0).getAsInt() * 60
                && minute + step <= hours.get(1).getAsInt() * 60 && (minute - hours.get(0).getAsInt() * 60) % step == 0;
    }

    // ---- appointments ----

    /** Books (POST) or changes (PUT) an appointment from an OSSBookApptRequest body. */
    private void save(HttpExchange ex, String base, JsonObject dealer, Appointment a, int status) throws IOException {
        JsonObject r = Http.json(ex);
        Date time = parse(r.get("scheduledTime"));
        if (time == null || !r.has("customer") || r.get("customer").isJsonNull()) {
            Http.json(ex, 400, Http.error("scheduledTime (yyyy-MM-dd'T'HH:mm:ss.SSZ) and customer are needed"));
            return;
        }
        JsonObject transport = r.has("transportationOption") && r.get("transportationOption").isJsonObject()
                ? r.getAsJsonObject("transportationOption") : new JsonObject();
        String code = transport.has("code") ? str(transport, "code") : str(dealer.getAsJsonArray("transportation").get(0).getAsJsonObject(), "code");
        JsonObject option = null;
        for (JsonElement e : dealer.getAsJsonArray("transportation")) {
            if (str(e.getAsJsonObject(), "code").equals(code)) {
                option = transport(e.getAsJsonObject(), base + DEPT + a.department);
            }
        }
        JsonObject adv = r.has("advisor") && r.get("advisor").isJsonObject() && r.getAsJsonObject("advisor").has("id")
                ? advisorData(dealer, r.getAsJsonObject("advisor").get("id").getAsString()) : null;
        if (option == null || (r.has("advisor") && r.get("advisor").isJsonObject() && adv == null)) {
            Http.json(ex, 400, Http.error("unknown transportation option or advisor"));
            return;
        }
        int advisor = adv == null ? 0 : adv.get("id").getAsInt();
        if (!open(dealer, time) || room(dealer, time, advisor, code, a) <= 0) {
            Http.json(ex, 409, Http.error("the time " + format(time) + " is not available"));
            return;
        }
        JsonObject info = new JsonObject();
        info.addProperty("customerConcernsInfo", r.has("customerConcernsInfo") && !r.get("customerConcernsInfo").isJsonNull()
                ? r.get("customerConcernsInfo").getAsString() : null);
        info.addProperty("scheduledTime", format(time));
        info.addProperty("status", "booked");
        info.add("customer", r.get("customer"));
        info.add("mileage", r.get("mileage"));
        info.add("transportationOption", option);
        JsonObject services = r.has("services") && r.get("services").isJsonObject() ? r.getAsJsonObject("services") : new JsonObject();
        JsonArray all = new JsonArray();
        for (String k : new String[]{"frs", "drs", "repair"}) {
            if (services.has(k) && services.get(k).isJsonArray()) {
                all.addAll(services.getAsJsonArray(k));
            }
        }
        services.add("summary", summary(dealer, all));
        info.add("services", services);
        info.add("advisor", adv == null ? null : advisor(adv, a.department, base + DEPT + a.department));
        a.vin = vinOf(r);
        a.time = time;
        a.advisor = advisor;
        a.transport = code;
        a.info = info;
        JsonArray links = new JsonArray();
        links.add(link("appointment", appointmentHref(base, a)));
        links.add(link("self", appointmentHref(base, a)));
        info.add("links", links);
        info.add("linkTemplates", new JsonArray());
        appointments.put(a.id, a);
        Http.json(ex, status, info);
    }

    private void appointmentsOfVin(HttpExchange ex, String base, JsonObject dealer, String vin) throws IOException {
        JsonArray list = new JsonArray();
        for (Appointment a : appointmentsOf(dealer, vin.toUpperCase(Locale.US))) {
            list.add(a.info);
        }
        JsonObject o = new JsonObject();
        o.add("appointments", list);
        Http.json(ex, 200, o);
    }

    private List<Appointment> appointmentsOf(JsonObject dealer, String vin) {
        List<Appointment> out = new ArrayList<>();
        for (Appointment a : appointments.values()) {
            if (a.dealer.equals(str(dealer, "ossId")) && vin.equals(a.vin)) {
                out.add(a);
            }
        }
        out.sort(Comparator.comparing(a -> a.time));
        return out;
    }

    private static String appointmentHref(String base, Appointment a) {
        return base + DEPT + a.department + "/appointments/" + a.id;
    }

    /** The VIN of the vehicle link .../catalog/vehicles/<vin> in the request, or null. */
    private static String vinOf(JsonObject r) {
        if (!r.has("vehicle") || !r.get("vehicle").isJsonObject() || !r.getAsJsonObject("vehicle").has("links")) {
            return null;
        }
        for (JsonElement l : r.getAsJsonObject("vehicle").getAsJsonArray("links")) {
            String href = str(l.getAsJsonObject(), "href");
            int at = href.indexOf("/vehicles/");
            if (at >= 0 && href.indexOf('/', at + 10) < 0) {
                return Http.decode(href.substring(at + 10)).toUpperCase(Locale.US);
            }
        }
        return null;
    }

    // ---- helpers ----

    private static SimpleDateFormat full() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZZZ", Locale.US);
    }

    private static String format(Date d) {
        return full().format(d);
    }

    private static Date parse(JsonElement e) {
        try {
            return e == null || e.isJsonNull() ? null : full().parse(e.getAsString());
        } catch (ParseException ex) {
            return null;
        }
    }

    private static double cents(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().has(key) && str(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String makeName(int makeId) {
        JsonObject m = find("manufacturers", "id", String.valueOf(makeId));
        return m == null ? "" : str(m, "name");
    }

    private String modelId(JsonObject row) {
        return (makeName(row.get("makeId").getAsInt()) + "-" + row.get("year").getAsInt() + "-" + str(row, "model"))
                .toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
    }

    private JsonObject catalogRowOfModel(String id) {
        for (JsonElement e : data.getAsJsonArray("catalog")) {
            if (modelId(e.getAsJsonObject()).equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String firstVin(JsonObject customer) {
        return customer.getAsJsonArray("vins").get(0).getAsString();
    }

    private static JsonObject attribute(String name, JsonArray links) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.add("links", links == null ? new JsonArray() : links);
        return o;
    }

    private static JsonObject link(String rel, String href) {
        JsonObject o = new JsonObject();
        o.addProperty("rel", rel.equals("self") ? rel : REL + rel);
        o.addProperty("href", href);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
