/*
 * Groups one vehicle's ymm key with its video and manual lists. The lists are stored by reference
 * and returned as is, so OfflineData adds entries by mutating them through the getters.
 */
package com.pelvizo.companion.features.offline.data.model;

import java.util.ArrayList;

public class OfflineVehicle {
    private String ymm;
    private ArrayList<OfflineVideo> videos;
    private ArrayList<OfflineManual> manuals;

    public OfflineVehicle(String ymm, ArrayList<OfflineVideo> videos, ArrayList<OfflineManual> manuals) {
        this.ymm = ymm;
        this.videos = videos;
        this.manuals = manuals;
    }

    public String getYmm() {
        return ymm;
    }

    public ArrayList<OfflineVideo> getVideos() {
        return videos;
    }

    public ArrayList<OfflineManual> getManuals() {
        return manuals;
    }
}
