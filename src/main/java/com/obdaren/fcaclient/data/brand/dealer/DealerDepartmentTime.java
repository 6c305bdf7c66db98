/*
 * Holds a time of day as two unparsed strings: the time text and a separate am/pm marker.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class DealerDepartmentTime implements Serializable {
    @Expose private String time;
    @Expose private String ampm;

    public String getTime() {
        return time;
    }

    public String getAmpm() {
        return ampm;
    }
}
