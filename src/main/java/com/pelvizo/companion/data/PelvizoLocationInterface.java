/*
 * Contract for a displayable location such as PelvizoDealer: text for the title, subtitle,
 * address, phone, website and hours, numeric coordinates, distance from a given point, an optional
 * icon, and a filter test on an arbitrary parameter.
 */
package com.pelvizo.companion.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public interface PelvizoLocationInterface {

    String getLocationTitle();

    String getCityStateString();

    String getDealerPhoneNumber();

    String getDealerWebsite();

    String getDealerAddress();

    String getServiceTiming();

    String getLocationDistanceMiles(double latitude, double longitude);

    Drawable getLocationIcon(Context context, int brand);

    String getLocationSubtitle();

    double getLocationLatitude();

    double getLocationLongitude();

    String getLocationId();

    String getDealerLocationSequence();

    String getSchedulingURL();

    boolean meetsFilterRequirement(@NonNull Object filterParameter);

}
