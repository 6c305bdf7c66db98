/*
 * Holds a vehicle's year, brand and model together with its list of Videos, mapped by Gson from
 * the matching JSON keys and carried as a Parcelable. The parcel order is year, brand, model and
 * then videos, and the Parcel constructor reads them back in that order.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HowToVideoMSXIYoutubeResponse implements Parcelable {

    @SerializedName("year")
    @Expose
    private String year;
    @SerializedName("brand")
    @Expose
    private String brand;
    @SerializedName("model")
    @Expose
    private String model;
    @SerializedName("videos")
    @Expose
    private ArrayList<Videos> videos = new ArrayList<>();

    public HowToVideoMSXIYoutubeResponse() {}

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public ArrayList<Videos> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<Videos> videos) {
        this.videos = videos;
    }

    /**
     * Reads the strings with readValue to mirror writeValue, which tags each value with its type,
     * so a null year, brand or model survives the round trip.
     */
    protected HowToVideoMSXIYoutubeResponse(Parcel in) {
        year = (String) in.readValue(String.class.getClassLoader());
        brand = (String) in.readValue(String.class.getClassLoader());
        model = (String) in.readValue(String.class.getClassLoader());
        // Appends into the list the field initializer already created, so videos is not null after
        // unparcelling, even when writeList wrote null.
        in.readList(videos, Videos.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. Adding a field
        // means adding it at the same position in both places.
        dest.writeValue(year);
        dest.writeValue(brand);
        dest.writeValue(model);
        dest.writeList(videos);
    }

    public static final Creator<HowToVideoMSXIYoutubeResponse> CREATOR = new Creator<HowToVideoMSXIYoutubeResponse>() {
        @Override
        public HowToVideoMSXIYoutubeResponse createFromParcel(Parcel in) {
            return new HowToVideoMSXIYoutubeResponse(in);
        }

        @Override
        public HowToVideoMSXIYoutubeResponse[] newArray(int size) {
            return new HowToVideoMSXIYoutubeResponse[size];
        }
    };

}
