/*
 * Stand-in for the Google Places compat library (com.google.android.libraries.places.compat),
 * which no registry serves: the place data the stand-in searches, read once from
 * places/places.tsv on the class path (id, name, address, latitude, longitude, country, types).
 */
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads every place once, on the first get(), into an unmodifiable list that is kept for the life
 * of the process. Id lookups and word matching then run over that list in memory, where the real
 * library asks the Places web service, so results depend only on places.tsv.
 */
final class PlacesData {

    static final class Entry {
        final String id;
        final String name;
        final String address;
        final double latitude;
        final double longitude;
        final String country;
        final List<String> types;

        Entry(String[] columns) {
            id = columns[0];
            name = columns[1];
            address = columns[2];
            latitude = Double.parseDouble(columns[3]);
            longitude = Double.parseDouble(columns[4]);
            country = columns[5];
            types = Arrays.asList(columns[6].split(","));
        }

        LatLng latLng() {
            return new LatLng(latitude, longitude);
        }

        /** Every word of the query occurs in the name or the address, ignoring case. */
        boolean matches(String query) {
            String text = (name + " " + address).toLowerCase(Locale.US);
            String[] words = query.trim().toLowerCase(Locale.US).split("[\\s,]+");
            for (String word : words) {
                if (!word.isEmpty() && !text.contains(word)) {
                    return false;
                }
            }
            return words.length > 0;
        }
    }

    private static PlacesData instance;

    private final List<Entry> entries;

    private PlacesData(List<Entry> entries) {
        this.entries = Collections.unmodifiableList(entries);
    }

    static synchronized PlacesData get() throws IOException {
        if (instance == null) {
            instance = new PlacesData(read());
        }
        return instance;
    }

    List<Entry> entries() {
        return entries;
    }

    Entry find(String id) {
        for (Entry entry : entries) {
            if (entry.id.equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private static List<Entry> read() throws IOException {
        InputStream in = PlacesData.class.getResourceAsStream("/places/places.tsv");
        if (in == null) {
            throw new IOException("places/places.tsv is not on the class path");
        }
        List<Entry> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                entries.add(new Entry(line.split("\t")));
            }
        }
        return entries;
    }
}
