/*
 * Describes one how-to video with a title, description, URL, thumbnail and tag list. It travels
 * between components as a Parcelable and sorts by title. Its only constructor is private and reads
 * a parcel, and CREATOR calls it. The parcel holds the four strings and then the tag list, written
 * and read in the same order.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class HowToVideo implements Parcelable, Comparable<HowToVideo> {

    private String title;
    private String description;
    private String url;
    private String thumbnail;
    private List<String> tag;

    private HowToVideo(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        thumbnail = in.readString();
        tag = in.createStringArrayList();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public List<String> getTag() {
        return tag;
    }

    /**
     * Orders by title with String.compareTo, which is case-sensitive, so every uppercase letter
     * sorts before any lowercase one. It throws NullPointerException if either title is null.
     */
    @Override
    public int compareTo(HowToVideo o) {
        return this.title.compareTo(o.getTitle());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(thumbnail);
        dest.writeStringList(tag);
    }

    public static final Creator<HowToVideo> CREATOR = new Creator<HowToVideo>() {
        @Override
        public HowToVideo createFromParcel(Parcel in) {
            return new HowToVideo(in);
        }

        @Override
        public HowToVideo[] newArray(int size) {
            return new HowToVideo[size];
        }
    };

}
