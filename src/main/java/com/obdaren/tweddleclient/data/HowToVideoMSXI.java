/*
 * Wraps the list of Publication entries that Gson reads from the "publications" JSON key, and
 * carries that list as a Parcelable.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HowToVideoMSXI implements Parcelable {

    @SerializedName("publications")
    @Expose
    private List<Publication> publications = null;

    public HowToVideoMSXI() {}

    public List<Publication> getPublications() {
        return publications;
    }

    public void setPublications(List<Publication> publications) {
        this.publications = publications;
    }

    /**
     * Starts from a fresh list so readList has a target, and restores entries with Publication's
     * class loader. A list written as null comes back as an empty list.
     */
    protected HowToVideoMSXI(Parcel in) {
        publications = new ArrayList<>();
        in.readList(publications, Publication.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(publications);
    }

    public static final Creator<HowToVideoMSXI> CREATOR = new Creator<HowToVideoMSXI>() {
        @Override
        public HowToVideoMSXI createFromParcel(Parcel in) {
            return new HowToVideoMSXI(in);
        }

        @Override
        public HowToVideoMSXI[] newArray(int size) {
            return new HowToVideoMSXI[size];
        }
    };

}
