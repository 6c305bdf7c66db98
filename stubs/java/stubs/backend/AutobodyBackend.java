/*
 * Stand-in for the autobody / collision shop locator (backend P, 127.0.0.23), which can't be
 * reached here: the shops of backend/bodyshops.json within range miles of a ZIP (zips.json),
 * certified shops only when asked, sorted by certification or distance, at most numResults.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AutobodyBackend implements HttpHandler {

    private static final JsonArray SHOPS = Http.data("bodyshops.json").getAsJsonArray();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!Http.lastSegment(ex).equals("shops")) {
            Http.notFound(ex);
            return;
        }
        Map<String, String> q = Http.query(ex);
        // An unknown or missing ZIP still answers 200, with an empty shop_list and a message.
        Map.Entry<String, JsonObject> place = Records.place(q.getOrDefault("zip", ""));
        if (place == null) {
            JsonObject o = new JsonObject();
            o.add("shop_list", new JsonArray());
            o.addProperty("message", "Unknown ZIP code " + q.get("zip"));
            Http.json(ex, 200, o);
            return;
        }
        double lat = place.getValue().get("lat").getAsDouble();
        double lon = place.getValue().get("lon").getAsDouble();
        double range = number(q.get("range"), 25);
        int max = (int) number(q.get("numResults"), 20);
        boolean certifiedOnly = "Y".equals(q.get("certified"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : SHOPS) {
            JsonObject s = e.getAsJsonObject();
            double miles = Records.miles(lat, lon, s.get("lat").getAsDouble(), s.get("lng").getAsDouble());
            if (miles <= range && (!certifiedOnly || s.get("certified").getAsBoolean())) {
                JsonObject out = shop(s);
                out.addProperty("distance", String.format(Locale.US, "%.2f", miles));
                hits.add(out);
            }
        }
        Comparator<JsonObject> byDistance = Comparator.comparingDouble(s -> s.get("distance").getAsDouble());
        if ("certified".equals(q.get("sort"))) {
            hits.sort(Comparator.<JsonObject, Boolean>comparing(s -> !s.get("certified").getAsBoolean()).thenComparing(byDistance));
        } else {
            hits.sort(byDistance);
        }
        JsonArray list = new JsonArray();
        // A negative numResults gives an empty list rather than an error.
        hits.stream().limit(Math.max(0, max)).forEach(list::add);
        JsonObject o = new JsonObject();
        o.add("shop_list", list);
        Http.json(ex, 200, o);
    }

    private static double number(String s, double fallback) {
        try {
            return s == null ? fallback : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonObject shop(JsonObject s) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"shopid", "apnid", "certified", "company_name", "address1", "address2", "city", "state",
                "zip_code", "phone", "primary_email", "website", "owners_name", "year_founded", "welcome_message"}) {
            o.add(key, s.get(key));
        }
        o.add("business_hours", s.get("hours"));
        // logo_url is always empty and photo_url always an empty list. bsb_locationID is the shop
        // id with -1 appended, so shop 812 gives 812-1.
        o.addProperty("logo_url", "");
        o.add("photo_url", new JsonArray());
        JsonObject gps = new JsonObject();
        gps.addProperty("lat", s.get("lat").getAsString());
        gps.addProperty("long", s.get("lng").getAsString());
        o.add("gps_coords", gps);
        o.add("bodyshop_boosters_shopID", s.get("shopid"));
        o.addProperty("bsb_locationID", Records.str(s, "shopid") + "-1");
        return o;
    }
}
