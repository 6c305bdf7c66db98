/*
 * Holds a list of drive options and a list of links, read from the JSON keys "drives" and "links"
 * and reached through getters and setters.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TrainResponseModel {

    public TrainResponseModel() {
    }

    /**
     * Both lists are stored as given, so passing null replaces the empty default for drives.
     */
    public TrainResponseModel(ArrayList<Drives> drives, List<Link> links) {
        this.drives = drives;
        this.links = links;
    }

    @Expose
    @SerializedName("drives")
    public ArrayList<Drives> drives = new ArrayList<Drives>();
    @Expose
    @SerializedName("links")
    private List<Link> links = null;

    public ArrayList<Drives> getDrives() {
        return drives;
    }

    public void setDrives(ArrayList<Drives> drives) {
        this.drives = drives;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
