/*
 * Models a maintenance chart mapped from JSON: its "title", its "tables" as TweddleMaintSchedule
 * entries, and its notes. Each note is a type and value pair that can be parcelled on its own.
 * getScheduleByType selects one table by its type string.
 */
package com.obdaren.tweddleclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TweddleMaintenanceChart {

    public static final String CHART_TITLE_PREFIX_PHRASE = "Maintenance Chart";
    /**
     * The em dash character, U+2014.
     */
    public static final String CHART_TITLE_PREFIX_DASH = "\u2014";

    @SerializedName("title")
    String chartTitle;

    @SerializedName("tables")
    ArrayList<TweddleMaintSchedule> schedules;

    ArrayList<Note> notes;

    /**
     * Scans every schedule without stopping early, so when several share the type, the last match
     * wins. The comparison ignores case, and schedules with a null type are skipped. Example: if
     * tables have the types maintenanceTable, ancillaryTable and MAINTENANCETABLE, a lookup of
     * maintenanceTable returns the third table. Returns null when none match.
     */
    public TweddleMaintSchedule getScheduleByType(String type){
        TweddleMaintSchedule schedule = null;
        for(TweddleMaintSchedule tempSchedule: schedules){
            if(tempSchedule.getScheduleType() != null){
                if(tempSchedule.getScheduleType().equalsIgnoreCase(type)){
                    schedule = tempSchedule;
                }
            }
        }

        return schedule;
    }

    public String getChartTitle(){
        return chartTitle;
    }

    public ArrayList<TweddleMaintSchedule> getSchedules(){
        return schedules;
    }

    public ArrayList<Note> getNotes(){
        return notes;
    }

    public static class Note implements Parcelable {
        String type;
        String value;

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(value);
        }

        /**
         * Reads type and then value, the order in which writeToParcel writes them.
         */
        public Note(Parcel in){
            type = in.readString();
            value = in.readString();
        }

        public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {

            @Override
            public Note createFromParcel(Parcel source) {
                return new Note(source);
            }

            @Override
            public Note[] newArray(int size) {
                return new Note[size];
            }

        };

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
