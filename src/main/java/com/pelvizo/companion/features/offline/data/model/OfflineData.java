/*
 * Keeps an in-memory, serializable list of vehicles keyed by their ymm string, each holding
 * downloaded manual and video paths. Every add method first calls getVehicle, which returns the
 * entry whose ymm matches or appends a new empty one. The add method then edits that vehicle's
 * lists in place through the getters, so changes land directly in the lists held here. The
 * constructor's list must be non-null and mutable, since new vehicles are appended to it.
 */
package com.pelvizo.companion.features.offline.data.model;

import java.io.Serializable;
import java.util.ArrayList;

public class OfflineData implements Serializable {
    private ArrayList<OfflineVehicle> vehicles;

    public OfflineData(ArrayList<OfflineVehicle> vehicles) {
        this.vehicles = vehicles;
    }

    public ArrayList<OfflineVehicle> getVehicles() {
        return vehicles;
    }

    /**
     * Adds the manual only when no existing manual has an equal path, so calling twice with the
     * same path leaves a single entry.
     */
    public void addManualForVehicle(String ymm, String manualPath) {
        OfflineVehicle vehicle = getVehicle(ymm);
        boolean alreadyHasManual = false;
        for (OfflineManual manual : vehicle.getManuals()) {
            if (manual.getManualPath().equals(manualPath)) {
                alreadyHasManual = true;
            }
        }
        if (!alreadyHasManual) {
            vehicle.getManuals().add(new OfflineManual(manualPath));
        }
    }

    public void addVideoForVehicle(String ymm, String videoPath) {
        OfflineVehicle vehicle = getVehicle(ymm);
        boolean alreadyHasVideo = false;
        for (OfflineVideo video : vehicle.getVideos()) {
            if (video.getVideoPath().equals(videoPath)) {
                alreadyHasVideo = true;
            }
        }
        if (!alreadyHasVideo) {
            vehicle.getVideos().add(new OfflineVideo(null, videoPath));
        }
    }

    /**
     * Sets the thumbnail by replacing the matching video with a new entry, which moves it to the
     * end: videos [a, b] plus a thumb for a gives [b, a]. The break right after remove stops
     * iteration over the changed list. A video not yet listed is simply added with its thumb.
     */
    public void addThumbForVideo(String ymm, String thumbPath, String videoPath) {
        OfflineVehicle vehicle = getVehicle(ymm);
        boolean foundVideo = false;
        for (OfflineVideo video : vehicle.getVideos()) {
            if (video.getVideoPath().equals(videoPath)) {
                foundVideo = true;
                vehicle.getVideos().remove(video);
                vehicle.getVideos().add(new OfflineVideo(thumbPath, videoPath));
                break;
            }
        }

        if (!foundVideo) {
            vehicle.getVideos().add(new OfflineVideo(thumbPath, videoPath));
        }
    }

    private OfflineVehicle getVehicle(String ymm) {
        OfflineVehicle vehicle = new OfflineVehicle(ymm, new ArrayList<OfflineVideo>(), new ArrayList<OfflineManual>());
        boolean isContaining = false;
        for (OfflineVehicle candidateVehicle : vehicles) {
            if (candidateVehicle.getYmm().equals(ymm)) {
                isContaining = true;
                vehicle = candidateVehicle;
                break;
            }
        }
        if (!isContaining) {
            vehicles.add(vehicle);
        }
        return vehicle;
    }
}
