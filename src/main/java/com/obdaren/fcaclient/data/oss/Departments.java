/*
 * Groups a dealer's per-department data from the "departments" JSON object into five typed blocks:
 * sales, service, parts, used and bodyShop. Any block missing from the JSON stays null, and the
 * constructor only copies its arguments.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Departments {
    @Expose
    @SerializedName("sales")
    public Sales sales;
    @Expose
    @SerializedName("service")
    public Service service;
    @Expose
    @SerializedName("parts")
    public Parts parts;
    @Expose
    @SerializedName("used")
    public Used used;
    @Expose
    @SerializedName("bodyShop")
    public BodyShop bodyShop;


    /*Empty Constructure for JSON Parsing*/
    public Departments() {
    }

    public Departments(Sales sales, Service service, Parts parts, Used used, BodyShop bodyShop) {
        super();
        this.sales = sales;
        this.service = service;
        this.parts = parts;
        this.used = used;
        this.bodyShop = bodyShop;
    }

}
