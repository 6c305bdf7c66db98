/*
 * Relays zip download and unzip progress broadcasts to one callback. Each received intent's extras
 * are unpacked into a URL, start and complete flags, a download and an unzip percentage, and an
 * optional exception, and all of them are passed on in a single call.
 */
package com.obdaren.tweddleclient.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TweddlePackageDownloadBroadcastReceiver extends BroadcastReceiver {

    TweddlePackageDownloadInterface callback;

    public TweddlePackageDownloadBroadcastReceiver(TweddlePackageDownloadInterface callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any extra missing from the bundle comes back as its Bundle default: null for the URL and
        // the error, false for both flags and 0 for both percentages.
        Bundle resultData = intent.getExtras();
        String url = resultData.getString("com.chrylser.volleyrestclient.GET_ZIP_INTERNAL_URL");
        boolean startDownload = resultData.getBoolean("com.chrylser.volleyrestclient.GET_ZIP_INTERNAL_START");
        boolean complete = resultData.getBoolean("com.chrylser.volleyrestclient.GET_ZIP_INTERNAL_COMPLETE");
        int downloadProgressPercentage = resultData.getInt("com.obdaren.volleyrestclient.GET_ZIP_INTERNAL_DOWNLOAD_PROGRESS_PERCENT");
        int unzipProgressPercentage = resultData.getInt("com.obdaren.volleyrestclient.GET_ZIP_INTERNAL_UNZIP_PROGRESS_PERCENT");
        Exception exception = (Exception) resultData.getSerializable("com.chrylser.volleyrestclient.GET_ZIP_INTERNAL_ERROR");
        // Every broadcast makes exactly one callback call, so start, progress, completion and
        // error all arrive through the same method.
        callback.onReceiveBroadcast(url, startDownload, complete, downloadProgressPercentage, unzipProgressPercentage, exception);
    }
}
