/*
 * Stand-in for the brand dealer service, the vehicle services and the recall PDF service
 * (backend F, 127.0.0.15), which can't be reached here: dealer search by ZIP, city or dealer name
 * within a radius, dealer info by code and location sequence, the online-scheduling page a dealer
 * links to, a dealer's coupons, a VIN's equipment and service contracts, and a recall notice as a
 * PDF made from the shipped recall text, and a VIN's recalls, repaired once a dealer service of
 * the VIN names the recall (backend/dealers.json, coupons.json, zips.json, recalls.json,
 * vehicles.json, vehicle_services.json).
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Routes each request by the last path segment to one handler, and each handler answers only from
 * the shipped JSON data; an unknown segment gets 404. Unknown dealers and recall numbers also get
 * 404, while unknown VINs get 200 with a failure status in the body.
 */
final class BrandBackend implements HttpHandler {

    private static final JsonObject COUPONS = Http.data("coupons.json").getAsJsonObject();
    private static final JsonObject VEHICLE_SERVICES = Http.data("vehicle_services.json").getAsJsonObject();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.query(ex);
        switch (Http.lastSegment(ex)) {
            case "search":
                search(ex, q.getOrDefault("search", ""), parseRadius(q.get("radius")), q.getOrDefault("brand", ""));
                break;
            case "info":
                info(ex, q.get("dealer_code"), q.get("location_seq"));
                break;
            case "schedule":
                schedule(ex, q.get("dealerCode"));
                break;
            case "coupons":
                coupons(ex, q.getOrDefault("dealerCode", ""));
                break;
            case "pdf":
                recallPdf(ex, q.getOrDefault("recall_number", ""));
                break;
            case "vin":
                vinRecalls(ex, q.getOrDefault("vin", "").toUpperCase(Locale.ROOT));
                break;
            case "equipment":
                equipment(ex, q.getOrDefault("vin", ""));
                break;
            case "servicecontracts":
                serviceContracts(ex, q.getOrDefault("vin", ""));
                break;
            default:
                Http.notFound(ex);
        }
    }

    private static double parseRadius(String r) {
        try {
            return r == null ? 50 : Double.parseDouble(r);
        } catch (NumberFormatException e) {
            return 50;
        }
    }

    /** ZIP or city: dealers around it; otherwise dealers whose name holds the text, around the first. */
    private static void search(HttpExchange ex, String text, double radius, String brand) throws IOException {
        Map.Entry<String, JsonObject> place = Records.place(text);
        if (place != null) {
            JsonObject p = place.getValue();
            Http.json(ex, 200, Records.dealersNear(p.get("lat").getAsDouble(), p.get("lon").getAsDouble(), radius, brand, place.getKey(), p));
            return;
        }
        String needle = text.trim().toLowerCase(Locale.ROOT);
        for (JsonElement e : Records.DEALERS) {
            JsonObject d = e.getAsJsonObject();
            if (!needle.isEmpty() && Records.str(d, "name").toLowerCase(Locale.ROOT).contains(needle)) {
                JsonObject center = new JsonObject();
                center.addProperty("city", Records.str(d, "city"));
                center.addProperty("state", Records.str(d, "state"));
                Http.json(ex, 200, Records.dealersNear(d.get("lat").getAsDouble(), d.get("lon").getAsDouble(), radius, brand,
                        Records.str(d, "zip"), center));
                return;
            }
        }
        // No place found: no geo centre, which the callers treat as "location not found".
        JsonObject o = new JsonObject();
        o.addProperty("status", "location not found: " + text);
        o.add("dealer", new JsonArray());
        Http.json(ex, 200, o);
    }

    private static void info(HttpExchange ex, String code, String seq) throws IOException {
        JsonObject d = Records.dealer(code, seq);
        if (d == null) {
            Http.json(ex, 404, Http.error("unknown dealer " + code + "/" + seq));
            return;
        }
        JsonArray list = new JsonArray();
        list.add(Records.dealerData(d, 0, ""));
        JsonObject center = new JsonObject();
        center.addProperty("city", Records.str(d, "city"));
        center.addProperty("state", Records.str(d, "state"));
        Http.json(ex, 200, Records.answer(list, d.get("lat").getAsDouble(), d.get("lon").getAsDouble(), Records.str(d, "zip"), center));
    }

    private static void schedule(HttpExchange ex, String code) throws IOException {
        JsonObject d = Records.dealer(code, null);
        if (d == null) {
            Http.notFound(ex);
            return;
        }
        String html = "<html><body><h1>Service appointment</h1><p>" + Records.str(d, "name") + ", "
                + Records.str(d, "city") + ", " + Records.str(d, "state") + "</p><p>Service: "
                + Records.str(d.getAsJsonObject("departments").getAsJsonObject("service"), "phone") + "</p></body></html>";
        Http.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** {"request":{"dealerCode"},"couponResponses":{"listOfCouponResponse":[...]}}; none for an unknown dealer. */
    private static void coupons(HttpExchange ex, String code) throws IOException {
        JsonArray list = new JsonArray();
        // Keys that start with an underscore are never taken as dealer codes, and an unknown code
        // gives an empty list, not an error.
        for (JsonElement e : COUPONS.has(code) && !code.startsWith("_") ? COUPONS.getAsJsonArray(code) : new JsonArray()) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("dealerId", code);
            list.add(c);
        }
        JsonObject request = new JsonObject();
        request.addProperty("dealerCode", code);
        JsonObject responses = new JsonObject();
        responses.add("listOfCouponResponse", list);
        JsonObject o = new JsonObject();
        o.add("request", request);
        o.add("couponResponses", responses);
        Http.json(ex, 200, o);
    }

    private static void recallPdf(HttpExchange ex, String number) throws IOException {
        JsonObject r = Records.RECALLS.has(number) ? Records.RECALLS.getAsJsonObject(number) : null;
        if (r == null) {
            Http.json(ex, 404, Http.error("unknown recall " + number));
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("Safety Recall " + number + " - " + Records.str(r, "date"));
        lines.add(Records.str(r, "title"));
        lines.add("");
        for (String key : new String[]{"description", "risk", "remedy"}) {
            lines.add(key.substring(0, 1).toUpperCase(Locale.ROOT) + key.substring(1) + ":");
            lines.addAll(wrap(Records.str(r, key), 80));
            lines.add("");
        }
        Http.send(ex, 200, "application/pdf", pdf(lines));
    }

    /** The recall service's answer for a VIN: {"vin_recall":[{vin_status, campaign_status, recall_details}]}. */
    private static void vinRecalls(HttpExchange ex, String vin) throws IOException {
        JsonObject v = Records.vehicle(vin);
        JsonObject status = new JsonObject();
        status.addProperty("vin_status", v == null ? "failure" : "success");
        status.addProperty("vin_status_desc", v == null ? "Unknown VIN " + vin : "");
        JsonArray recalls = new JsonArray();
        StringBuilder serviced = new StringBuilder();
        for (JsonElement s : v != null && v.has("dealerService") ? v.getAsJsonArray("dealerService") : new JsonArray()) {
            for (JsonElement l : s.getAsJsonObject().getAsJsonArray("labor")) {
                serviced.append(Records.str(l.getAsJsonObject(), "code")).append(' ');
            }
        }
        for (JsonElement n : v != null ? v.getAsJsonArray("recalls") : new JsonArray()) {
            String number = n.getAsString();
            JsonObject r = Records.RECALLS.getAsJsonObject(number);
            JsonObject o = new JsonObject();
            o.addProperty("fca_campaign_number", number);
            o.addProperty("agency_campaign_number", number);
            o.addProperty("campaign_desc", Records.str(r, "title"));
            o.addProperty("type_of_campaign", "Safety Recall");
            // This is REPAIRED when some labor code of the VIN's dealer services contains the
            // recall number without its dashes. For example, recall 12-345 matches labor code
            // 12345A, because the test looks for a substring in all the codes joined by spaces.
            o.addProperty("vin_campaign_status", serviced.toString().contains(number.replace("-", "")) ? "REPAIRED" : "INCOMPLETE");
            o.addProperty("vin_live_date", Records.str(r, "date"));
            o.addProperty("agency_report_date", Records.str(r, "date"));
            o.addProperty("condition_and_risk", Records.str(r, "description") + " " + Records.str(r, "risk"));
            o.addProperty("repair_description", Records.str(r, "remedy"));
            recalls.add(o);
        }
        // campaign_status is failure whenever the VIN has no recalls, even when vin_status is
        // success.
        status.addProperty("campaign_status", recalls.size() > 0 ? "success" : "failure");
        JsonObject details = new JsonObject();
        details.add("recall", recalls);
        status.add("recall_details", details);
        JsonArray list = new JsonArray();
        list.add(status);
        JsonObject o = new JsonObject();
        o.add("vin_recall", list);
        Http.json(ex, 200, o);
    }

    /**
     * The vehicle service's equipment of a VIN: {"vi_Service":{status, vehicle_details}}; each
     * section of the VIN's "equipment" in vehicle_services.json (class name to codes and
     * descriptions) becomes {"class":[{id, desc, equipment:[{equipment_code, equipment_desc}]}]}.
     */
    private static void equipment(HttpExchange ex, String vin) throws IOException {
        JsonObject v = Records.vehicle(vin);
        JsonObject services = v == null ? null : VEHICLE_SERVICES.getAsJsonObject(Records.str(v, "vin"));
        JsonObject status = new JsonObject();
        if (services == null || !services.has("equipment")) {
            status.addProperty("status", "failure");
            status.addProperty("status_code", "404");
            status.addProperty("status_desc", "No equipment for VIN " + vin);
        } else {
            JsonObject details = new JsonObject();
            details.addProperty("vin", Records.str(v, "vin"));
            details.addProperty("model_year", Records.str(v, "year"));
            details.addProperty("make", Records.str(v, "make"));
            details.addProperty("model", Records.str(v, "model"));
            details.addProperty("trim_level", Records.str(v, "namePlateDesc"));
            details.addProperty("engine_config", Records.str(v, "engine"));
            details.addProperty("drive", Records.str(v, "drive"));
            for (Map.Entry<String, JsonElement> section : services.getAsJsonObject("equipment").entrySet()) {
                JsonArray classes = new JsonArray();
                for (Map.Entry<String, JsonElement> c : section.getValue().getAsJsonObject().entrySet()) {
                    JsonArray items = new JsonArray();
                    for (Map.Entry<String, JsonElement> e : c.getValue().getAsJsonObject().entrySet()) {
                        JsonObject item = new JsonObject();
                        item.addProperty("equipment_code", e.getKey());
                        item.addProperty("equipment_desc", e.getValue().getAsString());
                        items.add(item);
                    }
                    JsonObject group = new JsonObject();
                    // Class ids restart at 1 in each section and follow the entry order of
                    // vehicle_services.json.
                    group.addProperty("id", String.valueOf(classes.size() + 1));
                    group.addProperty("desc", c.getKey());
                    group.add("equipment", items);
                    classes.add(group);
                }
                JsonObject list = new JsonObject();
                list.add("class", classes);
                details.add(section.getKey() + "_equipment", list);
            }
            status.addProperty("status", "success");
            status.addProperty("status_code", "0");
            status.add("vehicle_details", details);
        }
        JsonObject o = new JsonObject();
        o.add("vi_Service", status);
        Http.json(ex, 200, o);
    }

    /**
     * The service contracts of a VIN (vehicle_services.json), wrapped as the service sends them:
     * servicecontract_service({"errorcode","errordesc","contract_summary":[...]}); a known vehicle
     * without contracts has an empty list.
     */
    private static void serviceContracts(HttpExchange ex, String vin) throws IOException {
        JsonObject v = Records.vehicle(vin);
        JsonObject services = v == null ? null : VEHICLE_SERVICES.getAsJsonObject(Records.str(v, "vin"));
        JsonObject o = new JsonObject();
        JsonArray contracts = new JsonArray();
        for (JsonElement e : services != null && services.has("contracts") ? services.getAsJsonArray("contracts") : new JsonArray()) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("Vin", Records.str(v, "vin"));
            contracts.add(c);
        }
        o.addProperty("errorcode", v == null ? "404" : "0");
        o.addProperty("errordesc", v == null ? "Unknown VIN " + vin : "");
        o.add("contract_summary", contracts);
        // The body is the JSON wrapped in servicecontract_service(...), so a client must strip
        // that wrapper before parsing it.
        Http.json(ex, 200, "servicecontract_service(" + Http.GSON.toJson(o) + ")");
    }

    private static List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // A word longer than the width still gets a line of its own. If the first word already
            // overflows, an empty line is emitted before it.
            if (line.length() + word.length() + 1 > width) {
                out.add(line.toString());
                line.setLength(0);
            }
            line.append(line.length() == 0 ? "" : " ").append(word);
        }
        out.add(line.toString());
        return out;
    }

    /** A one-page PDF (Helvetica, US letter) holding the lines. */
    static byte[] pdf(List<String> lines) {
        // Text starts 50 points from the left and 740 up, and the ' operator moves down 14 points
        // before each line, so after about 52 lines the text falls below the page.
        StringBuilder content = new StringBuilder("BT /F1 11 Tf 50 740 Td 14 TL\n");
        for (String l : lines) {
            content.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        content.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            // Each xref entry is the byte offset of its object, taken just before that object is
            // written. This works because the output goes into a byte stream and all text is
            // encoded as ISO-8859-1, one byte per character.
            xref.append(String.format(Locale.US, "%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
