/*
 * Reads the service recommendation members whether the server sends them as an object or as a bare
 * array. Both shapes end up as one MaintenanceRecommendation whose list holds the items. The
 * nested Deserializer decides the shape, and MaintenanceDeserializer registers it.
 */
package com.obdaren.fcaclient.data.b2c.maintenance;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

// the service_recommendation member can be either an array or an object,
// depending on the server side implementation

public class MaintenanceRecommendation
{
    /**
     * Filled by name from the service_rec key when the JSON is an object, or set directly when the
     * JSON is an array.
     */
    ArrayList<MaintenanceRecommendationItem> service_rec;

    public ArrayList<MaintenanceRecommendationItem> getRecommendationList() { return service_rec; }
    public void setRecommendationList(ArrayList<MaintenanceRecommendationItem> items)
    {
        this.service_rec = items;
    }

    /**
     * Returns null instead of throwing when the element is neither an object nor an array, so a
     * primitive such as "" leaves the recommendation field null.
     */
    public static class Deserializer implements JsonDeserializer<MaintenanceRecommendation>
    {
        @Override
        public MaintenanceRecommendation deserialize(JsonElement jsonElem,
                                                     Type type,
                                                     JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException
        {
            // Anything that is not an object, including primitives, takes the array branch, where
            // getAsJsonArray throws IllegalStateException and null is returned.
            boolean parseAsJsonObject = (jsonElem instanceof JsonObject);

            // A plain Gson without this adapter registered, so the nested fromJson calls map
            // fields by name and do not re-enter this deserializer.
            Gson gson = new Gson();
            MaintenanceRecommendation rec = null;
            if (parseAsJsonObject)
            {
                JsonObject json = null;
                try { json = jsonElem.getAsJsonObject(); }
                catch (IllegalStateException ignore) { return null; }
                rec = gson.fromJson(json, MaintenanceRecommendation.class);
            }
            else
            {
                JsonArray json = null;

                try { json = jsonElem.getAsJsonArray(); }
                catch (IllegalStateException ignore) { return null; }

                rec = new MaintenanceRecommendation();
                // The TypeToken keeps the element type, so each array entry becomes a
                // MaintenanceRecommendationItem rather than a map.
                rec.service_rec = gson.fromJson(json,
                        new TypeToken<ArrayList<MaintenanceRecommendationItem>>(){}.getType());
            }

            return rec;
        }

    }
}
