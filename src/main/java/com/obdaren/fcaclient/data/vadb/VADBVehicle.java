/*
 * Describes one vehicle in a user's account as Gson parses it from JSON, with field names used as
 * keys and every scalar value kept as a string. Flags such as coinFlag and cvpEnabled hold text
 * like "T", and three helpers turn coinFlag, cvpEnabled and the source field into booleans. The
 * nested Image class holds per-vehicle image entries, and the SOURCE_ constants list codes that
 * the source field can be compared with.
 */
package com.obdaren.fcaclient.data.vadb;

import java.util.ArrayList;

public class VADBVehicle {

    /**
     * isValidVINVehicle compares vehcileSource with the same text as SOURCE_USER_ADDED_YMM written
     * as a literal, so changing that constant does not change that check.
     */
    public static final String SOURCE_COIN = "COIN";
    public static final String SOURCE_SXM = "SXM";
    public static final String SOURCE_CVP = "CVP";
    public static final String SOURCE_USER_ADDED_YMM = "ADDYMMBYUSER";
    public static final String SOURCE_USER_ADDED_VIN = "ADDVINBYUSER";

    private String vin;
    private String sequence;
    private String ownerId;
    /**
     * A single image id kept apart from the images list; nothing in this class links the two.
     */
    private String imageID;
    private String assignDealer;
    private String nickName;
    private String ymmStat;
    /**
     * The field and its accessors keep the spelling vehcileSource, which is also the JSON key Gson
     * reads, so renaming the field would stop it from being filled.
     */
    private String vehcileSource;
    private String radio;
    private String vehAdditionalSrc;
    private String viaMobile;
    /**
     * Gson fills this from the key "placeHolder". It is exposed only through getBodyModel and
     * setBodyModel.
     */
    private ArrayList<PlaceHolderItem> placeHolder;
    /**
     * Year is text, not a number, as with every scalar field here; callers must parse it
     * themselves if they need arithmetic.
     */
    private String year;
    private String anCapable;
    private String color;
    private String cvpSource;
    /**
     * Text flag read by isOwnedVehicle; only "T" in either case counts as set.
     */
    private String coinFlag;
    /**
     * Each entry maps the keys imageToken, imageId and imageURL.
     */
    private ArrayList<Image> images;
    private String phev;
    private String cvpCapable;
    private String bevCapable;
    private String navigation;
    /**
     * Sales codes arrive as a JSON array of strings.
     */
    private ArrayList<String> salesCodes;
    private String isMgr;
    private String vehicleID;
    private String bevEnabled;
    private String cvpEnabled;
    private String model;
    private String namePlateDesc;
    /**
     * The key is spelled "dateAquired", matching the field name.
     */
    private String dateAquired;
    private String doNotShow;
    private String anEnabled;
    private String dealerSrcCode;
    private String prfDealerCode;
    private String hasOwner;
    private String make;
    private String bevSource;
    /**
     * Filled from "userID" with a capital ID; VehicleImageUpdateModel uses the same key, while
     * VehicleNickNameModel uses "userid".
     */
    private String userID;

    /**
     * True only for coinFlag "T" or "t"; null, empty or any other text gives false.
     */
    public boolean isOwnedVehicle() {
        return "T".equalsIgnoreCase(coinFlag);
    }

    /**
     * Same rule as isOwnedVehicle, applied to cvpEnabled; the other enabled and capable fields
     * have no such helper and stay raw strings.
     */
    public boolean isCVPEnabled() {
        return "T".equalsIgnoreCase(cvpEnabled);
    }

    /**
     * Inverse test: only a source equal to "ADDYMMBYUSER" in any case returns false; null, empty
     * or any other source, such as "ADDVINBYUSER" or "COIN", returns true.
     */
    public boolean isValidVINVehicle() {
        return !("ADDYMMBYUSER".equalsIgnoreCase(vehcileSource));
    }

    public VADBVehicle() {
    }

    public String getVehcileSource() {
        return vehcileSource;
    }

    public void setVehcileSource(String vehcileSource) {
        this.vehcileSource = vehcileSource;
    }

    public String getBevCapable() {
        return bevCapable;
    }

