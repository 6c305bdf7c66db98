/*
 * Holds one accident report in memory and defines the SQLite table it is stored in, where every
 * column is text. The fetch and write tasks read and write rows through the column constants. A
 * user id and a formatted date together identify a row. Reports sort newest first through
 * compareTo. The date is copied on the way in and out, so the stored Date cannot be changed
 * through a caller's reference.
 */
package com.pelvizo.companion.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;

public class AccidentReport implements Comparable<AccidentReport> {
    public static final String TABLE_NAME = "accident_report_table";
    public static final String COL_USER_ID = "userid";
    public static final String COL_DATE = "date";
    public static final String COL_ADDRESS = "address";
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_LONGITUDE = "longitude";
    public static final String COL_LOCATION_TEXT = "locationtext";
    public static final String COL_DRIVER_TEXT = "drivertext";
    public static final String COL_DRIVER_IMAGE_FILES = "driverimages";
    public static final String COL_DAMAGE_TEXT = "damagetext";
    public static final String COL_DAMAGE_IMAGE_FILES = "damageimages";
    /**
     * No primary key is declared. Coordinates are kept as text produced by Location.convert, and
     * each image column holds file paths joined with '|'.
     */
    public static final String CREATE_ACCIDENT_REPORT_TABLE =
            "create table " + TABLE_NAME +
                    " (" + COL_USER_ID + " text, " +
                    COL_DATE + " text, " +
                    COL_ADDRESS + " text, " +
                    COL_LATITUDE + " text, " +
                    COL_LONGITUDE + " text, " +
                    COL_LOCATION_TEXT + " text, " +
                    COL_DRIVER_TEXT + " text, " +
                    COL_DRIVER_IMAGE_FILES + " text, " +
                    COL_DAMAGE_TEXT + " text, " +
                    COL_DAMAGE_IMAGE_FILES + " text)";
    @Expose
    String userId;
    @Expose
    Date date;
    @Expose
    String address;
    @Expose
    double latitude;
    @Expose
    double longitude;
    @Expose
    String locationInfo;
    @Expose
    String driverInfo;
    @Expose
    ArrayList<String> driverImages;
    @Expose
    String damageInfo;
    @Expose
    ArrayList<String> damageImages;

    public AccidentReport() {

    }

    // Newest reports first
    @Override
    public int compareTo(AccidentReport another) {
        // Comparing the other date to this one reverses natural Date order: if this report is
        // later, the result is negative and this report sorts first. Both reports need a non-null
        // date.
        return another.getDate().compareTo(this.date);

    }
    /*
     *Accessors
     */

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDate(Date date) {
        // Stores a copy so later changes to the caller's Date do not alter the report; null stays
        // null.
        this.date = date != null ? new Date(date.getTime()) : null;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLocationInfo(String locationInfo) {
        this.locationInfo = locationInfo;
    }

    public void setDriverInfo(String driverInfo) {
        this.driverInfo = driverInfo;
    }

    /**
     * Unlike the date, the list is stored as given and not copied.
     */
    public void setDriverImages(ArrayList<String> driverImages) {
        this.driverImages = driverImages;
    }

    public void setDamageInfo(String damageInfo) {
        this.damageInfo = damageInfo;
    }

    public void setDamageImages(ArrayList<String> damageImages) {
        this.damageImages = damageImages;
    }

    public String getUserId() {
        return userId;
    }

    public Date getDate() {
        return date != null ? new Date(date.getTime()) : null;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLocationInfo() {
        return locationInfo;
    }

    public String getDriverInfo() {
        return driverInfo;
    }

    public ArrayList<String> getDriverImages() {
        return driverImages;
    }

    public String getDamageInfo() {
        return damageInfo;
    }

    public ArrayList<String> getDamageImages() {
        return damageImages;
    }

}
