/*
 * Holds one time of day as two strings, time and ampm. @SerializedName fixes the JSON keys, and
 * @Expose only matters when Gson excludes fields without it.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Open {

@Expose
@SerializedName("ampm")
public String ampm;
@Expose
@SerializedName("time")
public String time;

public Open() {
}

public Open(String time, String ampm) {
super();
this.time = time;
this.ampm = ampm;
}
}