    public void setBevCapable(String bevCapable) {
        this.bevCapable = bevCapable;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getYmmStat() {
        return ymmStat;
    }

    public void setYmmStat(String ymmStat) {
        this.ymmStat = ymmStat;
    }

    public String getNamePlateDesc() {
        return namePlateDesc;
    }

    public void setNamePlateDesc(String namePlateDesc) {
        this.namePlateDesc = namePlateDesc;
    }

    public String getAnEnabled() {
        return anEnabled;
    }

    public void setAnEnabled(String anEnabled) {
        this.anEnabled = anEnabled;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getCoinFlag() {
        return coinFlag;
    }

    public void setCoinFlag(String coinFlag) {
        this.coinFlag = coinFlag;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVehAdditionalSrc() {
        return vehAdditionalSrc;
    }

    public void setVehAdditionalSrc(String vehAdditionalSrc) {
        this.vehAdditionalSrc = vehAdditionalSrc;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getViaMobile() {
        return viaMobile;
    }

    public void setViaMobile(String viaMobile) {
        this.viaMobile = viaMobile;
    }

    public String getCvpEnabled() {
        return cvpEnabled;
    }

    public void setCvpEnabled(String cvpEnabled) {
        this.cvpEnabled = cvpEnabled;
    }

    public String getDateAquired() {
        return dateAquired;
    }

    public void setDateAquired(String dateAquired) {
        this.dateAquired = dateAquired;
    }

    public String getHasOwner() {
        return hasOwner;
    }

    public void setHasOwner(String hasOwner) {
        this.hasOwner = hasOwner;
    }

    /**
     * Returns the stored list itself, not a copy, so edits by the caller change this vehicle.
     */
    public ArrayList<String> getSalesCodes() {
        return salesCodes;
    }

    public void setSalesCodes(ArrayList<String> salesCodes) {
        this.salesCodes = salesCodes;
    }

    public String getPrfDealerCode() {
        return this.prfDealerCode;
    }

    public void setPrfDealerCode(String prfDealerCode) {
        this.prfDealerCode = prfDealerCode;
    }

    public String getVehicleID() {
        return vehicleID;
    }

    public void setVehicleID(String vehicleID) {
        this.vehicleID = vehicleID;
    }

    public String getDealerSrcCode() {
        return dealerSrcCode;
    }

    public void setDealerSrcCode(String dealerSrcCode) {
        this.dealerSrcCode = dealerSrcCode;
    }

    public String getBevEnabled() {
        return bevEnabled;
    }

    public void setBevEnabled(String bevEnabled) {
        this.bevEnabled = bevEnabled;
    }

    public String getBevSource() {
        return bevSource;
    }

    public void setBevSource(String bevSource) {
        this.bevSource = bevSource;
    }

    public String getPhev() {
        return phev;
    }

    public void setPhev(String phev) {
        this.phev = phev;
    }

    public String getDoNotShow() {
        return doNotShow;
    }

    public void setDoNotShow(String doNotShow) {
        this.doNotShow = doNotShow;
    }

    public String getCvpSource() {
        return cvpSource;
    }

    public void setCvpSource(String cvpSource) {
        this.cvpSource = cvpSource;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getAnCapable() {
        return anCapable;
    }

    public void setAnCapable(String anCapable) {
        this.anCapable = anCapable;
    }

    public String getImageID() {
        return imageID;
    }

    public void setImageID(String imageID) {
        this.imageID = imageID;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getNavigation() {
        return navigation;
    }

    public void setNavigation(String navigation) {
        this.navigation = navigation;
    }

    public String getAssignDealer() {
        return assignDealer;
    }

    public void setAssignDealer(String assignDealer) {
        this.assignDealer = assignDealer;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    /**
     * Returns the stored list; null when the JSON had no images key.
     */
    public ArrayList<Image> getImages() {
        return images;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public String getRadio() {
        return radio;
    }

    public void setRadio(String radio) {
        this.radio = radio;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getIsMgr() {
        return isMgr;
    }

    public void setIsMgr(String isMgr) {
        this.isMgr = isMgr;
    }

    public String getCvpCapable() {
        return cvpCapable;
    }

    public void setCvpCapable(String cvpCapable) {
        this.cvpCapable = cvpCapable;
    }

    /**
     * Returns the list Gson filled from "placeHolder", which is null if that key was absent.
     */
    public ArrayList<PlaceHolderItem> getBodyModel() {
        return placeHolder;
    }

    /**
     * The setter for placeHolder.
     */
    public void setBodyModel(ArrayList<PlaceHolderItem> placeHolder) {
        this.placeHolder = placeHolder;
    }

    /**
     * Image entry of a vehicle; the field is imageId with a lower-case d, so the JSON key must be
     * "imageId" even though the setter's parameter is named imageID.
     */
    public static class Image {
        private String imageToken;
        private String imageId;
        private String imageURL;

        public String getImageToken() {
            return imageToken;
        }

        public void setImageToken(String imageToken) {
            this.imageToken = imageToken;
        }

        public String getImageId() {
            return imageId;
        }

        public void setImageId(String imageID) {
            this.imageId = imageID;
        }

        public String getImageURL() {
            return imageURL;
        }

        public void setImageURL(String imageURL) {
            this.imageURL = imageURL;
        }

    }

}
