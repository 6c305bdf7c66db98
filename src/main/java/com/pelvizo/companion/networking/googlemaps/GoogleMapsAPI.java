/*
 * Constants and Gson model classes for the Google geocode JSON. They cover the status strings the
 * client compares a reply against, the address component type names, and nested types for
 * geometry, viewport, coordinates and address components. Field names mirror the JSON keys, so
 * Gson fills them without annotations.
 */
package com.pelvizo.companion.networking.googlemaps;

import java.util.List;

@SuppressWarnings("unused")
public class GoogleMapsAPI {

    // Status values from google geocode API
    public static final String STATUS_OK = "OK";
    /**
     * Of these statuses, the geocode client compares only STATUS_OK; the others match the text
     * that parseGeocodeResponse puts in a failure's exception message.
     */
    public static final String STATUS_REQUEST_DENIED = "REQUEST_DENIED";
    public static final String STATUS_UNKNOWN_ERROR = "UNKNOWN_ERROR";
    public static final String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
    public static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
    public static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";

    // Address type values from google geocode API
    public static final String TYPE_ROUTE = "route";
    public static final String TYPE_POLITICAL = "political";
    public static final String TYPE_GEOCODE = "geocode";
    public static final String TYPE_ESTABLISHMENT = "establishment";
    public static final String TYPE_LOCALITY = "locality";
    public static final String TYPE_ZIPCODE = "postal_code";
    public static final String TYPE_ADMINISTRATIVE_1 = "administrative_area_level_1";

    public static class Viewport {
        Coords northeast;
        Coords southwest;

        public Coords getNortheast() {
            return northeast;
        }

        public Coords getSouthwest() {
            return southwest;
        }
    }

    public static class Coords {
        /**
         * Gson reads lat and lng straight into doubles here, unlike the string coordinates of
         * AutobodyShop.GPSCoords.
         */
        double lat;
        double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    public static class Geometry {
        Coords location;
        String location_type;
        Viewport viewport;


        public Coords getLocation() {
            return location;
        }

        /**
         * The getter keeps the JSON key's underscore style, unlike the other getters in this file.
         */
        public String getLocation_type() {
            return location_type;
        }

        public Viewport getViewport() {
            return viewport;
        }
    }

    public static class AddressComponent {

        String long_name;
        String short_name;
        /**
         * Holds the API type names for this component, such as the TYPE_ constants above, which
         * tell which part of an address the long and short names describe.
         */
        List<String> types;

        public String getLongName() {
            return long_name;
        }

        public String getShortName() {
            return short_name;
        }

        public List<String> getTypes() {
            return types;
        }
    }
}
