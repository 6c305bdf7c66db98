package com.pelvizo.companion.networking.googlemaps;

import java.util.List;

/**
 * One prediction of a Places autocomplete reply, filled by Gson through the JSON key names.
 */
@SuppressWarnings("unused")
public class PlacesPrediction {
    String description;
    String place_id;
    List<String> types;

    public String getDescription() {
        return description;
    }

    public String getPlace_id() {
        return place_id;
    }

    public List<String> getTypes() {
        return types;
    }
}
