/*
 * Stand-in for the Google Places compat library (com.google.android.libraries.places.compat),
 * which no registry serves: the filter of an autocomplete request, by place type and country.
 */
package com.google.android.libraries.places.compat;

public final class AutocompleteFilter {

    /** No type filter: every place. */
    public static final int TYPE_FILTER_NONE = 0;
    /** Regions: localities, postal codes and administrative areas. */
    public static final int TYPE_FILTER_REGIONS = 4;
    /** Any place with an address: regions, routes and street addresses. */
    public static final int TYPE_FILTER_GEOCODE = 1007;

    private final int typeFilter;
    private final String country;

    private AutocompleteFilter(int typeFilter, String country) {
        this.typeFilter = typeFilter;
        this.country = country;
    }

    /** Whether a place of these types in this country passes the filter. */
    boolean accepts(PlacesData.Entry entry) {
        if (country != null && !country.equalsIgnoreCase(entry.country)) {
            return false;
        }
        if (typeFilter == TYPE_FILTER_REGIONS) {
            return entry.types.contains("locality") || entry.types.contains("postal_code")
                    || entry.types.contains("administrative_area_level_1");
        }
        return true;
    }

    public static final class Builder {
        private int typeFilter = TYPE_FILTER_GEOCODE;
        private String country;

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter, country);
        }
    }
}
