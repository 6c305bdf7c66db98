/*
 * Plain holder that Gson fills by reflection from a place details reply, holding the geocode
 * fields plus name; field names must match the JSON keys, and any key absent from the reply leaves
 * its getter returning null.
 */
package com.pelvizo.companion.networking.googlemaps;

import java.util.List;

/**
 * The result of a Places details reply, filled by Gson through the JSON key names.
 */
@SuppressWarnings("unused")
public class PlaceDetails {
    List<GoogleMapsAPI.AddressComponent> address_components;
    String formatted_address;
    GoogleMapsAPI.Geometry geometry;
    String name;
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

    public String getName() {
        return name;
    }

    public String getPlace_id() {
        return place_id;
    }

    public List<String> getTypes() {
        return types;
    }
}
