/*
 * Holds a maintenance response's title, its list of Ancillary entries and a Maintenance object,
 * mapped by Gson from the "title", "ancillary" and "maintenance" keys. Only the title goes into
 * and comes out of a parcel.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MSXIMaintenanceResponse implements Parcelable {

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("ancillary")
    @Expose
    private ArrayList<Ancillary> ancillary = new ArrayList<>();
    @SerializedName("maintenance")
    @Expose
    private Maintenance maintenance;

    /**
     * Reads only the title. On an unparcelled copy, ancillary keeps its empty initial list and
     * maintenance stays null.
     */
    protected MSXIMaintenanceResponse(Parcel in) {
        title = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<Ancillary> getAncillary() {
        return ancillary;
    }

    public void setAncillary(ArrayList<Ancillary> ancillary) {
        this.ancillary = ancillary;
    }

    public Maintenance getMaintenance() {
        return maintenance;
    }

    public void setMaintenance(Maintenance maintenance) {
        this.maintenance = maintenance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MSXIMaintenanceResponse> CREATOR = new Creator<MSXIMaintenanceResponse>() {
        @Override
        public MSXIMaintenanceResponse createFromParcel(Parcel in) {
            return new MSXIMaintenanceResponse(in);
        }

        @Override
        public MSXIMaintenanceResponse[] newArray(int size) {
            return new MSXIMaintenanceResponse[size];
        }
    };

    /**
     * Writes only the title, matching the single read in the Parcel constructor. Any field added
     * here must also be read there, in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
    }
}
