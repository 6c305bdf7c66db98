/*
 * Holds a closing time as two strings, the time text and its am/pm marker, filled by Gson from the
 * "time" and "ampm" keys or by the constructor.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Close {
    @Expose
    @SerializedName("time")
    public String time;
    @Expose
    @SerializedName("ampm")
    public String ampm;

    /*Empty Constructure for JSON Parsing*/
    public Close() {
    }

    public Close(String time, String ampm) {
        super();
        this.time = time;
        this.ampm = ampm;
    }

}
