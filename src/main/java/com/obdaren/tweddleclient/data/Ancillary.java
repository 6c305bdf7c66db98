/*
 * Holds a title and a list of service strings, filled by Gson from the "title" and "services" JSON
 * keys and passed between Android components as a Parcelable. In the parcel the title comes first
 * and the string list second, and the Parcel constructor reads them back in that same order.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Ancillary implements Parcelable {

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("services")
    @Expose
    private ArrayList<String> services = new ArrayList<>();

    /**
     * Reads the fields in the order writeToParcel writes them. Changing one order without the
     * other shifts every field.
     */
    protected Ancillary(Parcel in) {
        title = in.readString();
        services = in.createStringArrayList();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<String> getServices() {
        return services;
    }

    public void setServices(ArrayList<String> services) {
        this.services = services;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeStringList(services);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Ancillary> CREATOR = new Creator<Ancillary>() {
        @Override
        public Ancillary createFromParcel(Parcel in) {
            return new Ancillary(in);
        }

        @Override
        public Ancillary[] newArray(int size) {
            return new Ancillary[size];
        }
    };
}
