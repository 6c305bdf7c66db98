/*
 * Read-only holder for a warranty result: vehicle id, odometer reading and its type, request date,
 * a code string and a list of coverages.
 */
package com.obdaren.fcaclient.data.vadb;

import java.io.Serializable;
import java.util.ArrayList;

public class WarrantyResponse implements Serializable
{
    private String vin;
    private String odometer;
    private String odometerType;
    private String requestDate;
    private String wcc;
    /**
     * There are no setters or constructor, so this is filled only by reflection and stays null
     * when the payload omits it.
     */
    private ArrayList<WarrantyCoverage> coverages;

    public String getVin()
    {
        return vin;
    }

    public String getOdometer()
    {
        return odometer;
    }

    public String getOdometerType()
    {
        return odometerType;
    }

    public String getRequestDate()
    {
        return requestDate;
    }

    public String getWcc()
    {
        return wcc;
    }

    public ArrayList<WarrantyCoverage> getCoverages()
    {
        return coverages;
    }
}
