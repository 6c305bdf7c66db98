/*
 * Plain holder that Gson fills by reflection from a geocoding reply; field names match the JSON
 * keys exactly, so renaming one breaks parsing, and any key missing from the reply leaves its
 * field null.
 */
package com.pelvizo.companion.networking.googlemaps;

import java.util.List;

/**
 * One result of a geocode reply, filled by Gson through the JSON key names.
 */
@SuppressWarnings("unused")
public class GeocodeResult {
    List<GoogleMapsAPI.AddressComponent> address_components;
    String formatted_address;
    GoogleMapsAPI.Geometry geometry;
    String place_id;
    List<String> types;

    public List<GoogleMapsAPI.AddressComponent> getAddress_components() {
        return address_components;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public GoogleMapsAPI.Geometry getGeometry() {
        return geometry;
    }

    public String getPlace_id() {
        return place_id;
    }

    public List<String> getTypes() {
        return types;
    }
}
