/*
 * Serializable holder for one manual's path, compared by OfflineData to skip duplicates.
 */
package com.pelvizo.companion.features.offline.data.model;

import java.io.Serializable;

public class OfflineManual implements Serializable {
    private String manualPath;

    public OfflineManual(String manualPath) {
        this.manualPath = manualPath;
    }

    public String getManualPath() {
        return manualPath;
    }
}
