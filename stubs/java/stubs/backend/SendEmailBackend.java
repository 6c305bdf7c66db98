/*
 * Stand-in for the send-e-mail and nearest-dealer service (backend E, 127.0.0.14), which
 * can't be reached here: a posted contact form is checked and kept in memory (not sent); the
 * nearest dealer of a brand is searched in backend/dealers.json by coordinates. The VADB
 * stand-in keeps its registration and password-reset mails in the same outbox.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class SendEmailBackend implements HttpHandler {

    /** Every mail the stand-ins were asked to send: {to, from, subject, body, fields}. */
    static final List<JsonObject> OUTBOX = new CopyOnWriteArrayList<>();

    static JsonObject keep(String to, String from, String subject, String body) {
        JsonObject mail = new JsonObject();
        mail.addProperty("id", "M" + (OUTBOX.size() + 1));
        mail.addProperty("to", to);
        mail.addProperty("from", from);
        mail.addProperty("subject", subject);
        mail.addProperty("body", body);
        OUTBOX.add(mail);
        return mail;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        switch (Http.lastSegment(ex)) {
            case "sendemail":
                sendEmail(ex, Http.params(ex));
                break;
            case "closest_dealer":
                closestDealer(ex, Http.query(ex));
                break;
            default:
                Http.notFound(ex);
        }
    }

    private static void sendEmail(HttpExchange ex, Map<String, String> f) throws IOException {
        JsonObject status = new JsonObject();
        String from = f.getOrDefault("from", "").trim();
        if (!from.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || f.getOrDefault("comments", "").trim().isEmpty()) {
            status.addProperty("STATUS", "Failure");
            status.addProperty("MESSAGE", "A valid sender address and comments are required");
        } else {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : f.entrySet()) {
                body.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
            // Nothing is delivered: the mail only joins OUTBOX, and the ID returned is its place
            // in that list (the first kept mail gets M1), not an id a mail service would assign.
            JsonObject mail = keep("customer.care@stand-in.example", from,
                    f.getOrDefault("description", "Customer care request"), body.toString());
            status.addProperty("STATUS", "Success");
            status.addProperty("ID", mail.get("id").getAsString());
        }
        JsonObject o = new JsonObject();
        o.add("SENDEMAIL", status);
        Http.json(ex, 200, o);
    }

    private static void closestDealer(HttpExchange ex, Map<String, String> q) throws IOException {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(q.getOrDefault("latitude", ""));
            lon = Double.parseDouble(q.getOrDefault("longitude", ""));
        } catch (NumberFormatException e) {
            Http.json(ex, 400, Http.error("latitude and longitude must be numbers"));
            return;
        }
        String brand = q.getOrDefault("brand", "");
        JsonObject best = null;
        double bestMiles = Double.MAX_VALUE;
        for (JsonElement e : Records.DEALERS) {
            JsonObject d = e.getAsJsonObject();
            double m = Records.miles(lat, lon, d.get("lat").getAsDouble(), d.get("lon").getAsDouble());
            if (m < bestMiles && (brand.isEmpty() || d.getAsJsonArray("brands").contains(new JsonPrimitive(brand)))) {
                best = d;
                bestMiles = m;
            }
        }
        JsonArray list = new JsonArray();
        if (best != null) {
            list.add(Records.dealerData(best, bestMiles, brand));
        }
        Http.json(ex, 200, Records.answer(list, lat, lon, "", null));
    }
}
