/*
 * Holds one catalog entry's vehicle identity (year, brand, model, market and language), its file,
 * folder and MIME details, its version data, and its image and social links. All fields are
 * package-private with no setters and no constructor that assigns them, so they are filled from
 * outside the class. They are read through getters whose names often differ from the field names.
 */
package com.obdaren.tweddleclient.data;

import java.util.ArrayList;

public class TweddleCatalogItem {

    String accessories;
    String blog;
    String brand;
    String client;
    String facebook;
    String filename;
    String flickr;
    String folder;
    String gear;
    String hero_shot;
    String hero_shot_thumb;
    int id;
    String itemtype;
    String language;
    String market;
    String model;
    String mime;
    String model_display;
    String support;
    String timestamp;
    String twitter;
    String version;
    String version_force;
    String youtube;
    String brand_display;
    String year;

    /**
     * getDataModels returns this list itself, so changes to the returned list change this item.
     * The list is null when it was never filled.
     */
    ArrayList<String> data_models;

    /**
     * Several getter names differ from their fields: model is read by getModelName, blog by
     * getBlogURL, brand_display by getBrandDisplayName and version by getDatabaseVersion.
     */
    public String getModelName() {
        return model;
    }

    public String getClient() {
        return client;
    }

    public String getBlogURL() {
        return blog;
    }

    public String getBrandDisplayName() {
        return brand_display;
    }

    public String getDatabaseVersion() {
        return version;
    }

    /**
     * id is an int, so an unset id reads as 0, while an unset String field reads as null.
     */
    public int getTweddleId() {
        return id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTwitterURL() {
        return twitter;
    }

    public String getHeroShotThumbnailURL() {
        return hero_shot_thumb;
    }

    public String getVersionForce() {
        return version_force;
    }

    public String getGearImageURL() {
        return gear;
    }

    public String getFacebookURL() {
        return facebook;
    }

    public String getYoutubeURL() {
        return youtube;
    }

    public String getHeroShotURL() {
        return hero_shot;
    }

    public String getYear() {
        return year;
    }

    /**
     * model_display is kept apart from model, which getModelName returns.
     */
    public String getModelDisplayName() {
        return model_display;
    }

    public String getItemType() {
        return itemtype;
    }

    public String getSupportURL() {
        return support;
    }

    public ArrayList<String> getDataModels() {
        return data_models;
    }

    public String getAccessoriesImageURL() {
        return accessories;
    }

    public String getFolder() {
        return folder;
    }

    public String getFlickrURL() {
        return flickr;
    }

    public String getMarket() {
        return market;
    }

    public String getBrandName() {
        return brand;
    }

    public String getFilename() {
        return filename;
    }

    public String getLanguage() {
        return language;
    }

    public String getMimeType() {
        return mime;
    }

}
