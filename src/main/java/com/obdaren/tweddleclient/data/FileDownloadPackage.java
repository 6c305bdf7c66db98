/*
 * Carries a download's source URL, target file name and directory as a Serializable value with no
 * setters, so it can travel inside intents or bundles.
 */
package com.obdaren.tweddleclient.data;

import java.io.Serializable;

public class FileDownloadPackage implements Serializable {

    private String url;
    private String fileName;
    private String directory;

    public FileDownloadPackage(String url, String fileName, String directory) {
        this.url = url;
        this.fileName = fileName;
        this.directory = directory;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirectory() {
        return directory;
    }
}
