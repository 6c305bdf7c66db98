/*
 * Holds one video's title and YouTube id, which Gson fills from the "title" and "youtubeId" JSON
 * keys, and passes it between Android components as a Parcelable.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One how-to video: its title and its YouTube video id.
 */
public class Videos implements Parcelable {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("youtubeId")
    @Expose
    private String youtubeId;

    public Videos() {}

    public String getTitle() {
        return title;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    /**
     * Must read in the order writeToParcel writes: title, then youtubeId. Otherwise the two
     * strings swap places.
     */
    protected Videos(Parcel in) {
        title = in.readString();
        youtubeId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(youtubeId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by name to create Videos objects and arrays when unparcelling.
     */
    public static final Creator<Videos> CREATOR = new Creator<Videos>() {
        @Override
        public Videos createFromParcel(Parcel in) {
            return new Videos(in);
        }

        @Override
        public Videos[] newArray(int size) {
            return new Videos[size];
        }
    };
}
