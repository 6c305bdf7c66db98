/*
 * Stand-in for the Google Maps geocoding web API (backend N, 127.0.0.22), which can't be
 * reached here: address from coordinates (the nearest shipped address within a mile, else the
 * nearest ZIP's postal code, city and state) and coordinates from an address or ZIP, over
 * backend/addresses.json and zips.json, in the {results, status, error_message} shape of that
 * API. The API key must be the configured one.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

final class GeocodeBackend implements HttpHandler {

    private static final String API_KEY = "geocode-key";
    private static final JsonArray ADDRESSES = Http.data("addresses.json").getAsJsonArray();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!Http.lastSegment(ex).equals("json")) {
            Http.notFound(ex);
            return;
        }
        Map<String, String> q = Http.query(ex);
        if (!API_KEY.equals(q.get("key"))) {
            Http.json(ex, 200, answer(new JsonArray(), "REQUEST_DENIED", "The provided API key is invalid."));
            return;
        }
        if (q.containsKey("latlng")) {
            reverse(ex, q.get("latlng"));
        } else if (q.containsKey("address")) {
            forward(ex, q.get("address"));
        } else {
            Http.json(ex, 200, answer(new JsonArray(), "INVALID_REQUEST", "latlng or address is required"));
        }
    }

    private static void reverse(HttpExchange ex, String latlng) throws IOException {
        double lat;
        double lng;
        try {
            String[] p = latlng.split(",");
            lat = Double.parseDouble(p[0].trim());
            lng = Double.parseDouble(p[1].trim());
        } catch (RuntimeException e) {
            Http.json(ex, 200, answer(new JsonArray(), "INVALID_REQUEST", "latlng must be <lat>,<lng>"));
            return;
        }
        JsonObject best = null;
        double bestMiles = 1.0;
        for (JsonElement e : ADDRESSES) {
            JsonObject a = e.getAsJsonObject();
            double m = Records.miles(lat, lng, a.get("lat").getAsDouble(), a.get("lng").getAsDouble());
            if (m <= bestMiles) {
                best = a;
                bestMiles = m;
            }
        }
        // When no shipped address lies within a mile, this stub falls back to the nearest ZIP's
        // postal code, city and state, and so answers OK with exactly one result. The Google
        // Geocoding API can instead answer ZERO_RESULTS for a reverse lookup, and it usually
        // returns several results of different types.
        if (best == null) {
            Map.Entry<String, JsonElement> zip = null;
            for (Map.Entry<String, JsonElement> z : Records.ZIPS.entrySet()) {
                JsonObject p = z.getValue().getAsJsonObject();
                double m = Records.miles(lat, lng, p.get("lat").getAsDouble(), p.get("lon").getAsDouble());
                if (zip == null || m < bestMiles) {
                    zip = z;
                    bestMiles = m;
                }
            }
            best = zipAddress(zip.getKey(), zip.getValue().getAsJsonObject());
        }
        JsonArray results = new JsonArray();
        results.add(result(best));
        Http.json(ex, 200, answer(results, "OK", null));
    }

    private static void forward(HttpExchange ex, String address) throws IOException {
        String q = address.trim().toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        for (JsonElement e : ADDRESSES) {
            JsonObject a = e.getAsJsonObject();
            // A match here is only a case-insensitive substring test against the formatted
            // address. The Google API parses free-form addresses and matches them loosely, so
            // inputs that Google would geocode can give ZERO_RESULTS here.
            if (!q.isEmpty() && formatted(a).toLowerCase(Locale.ROOT).contains(q)) {
                results.add(result(a));
            }
        }
        if (results.size() == 0) {
            Map.Entry<String, JsonObject> place = Records.place(q);
            if (place != null) {
                results.add(result(zipAddress(place.getKey(), place.getValue())));
            }
        }
        Http.json(ex, 200, answer(results, results.size() > 0 ? "OK" : "ZERO_RESULTS", null));
    }

    /** A zips.json entry as an address without a street. */
    private static JsonObject zipAddress(String zip, JsonObject place) {
        JsonObject a = new JsonObject();
        a.addProperty("number", "");
        a.addProperty("street", "");
        a.add("city", place.get("city"));
        a.add("state", place.get("state"));
        a.addProperty("zip", zip);
        a.add("lat", place.get("lat"));
        a.add("lng", place.get("lon"));
        return a;
    }

    private static String formatted(JsonObject a) {
        String street = (Records.str(a, "number") + " " + Records.str(a, "street")).trim();
        return (street.isEmpty() ? "" : street + ", ") + Records.str(a, "city") + ", " + Records.str(a, "state") + " "
                + Records.str(a, "zip") + ", USA";
    }

    private static JsonObject result(JsonObject a) {
        JsonObject r = new JsonObject();
        r.addProperty("formatted_address", formatted(a));
        JsonArray components = new JsonArray();
        String[][] parts = {{"number", "street_number"}, {"street", "route"}, {"city", "locality"},
                {"state", "administrative_area_level_1"}, {"zip", "postal_code"}};
        for (String[] p : parts) {
            if (!Records.str(a, p[0]).isEmpty()) {
                JsonObject c = new JsonObject();
                c.addProperty("long_name", Records.str(a, p[0]));
                c.addProperty("short_name", Records.str(a, p[0]));
                JsonArray types = new JsonArray();
                types.add(p[1]);
                c.add("types", types);
                components.add(c);
            }
        }
        r.add("address_components", components);
        JsonObject loc = new JsonObject();
        loc.add("lat", a.get("lat"));
        loc.add("lng", a.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", loc);
        geometry.addProperty("location_type", Records.str(a, "street").isEmpty() ? "APPROXIMATE" : "ROOFTOP");
        r.add("geometry", geometry);
        // The place_id is made from the hash of the formatted address, unlike Google's place IDs.
        r.addProperty("place_id", "stand-in-" + Integer.toHexString(formatted(a).hashCode()));
        JsonArray types = new JsonArray();
        types.add(Records.str(a, "street").isEmpty() ? "postal_code" : "street_address");
        r.add("types", types);
        return r;
    }

    private static JsonObject answer(JsonArray results, String status, String error) {
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("status", status);
        if (error != null) {
            o.addProperty("error_message", error);
        }
        return o;
    }
}
