/*
 * Stand-in for the NextGen Bluetooth pairing backend (backend M, 127.0.0.21), which can't be
 * reached here: the vehicles by brand and year, each vehicle's radios, the phones tested with a
 * radio, a phone's software versions, the features a tested phone supports (and the rear-seat
 * screen-mirroring ones) and the pairing steps for a phone and radio. Worked out from
 * backend/nextgen.json; GET only, nothing is kept.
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

final class NextGenBackend implements HttpHandler {

    private final JsonObject data = Http.data("nextgen.json").getAsJsonObject();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // The systems call asks for api/systems//all: empty segments don't count.
        String path = String.join("/", Http.segments(ex));
        Map<String, String> q = Http.query(ex);
        switch (ex.getRequestMethod().equals("GET") ? path : "") {
            case "api/vehicles":
                Http.json(ex, 200, vehicles());
                break;
            case "api/systems/all":
                systems(ex, vehicle(q));
                break;
            case "api/devices":
                devices(ex, vehicle(q), q.get("sales_code"));
                break;
            case "api/details/software_details":
                JsonObject device = device(q.get("deviceid"));
                Http.json(ex, device == null ? 404 : 200, device == null ? Http.error("no device " + q.get("deviceid")) : device.get("software"));
                break;
            case "api/details/features":
                features(ex, q.get("test_instanceid"));
                break;
            case "api/details/screen_mirroring_features":
                rseFeatures(ex, q.get("systemId"), q.get("deviceId"));
                break;
            case "api/details/quickguides":
                quickGuides(ex, q.get("test_instance_systemid"), q.get("deviceid"));
                break;
            default:
                Http.notFound(ex);
        }
    }

    private JsonArray vehicles() {
        JsonArray out = new JsonArray();
        for (JsonElement b : data.getAsJsonArray("brands")) {
            JsonObject brand = b.getAsJsonObject();
            JsonArray years = new JsonArray();
            for (JsonElement y : brand.getAsJsonArray("years")) {
                JsonArray vehicles = new JsonArray();
                for (JsonElement v : y.getAsJsonObject().getAsJsonArray("vehicles")) {
                    JsonObject o = new JsonObject();
                    for (String k : new String[]{"VehicleId", "VehicleName", "VehicleOrdinal"}) {
                        o.add(k, v.getAsJsonObject().get(k));
                    }
                    o.addProperty("VehicleImage", TweddleBackend.MSM + "/assets/hero_shots/" + key(str(brand, "BrandName")) + "/"
                            + str(y.getAsJsonObject(), "Year") + "/" + key(str(v.getAsJsonObject(), "VehicleName")) + "-large.png");
                    vehicles.add(o);
                }
                JsonObject year = new JsonObject();
                year.add("Year", y.getAsJsonObject().get("Year"));
                year.add("Vehicles", vehicles);
                years.add(year);
            }
            JsonObject o = new JsonObject();
            o.add("BrandId", brand.get("BrandId"));
            o.add("BrandName", brand.get("BrandName"));
            o.add("BrandYears", years);
            out.add(o);
        }
        return out;
    }

    /** The vehicle named by brand (id or name), vehicle_year and vehicle_name, or null. */
    private JsonObject vehicle(Map<String, String> q) {
        for (JsonElement b : data.getAsJsonArray("brands")) {
            JsonObject brand = b.getAsJsonObject();
            if (!str(brand, "BrandId").equals(q.get("brand")) && !key(str(brand, "BrandName")).equals(key(q.get("brand")))) {
                continue;
            }
            for (JsonElement y : brand.getAsJsonArray("years")) {
                if (!str(y.getAsJsonObject(), "Year").equals(q.get("vehicle_year"))) {
                    continue;
                }
                for (JsonElement v : y.getAsJsonObject().getAsJsonArray("vehicles")) {
                    if (key(str(v.getAsJsonObject(), "VehicleName")).equals(key(q.get("vehicle_name")))) {
                        return v.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    private void systems(HttpExchange ex, JsonObject v) throws IOException {
        JsonArray systems = new JsonArray();
        if (v != null) {
            for (JsonElement code : v.getAsJsonArray("systems")) {
                JsonObject s = system(code.getAsString());
                JsonObject o = new JsonObject();
                o.addProperty("SystemDisplayName", str(s, "SystemDisplayName"));
                o.addProperty("SystemSalesCode", code.getAsString());
                o.addProperty("SystemDescription", str(s, "SystemDescription"));
                systems.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("RSESystemId", v != null && v.has("rse") ? str(system(str(v, "rse")), "id") : null);
        o.add("Systems", systems);
        Http.json(ex, 200, o);
    }

    /** Networks > phone brands > phones tested with the vehicle's radio of that sales code. */
    private void devices(HttpExchange ex, JsonObject v, String salesCode) throws IOException {
        JsonArray networks = new JsonArray();
        boolean fits = false;
        if (v != null) {
            for (JsonElement code : v.getAsJsonArray("systems")) {
                fits |= code.getAsString().equals(salesCode);
            }
        }
        if (!fits) {
            Http.json(ex, 200, networks);
            return;
        }
        int systemId = system(salesCode).get("id").getAsInt();
        for (JsonElement e : data.getAsJsonArray("devices")) {
            JsonObject d = e.getAsJsonObject();
            JsonArray instances = new JsonArray();
            for (JsonElement i : d.getAsJsonArray("instances")) {
                if (str(i.getAsJsonObject(), "system").equals(salesCode)) {
                    JsonObject o = new JsonObject();
                    o.add("TestInstanceId", i.getAsJsonObject().get("TestInstanceId"));
                    o.addProperty("TestInstanceSystemId", systemId);
                    o.add("TestInstanceSoftware", i.getAsJsonObject().get("software"));
                    instances.add(o);
                }
            }
            if (instances.size() == 0) {
                continue;
            }
            JsonObject device = new JsonObject();
            device.add("DeviceId", d.get("DeviceId"));
            device.add("DeviceName", d.get("DeviceName"));
            device.add("DeviceTestInstances", instances);
            child(child(networks, "NetworkName", str(d, "network"), "NetworkBrands"), "BrandName", str(d, "brand"), "BrandDevices").add(device);
        }
        Http.json(ex, 200, networks);
    }

    /** The list under `list` of the entry of `array` whose `key` is `name`, added when missing. */
    private static JsonArray child(JsonArray array, String key, String name, String list) {
        for (JsonElement e : array) {
            if (str(e.getAsJsonObject(), key).equals(name)) {
                return e.getAsJsonObject().getAsJsonArray(list);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty(key, name);
        o.add(list, new JsonArray());
        array.add(o);
        return o.getAsJsonArray(list);
    }

    private void features(HttpExchange ex, String testInstanceId) throws IOException {
        for (JsonElement e : data.getAsJsonArray("devices")) {
            for (JsonElement i : e.getAsJsonObject().getAsJsonArray("instances")) {
                if (str(i.getAsJsonObject(), "TestInstanceId").equals(testInstanceId)) {
                    Http.json(ex, 200, sections(system(str(i.getAsJsonObject(), "system")), e.getAsJsonObject()));
                    return;
                }
            }
        }
        Http.json(ex, 404, Http.error("no test instance " + testInstanceId));
    }

    private void rseFeatures(HttpExchange ex, String systemId, String deviceId) throws IOException {
        JsonObject rse = null;
        for (Map.Entry<String, JsonElement> s : data.getAsJsonObject("systems").entrySet()) {
            if (str(s.getValue().getAsJsonObject(), "id").equals(systemId)) {
                rse = s.getValue().getAsJsonObject();
            }
        }
        if (rse == null) {
            Http.json(ex, 404, Http.error("no rear-seat system " + systemId));
            return;
        }
        Http.json(ex, 200, sections(rse, deviceId == null ? null : device(deviceId)));
    }

    /** The system's features by section; Result says whether the phone (if one is named) supports each. */
    private static JsonArray sections(JsonObject system, JsonObject device) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> s : system.getAsJsonObject("features").entrySet()) {
            JsonArray features = new JsonArray();
            for (JsonElement f : s.getValue().getAsJsonArray()) {
                JsonObject o = new JsonObject();
                o.addProperty("TopFeature", f.getAsString());
                o.addProperty("Result", device == null ? "Depends on the phone"
                        : device.getAsJsonArray("unsupported").contains(f) ? "Not supported" : "Supported");
                features.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("Section", s.getKey());
            o.add("Features", features);
            out.add(o);
        }
        return out;
    }

    /** The pairing steps for the phone's operating system, worded for this phone and radio. */
    private void quickGuides(HttpExchange ex, String systemId, String deviceId) throws IOException {
        JsonObject device = device(deviceId);
        JsonObject system = null;
        for (Map.Entry<String, JsonElement> s : data.getAsJsonObject("systems").entrySet()) {
            if (str(s.getValue().getAsJsonObject(), "id").equals(systemId)) {
                system = s.getValue().getAsJsonObject();
            }
        }
        if (device == null || system == null) {
            Http.json(ex, 404, Http.error("no device " + deviceId + " or system " + systemId));
            return;
        }
        JsonArray out = new JsonArray();
        for (JsonElement g : data.getAsJsonObject("quickguides").getAsJsonArray(str(device, "os"))) {
            JsonArray steps = new JsonArray();
            for (JsonElement step : g.getAsJsonObject().getAsJsonArray("steps")) {
                JsonObject o = new JsonObject();
                o.addProperty("QuickGuideStepText", step.getAsString().replace("{device}", str(device, "DeviceName"))
                        .replace("{system}", str(system, "SystemDisplayName")));
                steps.add(o);
            }
            JsonObject guide = new JsonObject();
            guide.addProperty("QuickGuideType", str(g.getAsJsonObject(), "type"));
            guide.add("QuickGuideSteps", steps);
            JsonArray guides = new JsonArray();
            guides.add(guide);
            JsonObject o = new JsonObject();
            o.addProperty("QuickGuideSectionName", str(g.getAsJsonObject(), "section"));
            o.add("QuickGuides", guides);
            out.add(o);
        }
        Http.json(ex, 200, out);
    }

    private JsonObject system(String salesCode) {
        return data.getAsJsonObject("systems").getAsJsonObject(salesCode);
    }

    private JsonObject device(String id) {
        for (JsonElement e : data.getAsJsonArray("devices")) {
            if (str(e.getAsJsonObject(), "DeviceId").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String key(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
