/*
 * Holds a publication's item type and payload, which Gson fills from the "itemtype" and "payload"
 * JSON keys, and passes it between Android components as a Parcelable.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One vehicle-kit publication: its item type (e.g. "VIDEO", "MAINT") and the payload URL that
 * holds its content.
 */
public class Publication implements Parcelable {

    @SerializedName("itemtype")
    @Expose
    private String itemtype;
    @SerializedName("payload")
    @Expose
    private String payload;

    public Publication() {}

    public String getItemtype() {
        return itemtype;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Reads the strings in the order writeToParcel writes them, itemtype then payload. Reordering
     * either side would swap the two values.
     */
    protected Publication(Parcel in) {
        itemtype = in.readString();
        payload = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemtype);
        dest.writeString(payload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by name to rebuild Publication objects and arrays from a Parcel.
     */
    public static final Creator<Publication> CREATOR = new Creator<Publication>() {
        @Override
        public Publication createFromParcel(Parcel in) {
            return new Publication(in);
        }

        @Override
        public Publication[] newArray(int size) {
            return new Publication[size];
        }
    };
}
