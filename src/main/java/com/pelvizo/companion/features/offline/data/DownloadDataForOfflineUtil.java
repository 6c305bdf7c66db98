/*
 * Collects download links for each vehicle's publications and jack-related how-to videos from the
 * Tweddle client, then downloads the files not already in a shared pictures folder.
 * downloadDataForVehicles resets the shared state and sets both counters to the number of non-null
 * vehicles. It then starts one thread per array entry, and each thread requests publications and
 * then videos. Each success callback adds FileDownloadPackage entries to a shared queue, skipping
 * URLs already queued, and each complete callback decrements its counter and calls downloadFiles.
 * Only when both counters reach zero does downloadFiles drop existing files and hand the rest to
 * the client.
 */
package com.pelvizo.companion.features.offline.data;

import android.content.Context;
import android.os.Environment;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.FileDownloadPackage;
import com.obdaren.tweddleclient.data.HowToVideo;
import com.obdaren.tweddleclient.data.TweddlePublicationItem;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Single shared instance. Each downloadDataForVehicles call replaces the queue, the context, the
 * request tag and both counters.
 */
public class DownloadDataForOfflineUtil {

    private PelvizoApp pelvizoApp;
    /**
     * Lazily created by getInstance; the constructor is private, so getInstance is the only way to
     * obtain it.
     */
    private static DownloadDataForOfflineUtil instance;
    /**
     * A concurrent queue lets callbacks iterate it for duplicate URLs while entries are being
     * added, without a ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<FileDownloadPackage> files;
    private String directoryPath;
    /**
     * Pending request counts: one publication request and one video request per non-null vehicle;
     * downloadFiles waits for both to reach zero.
     */
    private int videoCount, pubCount;
    private Context context;
    private String requestTag;

    public static DownloadDataForOfflineUtil getInstance() {
        if (instance == null) {
            instance = new DownloadDataForOfflineUtil();
        }
        return instance;
    }

    private DownloadDataForOfflineUtil() {

    }

    public void downloadDataForVehicles(Context context, String requestTag, VehicleManagerInterface[] vehicles) {
        this.requestTag = requestTag;
        this.context = context;
        this.files = new ConcurrentLinkedQueue<>();
        this.pelvizoApp = PelvizoApp.getInstance();
        // The path ends with a slash, so downloadFiles can build a file's location by appending
        // its name to the package directory.
        this.directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/";
        // Both counters start at the non-null vehicle count. Each finished request decrements one of them.
        int requestCount = 0;
        for (VehicleManagerInterface v : vehicles) {
            if (v != null) {
                requestCount++;
            }
        }
        this.pubCount = this.videoCount = requestCount;
        // A thread is started for every entry, null ones included; the null checks in the two
        // request methods make those threads do nothing, which matches the counters that skipped
        // nulls.
        for (final VehicleManagerInterface vehicle : vehicles) {

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Both requests are started from the same thread, publications first; each
                        // callback decrements only its own counter.
                        getPublicationUrls(vehicle);
                        getVideoUrls(vehicle);
                    }
                });
                thread.start();
        }

    }

    private void getPublicationUrls(final VehicleManagerInterface vehicle) {
        if (vehicle != null) {
            TweddleClient.getInstance().getMSMPublication(pelvizoApp.getTweddleEnvironment(), context, requestTag, "OM", vehicle.getYear(),
                    FCABrandTools.getBrandCappedTweddleName(pelvizoApp, vehicle.getBrand()), vehicle.getModelTweddle(), vehicle.getBodyModelValue(), new TweddleAsyncCallback<ArrayList<TweddlePublicationItem>, Exception>() {

                        @Override
                        public void success(ArrayList<TweddlePublicationItem> result) {
                            if (result != null) {
                                pubLoop:
                                for (TweddlePublicationItem pub : result) {
                                    //skip a url that is already queued
                                    for (FileDownloadPackage f : files) {
                                        if (f.getUrl().equals(pub.getPayload())) {
                                            // This skips only the duplicate, not the rest of
                                            // this result.
                                            continue pubLoop;
                                        }
                                    }
                                    // The name is display name, dash, title and extension, with
                                    // every space turned into a dash; a vehicle named 2019 Car and
                                    // a title Owner Guide give 2019-Car-Owner-Guide.pdf.
                                    String fileName = vehicle.getYMMDisplayName() + "-" + pub.getTitle() + ".pdf";
                                    fileName = fileName.replace(" ", "-");
                                    files.add(new FileDownloadPackage(pub.getPayload(), fileName, directoryPath));
                                }
                            }
                        }

                        @Override
                        public void complete() {
                            // Decremented whether or not success added files, so downloadFiles can
                            // run after the last request of either kind.
                            pubCount--;
                            downloadFiles();
                        }

                        @Override
                        public void failure(Exception error) {

                        }

                        @Override
                        public void start() {
                        }
                    });
        }
    }

    private void getVideoUrls(final VehicleManagerInterface vehicle) {
        if (vehicle != null) {
            TweddleClient.getInstance().getHowToVideos(pelvizoApp.getTweddleEnvironment(), context, requestTag, vehicle.getYear(),
                    FCABrandTools.getBrandTweddleName(pelvizoApp, vehicle.getBrand()), vehicle.getModelTweddle(), "EN_US", new TweddleAsyncCallback<ArrayList<HowToVideo>, Exception>() {

                        @Override
                        public void success(ArrayList<HowToVideo> result) {
                            if (result != null) {
                                videoLoop:
                                for (HowToVideo v : result) {
                                    // Lowercased only for the keyword test; the file names below
                                    // use the original title.
                                    String title = v.getTitle().toLowerCase();
                                    //skip a url that is already queued
                                    for (FileDownloadPackage f : files) {
                                        if (f.getUrl().equals(v.getUrl())) {
                                            continue videoLoop;
                                        }
                                    }
                                    // Only videos whose title contains jack are queued, each as
                                    // two packages, the video and its thumbnail, named like
                                    // 2019-Car-Jack-Use.mp4 and 2019-Car-Jack-Use-Thumbnail.jpg.
                                    if (title.contains("jack")) {
                                        String videoName = vehicle.getYMMDisplayName() + "-" + v.getTitle() + ".mp4";
                                        videoName = videoName.replace(" ", "-");
                                        String thumbName = vehicle.getYMMDisplayName() + "-" + v.getTitle() + "-Thumbnail.jpg";
                                        thumbName = thumbName.replace(" ", "-");
                                        files.add(new FileDownloadPackage(v.getUrl(), videoName, directoryPath));
                                        files.add(new FileDownloadPackage(v.getThumbnail(), thumbName, directoryPath));
                                    }
                                }
                            }
                        }

                        @Override
                        public void complete() {
                            videoCount--;
                            downloadFiles();
                        }

                        @Override
                        public void failure(Exception error) {

                        }

                        @Override
                        public void start() {
                        }
                    });
        }
    }

    private void downloadFiles() {
        // Proceeds once both the publication and the video requests of every vehicle are done.
        if(videoCount == 0 && pubCount == 0) {
            //collect only the files not yet on disk
            ArrayList<FileDownloadPackage> filesToDownload = new ArrayList<>();
            for (FileDownloadPackage f : files) {
                File localFile = new File(f.getDirectory() + f.getFileName());
                //check if file exists
                if (!localFile.exists()) {
                    filesToDownload.add(f);
                }
            }
            // Runs once per batch, from whichever complete callback brings the last counter to
            // zero; files already on disk are left out, so repeating a batch downloads only what
            // is missing.
            TweddleClient.getInstance().getTweddleAuthenticatedInputStreamFinish(context, filesToDownload, null);
        }
    }
}
