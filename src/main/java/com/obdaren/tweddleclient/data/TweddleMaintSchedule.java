/*
 * Models one maintenance-chart table as mapped from JSON. The "type" key gives the table type,
 * such as ancillary or maintenance; "headers" gives lists of ItemBoundary columns; and "rows"
 * gives MaintenanceTask entries. getBoundaryListByType picks the header list whose interval type
 * matches, allowing for a leading description column. Each MaintenanceTask row has a description,
 * a footnote and an integer "columns" list, and can be parcelled on its own.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TweddleMaintSchedule {

    public static final String TYPE_ANCILLARY = "ancillaryTable";
    public static final String TYPE_MAINTENANCE = "maintenanceTable";

    @SerializedName("type")
    String scheduleType;

    @SerializedName("headers")
    ArrayList<ArrayList<ItemBoundary>> scheduleItemBoundaries;

    @SerializedName("rows")
    ArrayList<MaintenanceTask> recommendedMaintenanceTasks;

    public String getScheduleType(){
        return scheduleType;
    }

    /**
     * Walks the header lists in order, skipping null lists, and returns the first list whose first
     * entry's type matches, ignoring case. If that first entry is a description, the second entry
     * is checked instead. Example: for "miles", the list [description, miles] matches through its
     * second entry, while [months, years] does not match. Returns null when no list matches. Each
     * non-null list must be non-empty and its checked entries must have a type, or the lookup
     * throws.
     */
    public ArrayList<ItemBoundary> getBoundaryListByType(String type){
        for(ArrayList<ItemBoundary> boundaryList: scheduleItemBoundaries){
            if(boundaryList != null){
                if(boundaryList.get(0).getType().equalsIgnoreCase(type)) {
                    return boundaryList;
                } else if(ItemBoundary.TYPE_DESCRIPTION.equalsIgnoreCase(boundaryList.get(0).getType())){
                    // a leading description column shifts the boundary type to the second entry
                    if(boundaryList.size() > 1){
                        if(boundaryList.get(1).getType().equalsIgnoreCase(type)){
                            return boundaryList;
                        }
                    }
                }
            }
        }

        return null;
    }

    public ArrayList<ArrayList<ItemBoundary>> getScheduleItemBoundaries(){
        return scheduleItemBoundaries;
    }

    public ArrayList<MaintenanceTask> getRecommendedMaintenanceTasks(){
        return recommendedMaintenanceTasks;
    }

    /**
     * One column header: its label is stored as index, alongside a value and a type that
     * getBoundaryListByType compares, ignoring case, against the TYPE_ constants.
     */
    public static class ItemBoundary{
        public static final String TYPE_MONTHS = "months";
        public static final String TYPE_YEARS = "years";
        public static final String TYPE_KILOMETERS = "kilometers";
        public static final String TYPE_MILES = "miles";
        public static final String TYPE_DESCRIPTION = "description";

        /**
         * The JSON key "label" fills this field, so getIndex returns the label text.
         */
        @SerializedName("label")
        String index;

        String value;
        String type;

        public String getIndex(){
            return index;
        }

        public String getType(){
            return type;
        }

        public String getValue(){
            return value;
        }
    }

    public static class MaintenanceTask implements Parcelable{
        String description;
        String footnote;

        /**
         * The JSON key "columns" fills this list of integers.
         */
        @SerializedName("columns")
        ArrayList<Integer> boundaryIndices;

        public MaintenanceTask() {}

        public String getDescription(){
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getFootnote(){
            return footnote;
        }

        public ArrayList<Integer> getBoundaryIndices() {
            return boundaryIndices;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(description);
            dest.writeString(footnote);
            dest.writeList(boundaryIndices);
        }

        /**
         * Reads description, then footnote, then the integer list, in writeToParcel's order. A
         * fresh list is created first so readList has a target.
         */
        public MaintenanceTask(Parcel in){
            description = in.readString();
            footnote = in.readString();
            boundaryIndices = new ArrayList<>();
            in.readList(boundaryIndices, Integer.class.getClassLoader());
        }

        public static final Parcelable.Creator<MaintenanceTask> CREATOR = new Parcelable.Creator<MaintenanceTask>() {

            @Override
            public MaintenanceTask createFromParcel(Parcel source) {
                return new MaintenanceTask(source);
            }

            @Override
            public MaintenanceTask[] newArray(int size) {
                return new MaintenanceTask[size];
            }

        };
    }
}
