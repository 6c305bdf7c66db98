/*
 * Stand-in for the Google Places compat library (com.google.android.libraries.places.compat),
 * which no registry serves: one autocomplete answer, a place of the shipped data file whose name
 * or address matched the query.
 */
package com.google.android.libraries.places.compat;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.Locale;

public final class AutocompletePrediction {

    private final PlacesData.Entry place;
    private final String query;

    AutocompletePrediction(PlacesData.Entry place, String query) {
        this.place = place;
        this.query = query;
    }

    public String getPlaceId() {
        return place.id;
    }

    /** The place's name; a given style marks where the query matched it. */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(place.name, matchStyle);
    }

    /** The rest of the address; a given style marks where the query matched it. */
    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(place.address, matchStyle);
    }

    /** A copy that outlives its buffer. */
    public AutocompletePrediction freeze() {
        return new AutocompletePrediction(place, query);
    }

    private CharSequence styled(String text, CharacterStyle matchStyle) {
        if (matchStyle == null || query == null) {
            return text;
        }
        int start = text.toLowerCase(Locale.US).indexOf(query.toLowerCase(Locale.US));
        if (start < 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(CharacterStyle.wrap(matchStyle), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
