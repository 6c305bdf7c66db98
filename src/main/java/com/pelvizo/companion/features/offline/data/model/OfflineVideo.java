/*
 * Pairs a video path with its thumbnail path, which is null when added through addVideoForVehicle.
 * The constructor takes the thumb path first.
 */
package com.pelvizo.companion.features.offline.data.model;

public class OfflineVideo {
    private String videoPath;
    private String thumbPath;

    public OfflineVideo(String thumbPath, String videoPath) {
        this.videoPath = videoPath;
        this.thumbPath = thumbPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
