/*
 * Receives one download-and-unzip status update for each broadcast the receiver unpacks.
 */
package com.obdaren.tweddleclient.broadcast;

public interface TweddlePackageDownloadInterface {
    void onReceiveBroadcast(String url, boolean startDownload, boolean complete, int downloadProgressPercentage, int unzipProgressPercentage, Exception exception);
}
