/*
 * Part of the stand-in backends (see StandInServer): the shipped data files that several
 * stand-ins search (vehicles by VIN, recalls, dealers, ZIP codes, the year/make/model catalogue) and the dealer answer shape
 * (GetDealersData) that the dealer search, dealer info and nearest-dealer stand-ins share.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Records {

    static final JsonArray VEHICLES = Http.data("vehicles.json").getAsJsonArray();
    static final JsonObject RECALLS = Http.data("recalls.json").getAsJsonObject();
    static final JsonArray DEALERS = Http.data("dealers.json").getAsJsonArray();
    static final JsonObject ZIPS = Http.data("zips.json").getAsJsonObject();
    static final JsonObject CATALOG = Http.data("catalog.json").getAsJsonObject();

    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    private Records() {
    }

    static JsonObject vehicle(String vin) {
        for (JsonElement e : VEHICLES) {
            if (e.getAsJsonObject().get("vin").getAsString().equalsIgnoreCase(vin == null ? "" : vin.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject dealer(String code, String locationSeq) {
        for (JsonElement e : DEALERS) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("dealerCode").getAsString().equals(code)
                    && (locationSeq == null || locationSeq.isEmpty() || d.get("locationSeq").getAsString().equals(locationSeq))) {
                return d;
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The ZIP entry (city, state, lat, lon) of a ZIP code, or of the first ZIP of a city name. */
    static Map.Entry<String, JsonObject> place(String text) {
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, JsonElement> z : ZIPS.entrySet()) {
            JsonObject p = z.getValue().getAsJsonObject();
            String city = str(p, "city").toLowerCase(Locale.ROOT);
            String cityState = city + ", " + str(p, "state").toLowerCase(Locale.ROOT);
            if (z.getKey().equals(q) || city.equals(q) || cityState.equals(q) || (city + " " + str(p, "state").toLowerCase(Locale.ROOT)).equals(q)) {
                return Map.entry(z.getKey(), p);
            }
        }
        return null;
    }

    /**
     * Dealers of a brand letter (empty = any) within radius miles of (lat, lon), nearest first,
     * as the GetDealersData answer with its geo centre.
     */
    static JsonObject dealersNear(double lat, double lon, double radius, String brand, String centerZip, JsonObject centerPlace) {
        List<JsonObject> hits = new ArrayList<>();
        Map<JsonObject, Double> dist = new LinkedHashMap<>();
        for (JsonElement e : DEALERS) {
            JsonObject d = e.getAsJsonObject();
            double m = miles(lat, lon, d.get("lat").getAsDouble(), d.get("lon").getAsDouble());
            if (m <= radius && (brand == null || brand.isEmpty() || d.getAsJsonArray("brands").contains(new JsonPrimitive(brand)))) {
                hits.add(d);
                dist.put(d, m);
            }
        }
        hits.sort((a, b) -> Double.compare(dist.get(a), dist.get(b)));
        JsonArray list = new JsonArray();
        for (JsonObject d : hits) {
            list.add(dealerData(d, dist.get(d), brand));
        }
        return answer(list, lat, lon, centerZip, centerPlace);
    }

    static JsonObject answer(JsonArray dealers, double lat, double lon, String centerZip, JsonObject centerPlace) {
        JsonObject o = new JsonObject();
        o.addProperty("status", dealers.size() > 0 ? "success" : "no dealers found");
        o.addProperty("geoCenterCity", str(centerPlace, "city"));
        o.addProperty("geoCenterRegion", str(centerPlace, "state"));
        o.addProperty("geoCenterPostCode", centerZip == null ? "" : centerZip);
        o.addProperty("geoCenterLatitude", String.format(Locale.US, "%.4f", lat));
        o.addProperty("geoCenterLongitude", String.format(Locale.US, "%.4f", lon));
        o.add("dealer", dealers);
        return o;
    }

    /** One dealer as a DealerData entry (dealerObjects[0] with departments, hours, services). */
    static JsonObject dealerData(JsonObject d, double distance, String brand) {
        JsonObject obj = new JsonObject();
        obj.addProperty("dealerName", str(d, "name"));
        obj.addProperty("dealerAddress1", str(d, "address1"));
        obj.addProperty("dealerAddress2", "");
        obj.addProperty("dealerCity", str(d, "city"));
        obj.addProperty("dealerState", str(d, "state"));
        obj.addProperty("dealerShowroomCountry", "US");
        obj.addProperty("dealerZipCode", str(d, "zip"));
        obj.addProperty("dealerShowroomLongitude", str(d, "lon"));
        obj.addProperty("dealerShowroomLatitude", str(d, "lat"));
        obj.addProperty("phoneNumber", str(d, "phone"));
        obj.addProperty("distance", String.format(Locale.US, "%.1f", distance));
        obj.addProperty("website", str(d, "website"));
        obj.addProperty("dma", str(d, "dma"));
        obj.addProperty("demail", str(d, "email"));
        obj.addProperty("hasQuote", "Y");
        obj.add("brand", d.getAsJsonArray("brands").deepCopy());
        boolean olss = d.getAsJsonArray("services").contains(new JsonPrimitive("OLSS"));
        obj.addProperty("onlineServiceSchedulingURL", olss
                ? "http://" + StandInServer.address(18085) + "/dealers/schedule?dealerCode=" + str(d, "dealerCode") : "");
        obj.addProperty("ossDealerid", str(d, "ossDealerid"));
        obj.addProperty("osspilotflag", str(d, "osspilotflag"));
        String fullAddress = str(d, "address1") + ", " + str(d, "city") + ", " + str(d, "state") + " " + str(d, "zip");
        JsonObject departments = new JsonObject();
        for (Map.Entry<String, JsonElement> dep : d.getAsJsonObject("departments").entrySet()) {
            JsonObject src = dep.getValue().getAsJsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("fulladdress", fullAddress);
            out.addProperty("phonenumber", str(src, "phone"));
            out.addProperty("email", dep.getKey().toLowerCase(Locale.ROOT) + "@" + str(d, "email").replaceFirst("^[^@]*@", ""));
            out.add("hours", hours(str(src, "hours")));
            departments.add(dep.getKey(), out);
        }
        obj.add("departments", departments);
        JsonArray services = new JsonArray();
        for (JsonElement b : d.getAsJsonArray("brands")) {
            JsonObject s = new JsonObject();
            s.add("servicesForBrand", b);
            s.add("services", d.getAsJsonArray("services").deepCopy());
            services.add(s);
        }
        obj.add("dealerServices", services);

        JsonObject data = new JsonObject();
        data.addProperty("dealerCode", str(d, "dealerCode"));
        data.addProperty("locationSeq", str(d, "locationSeq"));
        data.addProperty("dealerStatus", "A");
        data.add("supportedBrands", d.getAsJsonArray("brands").deepCopy());
        JsonArray objects = new JsonArray();
        objects.add(obj);
        data.add("dealerObjects", objects);
        return data;
    }

    /** "Mon-Fri 09:00-20:00; Sat 09:00-18:00" into {monday: {closed, hour24, open, close}, ...}. */
    static JsonObject hours(String spec) {
        JsonObject week = new JsonObject();
        for (String day : DAYS) {
            JsonObject closed = new JsonObject();
            closed.addProperty("closed", true);
            closed.addProperty("hour24", false);
            week.add(day, closed);
        }
        for (String part : spec.split(";")) {
            String[] p = part.trim().split("\\s+");
            if (p.length != 2) {
                continue;
            }
            String[] range = p[0].split("-");
            int from = dayIndex(range[0]);
            int to = range.length > 1 ? dayIndex(range[1]) : from;
            String[] times = p[1].split("-");
            for (int i = from; i <= to && i >= 0; i++) {
                JsonObject day = new JsonObject();
                day.addProperty("closed", false);
                day.addProperty("hour24", times[0].equals("00:00") && times[1].equals("24:00"));
                day.add("open", time(times[0]));
                day.add("close", time(times[1]));
                week.add(DAYS[i], day);
            }
        }
        return week;
    }

    private static int dayIndex(String abbr) {
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i].startsWith(abbr.toLowerCase(Locale.ROOT))) {
                return i;
            }
        }
        return -1;
    }

    private static JsonObject time(String hhmm) {
        int h = Integer.parseInt(hhmm.substring(0, 2));
        JsonObject t = new JsonObject();
        t.addProperty("time", String.format(Locale.US, "%d:%s", h % 12 == 0 ? 12 : h % 12, hhmm.substring(3)));
        t.addProperty("ampm", h < 12 || h == 24 ? "AM" : "PM");
        return t;
    }
}
