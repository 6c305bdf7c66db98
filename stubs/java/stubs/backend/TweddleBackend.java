/*
 * Stand-in for the owner-information backends that TweddleAuthClient, TweddleClient and
 * PelvizoWebClient.getDynamicToC call, which can't be reached here. One class, one instance per
 * host: G toolbox 127.0.0.16 (salt/nonce and password sign-in giving idn_session/idn_user cookies,
 * how-to videos, maintenance charts by VIN, manual search), H MSM assets 127.0.0.17 (hero shots,
 * chart lists by vehicle, the charts), I Azure 127.0.0.18 (vehicle alias, publications and their PDF
 * files, how-to video files, manual topics), J MSXI vehicle kit 127.0.0.19 (video and maintenance lookups) and K 127.0.0.25:443
 * over TLS (the manual's table of contents). Answers are worked out from backend/tweddle.json;
 * chart lists by vehicle (H, J) also cover each year, make and model of the catalogue (backend/catalog.json
 * through Records): normal and severe charts, diesel and severe where it marks a diesel.
 * Sign-in nonces and sessions are kept in memory.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class TweddleBackend implements HttpHandler {

    /** Where H and I answer, for the links other hosts give out. */
    static final String MSM = "http://" + StandInServer.address(18087);
    static final String AZURE = "http://" + StandInServer.address(18088);
    private static final long SESSION_MILLIS = 24L * 3600 * 1000;

    private static final JsonObject DATA = Http.data("tweddle.json").getAsJsonObject();
    /** nonce -> user, until used once. */
    private static final Map<String, String> nonces = new ConcurrentHashMap<>();
    /** user -> salt of its password proof. */
    private static final Map<String, String> salts = new ConcurrentHashMap<>();
    /** idn_session value -> expiry millis. */
    private static final Map<String, Long> sessions = new ConcurrentHashMap<>();

    private final char host;

    /** host: 'G' toolbox, 'H' MSM assets, 'I' Azure, 'J' MSXI vehicle kit, 'K' ToC over TLS. */
    TweddleBackend(char host) {
        this.host = host;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        List<String> s = Http.segments(ex);
        Map<String, String> q = Http.query(ex);
        String path = String.join("/", s);
        int n = s.size();
        boolean get = ex.getRequestMethod().equals("GET");
        if (host == 'G' && path.equals("auth/identify")) {
            identify(ex, q.getOrDefault("user", ""));
        } else if (host == 'G' && path.equals("auth/send_password")) {
            password(ex, q);
        } else if (host == 'G' && n > 0 && s.get(0).matches("topic|fcaoi") && !signedIn(ex)) {
            Http.json(ex, 401, Http.error("sign in first (idn_session cookie)"));
        } else if (host == 'G' && path.equals("topic/topic_bundle_video") && get) {
            videos(ex, vehicle(q.get("year"), q.get("brand"), q.get("model")));
        } else if (host == 'G' && path.equals("topic/maintenance") && get) {
            String vin = q.getOrDefault("vin", "").toUpperCase(Locale.US);
            JsonObject v = byVin(vin);
            chartList(ex, v, v != null ? null : vin.matches("[A-HJ-NPR-Z0-9]{17}") ? "No maintenance schedule for " + vin : "Failed to decode VIN");
        } else if (host == 'G' && n == 5 && path.startsWith("fcaoi/publications/") && s.get(3).equals("publications_search")) {
            search(ex, s.get(2), s.get(4));
        } else if (host == 'H' && n == 5 && path.startsWith("assets/hero_shots/") && s.get(4).endsWith("-large.png")) {
            heroShot(ex, vehicle(s.get(3), s.get(2), s.get(4).substring(0, s.get(4).length() - 10)));
        } else if (host == 'H' && n == 6 && path.startsWith("assets/maintenance_chart/app/") && s.get(5).endsWith(".json")) {
            JsonObject v = charted(s.get(5).substring(0, s.get(5).length() - 5), s.get(3), s.get(4), null);
            chartList(ex, v, v == null ? "No maintenance schedule for this vehicle" : null);
        } else if (host == 'H' && n == 4 && path.startsWith("assets/maintenance_chart/charts/") && s.get(3).endsWith(".json")) {
            chart(ex, s.get(3).substring(0, s.get(3).length() - 5));
        } else if (host == 'I' && path.equals("vehicleinfo_getalias") && get) {
            alias(ex, vehicle(q.get("year"), q.get("brand"), q.get("model"), true));
        } else if (host == 'I' && path.equals("get_publication") && get) {
            publications(ex, vehicle(q.get("year"), q.get("brand"), q.get("model")), q.get("type"), q.get("bodyModel"));
        } else if (host == 'I' && n == 2 && s.get(0).equals("files") && s.get(1).endsWith(".pdf")) {
            pdf(ex, s.get(1).substring(0, s.get(1).length() - 4));
        } else if (host == 'I' && n == 2 && s.get(0).equals("files") && s.get(1).endsWith(".mp4")) {
            videoFile(ex, s.get(1));
        } else if (host == 'I' && n == 4 && s.get(0).equals("vehiclekit") && s.get(2).equals("topics")) {
            topic(ex, s.get(1), s.get(3));
        } else if (host == 'J' && path.equals("vehiclekit") && get) {
            vehicleKit(ex, charted(q.get("year"), q.get("brand"), q.get("model"), null));
        } else if (host == 'J' && n == 3 && s.get(0).equals("vehiclekit") && s.get(2).matches("videos\\.json|maintenance\\.json")) {
            kitFile(ex, s.get(2).equals("videos.json") ? byKit(s.get(1)) : charted(null, null, null, s.get(1)), s.get(2));
        } else if (host == 'K' && n == 3 && s.get(0).equals("vehiclekit") && s.get(2).equals("toc")) {
            toc(ex, byKit(s.get(1)));
        } else {
            Http.notFound(ex);
        }
    }

    // ---- G: sign-in ----

    private void identify(HttpExchange ex, String user) throws IOException {
        if (password(user) == null) {
            Http.json(ex, 404, Http.error("unknown user " + user));
            return;
        }
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.put(nonce, user);
        JsonObject o = new JsonObject();
        o.addProperty("salt", salts.computeIfAbsent(user, u -> UUID.randomUUID().toString().replace("-", "")));
        o.addProperty("nonce", nonce);
        Http.json(ex, 200, o);
    }

    /** pass must be sha256(nonce + sha256(sha256(salt + sha256(password)))), the nonce one the user got. */
    private void password(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = q.getOrDefault("user", "");
        String nonce = q.getOrDefault("nonce", "");
        String password = password(user);
        boolean ok = password != null && user.equals(nonces.remove(nonce)) && salts.containsKey(user)
                && sha(nonce + sha(sha(salts.get(user) + sha(password)))).equals(q.get("pass"));
        if (!ok) {
            Http.json(ex, 401, Http.error("wrong user, nonce or password"));
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        long expires = System.currentTimeMillis() + SESSION_MILLIS;
        sessions.put(session, expires);
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        String tail = "; expires=" + f.format(new Date(expires)) + "; path=/";
        ex.getResponseHeaders().add("Set-Cookie", "idn_session=" + session + tail);
        ex.getResponseHeaders().add("Set-Cookie", "idn_user=" + user.replaceAll("[^A-Za-z0-9_]", "") + tail);
        JsonObject o = new JsonObject();
        o.addProperty("user", user);
        Http.json(ex, 200, o);
    }

    private static String password(String user) {
        for (JsonElement e : DATA.getAsJsonArray("accounts")) {
            if (str(e.getAsJsonObject(), "user").equals(user)) {
                return str(e.getAsJsonObject(), "password");
            }
        }
        return null;
    }

    private static boolean signedIn(HttpExchange ex) {
        String cookie = Http.header(ex, "Cookie");
        if (cookie == null) {
            return false;
        }
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("idn_session=")) {
                Long until = sessions.get(p.substring(12));
                return until != null && until > System.currentTimeMillis();
            }
        }
        return false;
    }

    private static String sha(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- G: videos, charts by VIN, search ----

    private void videos(HttpExchange ex, JsonObject v) throws IOException {
        JsonArray out = new JsonArray();
        if (v != null) {
            for (JsonElement e : v.getAsJsonArray("videos")) {
                JsonObject video = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("title", str(video, "title"));
                o.addProperty("description", str(video, "description"));
                o.addProperty("url", AZURE + "/files/" + str(video, "file"));
                o.addProperty("thumbnail", MSM + "/assets/hero_shots/" + key(str(v, "brand")) + "/" + str(v, "year") + "/" + key(str(v, "model")) + "-large.png");
                o.add("tag", video.get("tag"));
                out.add(o);
            }
        }
        Http.json(ex, 200, out);
    }

    /** {xml:[{title,url}], pdf:[], error}: one entry per chart of the vehicle, or the error. */
    private void chartList(HttpExchange ex, JsonObject v, String error) throws IOException {
        JsonArray xml = new JsonArray();
        if (v != null) {
            for (JsonElement id : v.getAsJsonArray("charts")) {
                JsonObject o = new JsonObject();
                o.addProperty("title", str(DATA.getAsJsonObject("charts").getAsJsonObject(id.getAsString()), "title"));
                o.addProperty("url", MSM + "/assets/maintenance_chart/charts/" + id.getAsString() + ".json");
                xml.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("xml", xml);
        o.add("pdf", new JsonArray());
        o.addProperty("error", error);
        Http.json(ex, 200, o);
    }

    /** Topics of the publication's manual whose title or text hold every search word. */
    private void search(HttpExchange ex, String publication, String terms) throws IOException {
        JsonObject v = byKit(publication);
        if (v == null) {
            Http.json(ex, 404, Http.error("no manual " + publication));
            return;
        }
        String[] words = terms.toLowerCase(Locale.US).trim().split("\\s+");
        JsonArray hits = new JsonArray();
        for (JsonElement c : v.getAsJsonArray("manual")) {
            for (JsonElement t : c.getAsJsonObject().getAsJsonArray("topics")) {
                JsonObject topic = t.getAsJsonObject();
                String text = (str(topic, "title") + " " + str(topic, "text")).toLowerCase(Locale.US);
                boolean all = true;
                for (String w : words) {
                    all &= text.contains(w);
                }
                if (all) {
                    hits.add(doc(str(topic, "title"), topicUrl(v, topic), null));
                }
            }
        }
        Http.json(ex, 200, doc(hits.size() + " results for \"" + terms + "\"", null, hits));
    }

    // ---- H: hero shots and charts ----

    private void heroShot(HttpExchange ex, JsonObject v) throws IOException {
        if (v == null) {
            Http.notFound(ex);
            return;
        }
        // The hero shot is not a picture of the vehicle: it is a 64 by 32 PNG filled with the
        // single colour in the vehicle's color field.
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(str(v, "color")).getRGB();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Http.send(ex, 200, "image/png", out.toByteArray());
    }

    /** The chart as a maintenance table: miles, kilometres and months columns; a task marks each multiple of its interval. */
    private void chart(HttpExchange ex, String id) throws IOException {
        JsonObject c = DATA.getAsJsonObject("charts").getAsJsonObject(id);
        if (c == null) {
            Http.notFound(ex);
            return;
        }
        JsonArray miles = new JsonArray();
        JsonArray km = new JsonArray();
        JsonArray months = new JsonArray();
        JsonArray columns = c.getAsJsonArray("miles");
        for (int i = 0; i < columns.size(); i++) {
            int m = columns.get(i).getAsInt();
            miles.add(boundary(i, String.format(Locale.US, "%,d", m), "miles"));
            km.add(boundary(i, String.format(Locale.US, "%,d", Math.round(m * 1.609344 / 1000) * 1000), "kilometers"));
            months.add(boundary(i, String.valueOf(m * 12 / 10000), "months"));
        }
        JsonArray headers = new JsonArray();
        headers.add(miles);
        headers.add(km);
        headers.add(months);
        JsonArray rows = new JsonArray();
        for (JsonElement t : c.getAsJsonArray("tasks")) {
            JsonObject task = t.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("description", str(task, "description"));
            row.addProperty("footnote", task.has("footnote") ? str(task, "footnote") : null);
            row.add("columns", due(columns, task.get("every").getAsInt()));
            rows.add(row);
        }
        JsonObject table = new JsonObject();
        table.addProperty("type", "maintenanceTable");
        table.add("headers", headers);
        table.add("rows", rows);
        JsonArray ancillaryRows = new JsonArray();
        for (JsonElement a : c.getAsJsonArray("ancillary")) {
            for (JsonElement svc : a.getAsJsonObject().getAsJsonArray("services")) {
                JsonObject row = new JsonObject();
                row.addProperty("description", str(a.getAsJsonObject(), "title") + ": " + svc.getAsString());
                row.add("columns", new JsonArray());
                ancillaryRows.add(row);
            }
        }
        JsonObject ancillary = new JsonObject();
        ancillary.addProperty("type", "ancillaryTable");
        ancillary.add("headers", new JsonArray());
        ancillary.add("rows", ancillaryRows);
        JsonArray tables = new JsonArray();
        tables.add(table);
        tables.add(ancillary);
        JsonArray notes = new JsonArray();
        for (JsonElement note : c.getAsJsonArray("notes")) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "note");
            o.addProperty("value", note.getAsString());
            notes.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("title", str(c, "title"));
        o.add("tables", tables);
        o.add("notes", notes);
        Http.json(ex, 200, o);
    }

    private static JsonObject boundary(int index, String value, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("label", String.valueOf(index + 1));
        o.addProperty("value", value);
        o.addProperty("type", type);
        return o;
    }

    /** Indices of the mileage columns that are a multiple of the interval. */
    private static JsonArray due(JsonArray columns, int every) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getAsInt() % every == 0) {
                out.add(i);
            }
        }
        return out;
    }

    // ---- I: alias, publications, files, topics ----

    private void alias(HttpExchange ex, JsonObject v) throws IOException {
        if (v == null) {
            Http.json(ex, 404, Http.error("no such vehicle"));
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("year", str(v, "year"));
        o.addProperty("brandName", str(v, "brand"));
        o.addProperty("modelName", str(v, "model"));
        Http.json(ex, 200, o);
    }

    private void publications(HttpExchange ex, JsonObject v, String type, String bodyModel) throws IOException {
        JsonArray out = new JsonArray();
        if (v != null) {
            for (JsonElement e : v.getAsJsonArray("publications")) {
                JsonObject p = e.getAsJsonObject();
                if ((type != null && !type.equalsIgnoreCase(str(p, "type")))
                        || (bodyModel != null && p.has("bodyModel") && !bodyModel.equalsIgnoreCase(str(p, "bodyModel")))) {
                    continue;
                }
                String id = publicationId(v, p);
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("itemtype", str(p, "type"));
                o.addProperty("year", str(v, "year"));
                o.addProperty("brand", str(v, "brand"));
                o.addProperty("model", str(v, "model"));
                o.addProperty("language", "en");
                o.addProperty("market", "us");
                o.addProperty("title", str(p, "title"));
                o.addProperty("payload", AZURE + "/files/" + id + ".pdf");
                out.add(o);
            }
        }
        Http.json(ex, 200, out);
    }

    /** A PDF of the publication: its title and, for an owner's manual, the chapters and topics. */
    private void pdf(HttpExchange ex, String id) throws IOException {
        for (JsonElement e : DATA.getAsJsonArray("vehicles")) {
            JsonObject v = e.getAsJsonObject();
            for (JsonElement p : v.getAsJsonArray("publications")) {
                if (publicationId(v, p.getAsJsonObject()).equals(id)) {
                    List<String> lines = new ArrayList<>();
                    lines.add(str(p.getAsJsonObject(), "title"));
                    if (str(p.getAsJsonObject(), "type").equals("OM")) {
                        for (JsonElement c : v.getAsJsonArray("manual")) {
                            lines.add(str(c.getAsJsonObject(), "title"));
                            for (JsonElement t : c.getAsJsonObject().getAsJsonArray("topics")) {
                                lines.add("    " + str(t.getAsJsonObject(), "title"));
                            }
                        }
                    }
                    Http.send(ex, 200, "application/pdf", pdf(lines));
                    return;
                }
            }
        }
        Http.notFound(ex);
    }

    /** A how-to video's file: no picture, the bytes name the video (as the YouTube stand-in does). */
    private void videoFile(HttpExchange ex, String file) throws IOException {
        for (JsonElement e : DATA.getAsJsonArray("vehicles")) {
            for (JsonElement video : e.getAsJsonObject().getAsJsonArray("videos")) {
                if (str(video.getAsJsonObject(), "file").equals(file)) {
                    Http.send(ex, 200, "video/mp4", ("how-to video: " + str(video.getAsJsonObject(), "title"))
                            .getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        Http.notFound(ex);
    }

    /**
     * The PDF built here is one Helvetica page listing titles only (the publication, and for an
     * owner's manual its chapter and topic titles) and carries no manual text.
     */
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 56 780 Td 16 TL");
        for (String line : lines) {
            text.append(" (").append(line.replaceAll("[\\\\()]", "").replaceAll("[^\\x20-\\x7e]", "-")).append(") '");
        }
        text.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", off));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private void topic(HttpExchange ex, String kit, String id) throws IOException {
        JsonObject v = byKit(kit);
        if (v != null) {
            for (JsonElement c : v.getAsJsonArray("manual")) {
                for (JsonElement t : c.getAsJsonObject().getAsJsonArray("topics")) {
                    JsonObject topic = t.getAsJsonObject();
                    if (str(topic, "id").equals(id)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("topic", "<html><body><h1>" + str(topic, "title") + "</h1><p>" + str(topic, "text") + "</p></body></html>");
                        Http.json(ex, 200, o);
                        return;
                    }
                }
            }
        }
        Http.notFound(ex);
    }

    // ---- J: vehicle kit ----

    private void vehicleKit(HttpExchange ex, JsonObject v) throws IOException {
        JsonArray list = new JsonArray();
        if (v != null) {
            String base = Http.base(ex) + "/vehiclekit/" + str(v, "kit");
            for (String[] item : new String[][]{{"VIDEO", "videos.json", " how-to videos"}, {"MAINT", "maintenance.json", " maintenance schedule"}}) {
                if (item[0].equals("VIDEO") && !v.has("videos")) {
                    continue; // a vehicle of the catalogue only has charts
                }
                JsonObject p = new JsonObject();
                p.addProperty("itemtype", item[0]);
                p.addProperty("title", str(v, "year") + " " + str(v, "brand") + " " + str(v, "model") + item[2]);
                p.addProperty("payload", base + "/" + item[1]);
                list.add(p);
            }
        }
        JsonObject o = new JsonObject();
        o.add("publications", list);
        Http.json(ex, 200, o);
    }

    private void kitFile(HttpExchange ex, JsonObject v, String file) throws IOException {
        if (v == null) {
            Http.notFound(ex);
            return;
        }
        if (file.equals("videos.json")) {
            JsonArray videos = new JsonArray();
            for (JsonElement e : v.getAsJsonArray("videos")) {
                JsonObject o = new JsonObject();
                o.addProperty("title", str(e.getAsJsonObject(), "title"));
                o.addProperty("youtubeId", str(e.getAsJsonObject(), "youtubeId"));
                videos.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("year", str(v, "year"));
            o.addProperty("brand", str(v, "brand"));
            o.addProperty("model", str(v, "model"));
            o.add("videos", videos);
            Http.json(ex, 200, o);
            return;
        }
        // One entry per chart: services with the intervals they fall in, intervals with their services.
        JsonArray out = new JsonArray();
        for (JsonElement id : v.getAsJsonArray("charts")) {
            JsonObject c = DATA.getAsJsonObject("charts").getAsJsonObject(id.getAsString());
            JsonArray columns = c.getAsJsonArray("miles");
            JsonArray services = new JsonArray();
            List<JsonArray> perInterval = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                perInterval.add(new JsonArray());
            }
            JsonArray tasks = c.getAsJsonArray("tasks");
            for (int t = 0; t < tasks.size(); t++) {
                JsonArray due = due(columns, tasks.get(t).getAsJsonObject().get("every").getAsInt());
                JsonObject svc = new JsonObject();
                svc.addProperty("description", str(tasks.get(t).getAsJsonObject(), "description"));
                svc.add("intervals", due);
                services.add(svc);
                for (JsonElement i : due) {
                    perInterval.get(i.getAsInt()).add(t);
                }
            }
            JsonArray intervals = new JsonArray();
            for (int i = 0; i < columns.size(); i++) {
                int miles = columns.get(i).getAsInt();
                JsonObject o = new JsonObject();
                // Miles and time (10,000 miles a year): the app labels an interval that gives two of
                // miles, years, months; whole years as years, anything else as months.
                int months = miles * 12 / 10000;
                o.addProperty("distance", String.format(Locale.US, "%,d", miles));
                o.addProperty(months % 12 == 0 ? "years" : "months", String.valueOf(months % 12 == 0 ? months / 12 : months));
                o.add("services", perInterval.get(i));
                intervals.add(o);
            }
            JsonObject maintenance = new JsonObject();
            maintenance.add("services", services);
            maintenance.add("intervals", intervals);
            JsonObject o = new JsonObject();
            o.addProperty("title", str(c, "title"));
            o.add("ancillary", c.get("ancillary"));
            o.add("maintenance", maintenance);
            out.add(o);
        }
        Http.json(ex, 200, out);
    }

    // ---- K: table of contents ----

    private void toc(HttpExchange ex, JsonObject v) throws IOException {
        if (v == null) {
            Http.notFound(ex);
            return;
        }
        JsonArray chapters = new JsonArray();
        for (JsonElement c : v.getAsJsonArray("manual")) {
            JsonArray topics = new JsonArray();
            String first = null;
            for (JsonElement t : c.getAsJsonObject().getAsJsonArray("topics")) {
                String url = topicUrl(v, t.getAsJsonObject());
                first = first == null ? url : first;
                topics.add(doc(str(t.getAsJsonObject(), "title"), url, null));
            }
            chapters.add(doc(str(c.getAsJsonObject(), "title"), first, topics));
        }
        Http.json(ex, 200, chapters);
    }

    // ---- data ----

    private static JsonObject doc(String title, String ref, JsonArray documents) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("ref", ref);
        o.add("documents", documents == null ? new JsonArray() : documents);
        return o;
    }

    private static String topicUrl(JsonObject v, JsonObject topic) {
        return AZURE + "/vehiclekit/" + str(v, "kit") + "/topics/" + str(topic, "id");
    }

    /** The owner's manual carries the vehicle kit id (the ToC and search key); others add their type. */
    private static String publicationId(JsonObject v, JsonObject p) {
        return str(p, "type").equals("OM") ? str(v, "kit") : str(v, "kit") + "-" + str(p, "type").toLowerCase(Locale.US);
    }

    /** Names compared by letters and digits only: "grand_cherokee" = "Grand Cherokee". */
    private static String key(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    }

    private static JsonObject vehicle(String year, String brand, String model) {
        return vehicle(year, brand, model, false);
    }

    /** byNameplate: the model may be a nameplate that begins with the model's name (the alias look-up). */
    private static JsonObject vehicle(String year, String brand, String model, boolean byNameplate) {
        for (JsonElement e : DATA.getAsJsonArray("vehicles")) {
            JsonObject v = e.getAsJsonObject();
            if (str(v, "year").equals(year) && key(str(v, "brand")).equals(key(brand)) && (key(str(v, "model")).equals(key(model))
                    || byNameplate && key(model).startsWith(key(str(v, "model"))))) {
                return v;
            }
        }
        return null;
    }

    /**
     * The vehicle of tweddle.json, else a year, make and model of the catalogue with a kit id and its
     * charts: diesel and severe where the catalogue marks a diesel, else normal and severe. With kit,
     * the vehicle of that kit id.
     */
    private static JsonObject charted(String year, String brand, String model, String kit) {
        JsonObject known = kit != null ? byKit(kit) : vehicle(year, brand, model);
        if (known != null) {
            return known;
        }
        for (JsonElement e : Records.CATALOG.getAsJsonArray("models")) {
            JsonObject m = e.getAsJsonObject();
            for (int y = m.get("from").getAsInt(); y <= m.get("to").getAsInt(); y++) {
                String id = "vk-" + y + "-" + str(m, "make").toLowerCase(Locale.US) + "-" + str(m, "model").toLowerCase(Locale.US).replace(' ', '-');
                if (kit != null ? id.equals(kit) : String.valueOf(y).equals(year) && key(str(m, "make")).equals(key(brand)) && key(str(m, "model")).equals(key(model))) {
                    JsonObject v = new JsonObject();
                    v.addProperty("year", String.valueOf(y));
                    v.addProperty("brand", str(m, "make"));
                    v.addProperty("model", str(m, "model"));
                    v.addProperty("kit", id);
                    JsonArray charts = new JsonArray();
                    charts.add(m.has("diesel") && m.get("diesel").getAsBoolean() ? "diesel" : "normal");
                    charts.add("severe");
                    v.add("charts", charts);
                    return v;
                }
            }
        }
        return null;
    }

    private static JsonObject byVin(String vin) {
        return find("vin", vin);
    }

    private static JsonObject byKit(String kit) {
        return find("kit", kit);
    }

    private static JsonObject find(String key, String value) {
        for (JsonElement e : DATA.getAsJsonArray("vehicles")) {
            if (str(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
