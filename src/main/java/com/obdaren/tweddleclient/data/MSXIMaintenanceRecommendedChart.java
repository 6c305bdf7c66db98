/*
 * Carries one title/description row between Android components through a Parcel. writeToParcel
 * writes title and then description, and the Parcel constructor reads them back in that same
 * order, so the two must stay in step. CREATOR is the static field the Parcelable mechanism uses
 * to rebuild single rows and arrays of rows.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a recommended-maintenance list: a title (a heading row) or a description (a
 * service row); the other is null.
 */
public class MSXIMaintenanceRecommendedChart implements Parcelable {

    private String title;
    private String description;

    public MSXIMaintenanceRecommendedChart(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    protected MSXIMaintenanceRecommendedChart(Parcel in) {
        // The read order must match writeToParcel; swapping it would swap title and description.
        // writeString and readString both carry null, so the null half of a row survives the trip.
        title = in.readString();
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MSXIMaintenanceRecommendedChart> CREATOR = new Creator<MSXIMaintenanceRecommendedChart>() {
        @Override
        public MSXIMaintenanceRecommendedChart createFromParcel(Parcel in) {
            return new MSXIMaintenanceRecommendedChart(in);
        }

        @Override
        public MSXIMaintenanceRecommendedChart[] newArray(int size) {
            return new MSXIMaintenanceRecommendedChart[size];
        }
    };
}
