/*
 * Holds one garage vehicle as a flat set of Gson-exposed fields and implements the app's vehicle
 * interface over them. A vehicle comes from one of three sources. The constructor or
 * updateWithVADBVehicleData takes a VADB record. makeYMMVehicle takes a year, model and brand.
 * makeOSSVehicle takes an online-service booking and builds on makeYMMVehicle. Display text is
 * built from the year, the brand display name and the model, and the getters fall back to other
 * fields when the stored text is empty. showVehicleImage chooses between the user's own picture
 * and Tweddle's model picture and loads the chosen one with Glide.
 */
package com.pelvizo.companion.data;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.gson.annotations.Expose;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.data.vadb.VADBVehicle;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.tweddleclient.TweddleClient;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;

/**
 * A vehicle of the user's garage, made from the VADB vehicle record (or, for a guest, from year,
 * model and brand). Kept on the device with the user (Gson, {@link Expose}d fields).
 */
public class PelvizoVehicleManager implements VehicleManagerInterface {
    private static final long serialVersionUID = 1L;

    @Expose String VIN;
    @Expose String nickname;
    @Expose String year;
    @Expose String modelDisplay;
    @Expose String dateAquired;
    @Expose int brand;
    @Expose String brandDisplay;
    @Expose String YMMDisplayName;
    @Expose boolean ownedVehicle;
    @Expose boolean currentlySelectedVehicle;
    @Expose boolean companyCar;
    @Expose boolean CVPEnabled;
    /**
     * Starts true, so a vehicle from the no-argument constructor counts as having a real VIN until
     * makeYMMVehicle clears the flag. Gson uses that constructor, so stored JSON that lacks this
     * field reads back as true.
     */
    @Expose boolean validVINVehicle = true;
    @Expose String imageId;
    @Expose String imageURL;
    @Expose String modelAnalytics;
    @Expose String modelTweddle;
    @Expose String bodyModelValue;

    /**
     * Used by makeYMMVehicle and by Gson when it reads a stored vehicle; the fields keep their
     * declared defaults.
     */
    public PelvizoVehicleManager() {
    }

    public PelvizoVehicleManager(VADBVehicle vehicle, PelvizoUserManager owner) {
        // The update's changed flag is dropped here, since a new vehicle has no earlier values to
        // compare with.
        updateWithVADBVehicleData(vehicle, owner);
    }

    /** A vehicle known by year, model and brand only (no real VIN). */
    static PelvizoVehicleManager makeYMMVehicle(Application app, String placeholderVin, String year, String model, int brand) {
        PelvizoVehicleManager vehicle = new PelvizoVehicleManager();
        // The placeholder goes into VIN, and validVINVehicle false tells readers such as the
        // dashboard not to show it or use it for VIN-based requests.
        vehicle.VIN = placeholderVin;
        vehicle.validVINVehicle = false;
        vehicle.year = year;
        vehicle.modelDisplay = model;
        // Without a VADB record, the analytics name and the body model take the same model text as
        // the display.
        vehicle.modelAnalytics = model;
        vehicle.bodyModelValue = model;
        vehicle.brand = brand;
        vehicle.brandDisplay = FCABrandTools.getBrandDisplayName(app, brand);
        // Built once here; for year "2019", brand display "Brandname" and model "Sport" the name
        // is "2019 Brandname Sport".
        vehicle.YMMDisplayName = year + " " + vehicle.brandDisplay + " " + model;
        return vehicle;
    }

    /** The vehicle a guest booked an online service appointment for. */
    public static PelvizoVehicleManager makeOSSVehicle(Application app, OSSVehicle ossVehicle) {
        // A missing year or model becomes an empty string, while a missing make passes null to the
        // brand lookup. With no year the name starts with a space, as in " Brandname Sport".
        String year = ossVehicle.getYear() == null ? "" : ossVehicle.getYear().getName();
        String make = ossVehicle.getMake() == null ? null : ossVehicle.getMake().getName();
        String model = ossVehicle.getModel() == null ? "" : ossVehicle.getModel().getName();
        PelvizoVehicleManager vehicle = makeYMMVehicle(app, ossVehicle.getVin(), year, model, FCABrandTools.getFCABrandFromSimpleName(app, make));
        // Must come after makeYMMVehicle, which sets the flag to false; the VIN of a booked
        // vehicle is taken as real.
        vehicle.validVINVehicle = true;
        vehicle.companyCar = ossVehicle.isCompanyCar;
        return vehicle;
    }

    /**
     * Takes the values of a fresh VADB record; returns whether any value changed.
     */
    public boolean updateWithVADBVehicleData(VADBVehicle vehicle, PelvizoUserManager owner) {
        Application app = PelvizoApp.getInstance();
        // The name plate description wins when it is non-empty; otherwise the plain model name is
        // shown.
        String freshModel = !TextUtils.isEmpty(vehicle.getNamePlateDesc()) ? vehicle.getNamePlateDesc() : vehicle.getModel();
        // Spaces in the make become underscores before the lookup, so "Alfa Romeo" is looked up as
        // "Alfa_Romeo".
        int freshBrand = FCABrandTools.getFCABrandFromSimpleName(app, vehicle.getMake() == null ? null : vehicle.getMake().replace(' ', '_'));
        // Whatever the lookup returned, a make of Alfa Romeo in any letter case ends up as brand
        // 2.
        if ("Alfa Romeo".equalsIgnoreCase(vehicle.getMake())) {
            freshBrand = 2;
        }
        String freshBrandDisplay = FCABrandTools.getBrandDisplayName(app, freshBrand);
        String freshImageId = null;
        String freshImageURL = null;
        // Only the first image counts. No images, or a null list, give a null id and URL, so
        // isVehicleImageCustom becomes false.
        if (vehicle.getImages() != null && !vehicle.getImages().isEmpty()) {
            freshImageId = vehicle.getImages().get(0).getImageId();
            freshImageURL = vehicle.getImages().get(0).getImageURL();
        }

        // Compared before the assignments below overwrite the fields; after them every comparison
        // would match. TextUtils.equals treats two nulls as equal. brandDisplay, YMMDisplayName
        // and the selection flag are not compared, so a change in them alone does not make the
        // result true.
        boolean changed = !TextUtils.equals(VIN, vehicle.getVin())
                || !TextUtils.equals(nickname, vehicle.getNickName())
                || !TextUtils.equals(year, vehicle.getYear())
                || !TextUtils.equals(modelDisplay, freshModel)
                || !TextUtils.equals(dateAquired, vehicle.getDateAquired())
                || brand != freshBrand
                || ownedVehicle != vehicle.isOwnedVehicle()
                || CVPEnabled != vehicle.isCVPEnabled()
                || validVINVehicle != vehicle.isValidVINVehicle()
                || !TextUtils.equals(imageId, freshImageId)
                || !TextUtils.equals(imageURL, freshImageURL)
                || !TextUtils.equals(modelAnalytics, vehicle.getModel())
                || !TextUtils.equals(bodyModelValue, vehicle.getBodyModel() == null || vehicle.getBodyModel().isEmpty() ? null : vehicle.getBodyModel().get(0).getValue());

        VIN = vehicle.getVin();
        nickname = vehicle.getNickName();
        year = vehicle.getYear();
        modelDisplay = freshModel;
        modelAnalytics = vehicle.getModel();
        // The first body model's value, or null when the list is null or empty; this is the same
        // expression the comparison used.
        bodyModelValue = vehicle.getBodyModel() == null || vehicle.getBodyModel().isEmpty() ? null : vehicle.getBodyModel().get(0).getValue();
        dateAquired = vehicle.getDateAquired();
        brand = freshBrand;
        brandDisplay = freshBrandDisplay;
        // Rebuilt on every update, so any text set through setYMMDisplayname is replaced here.
        YMMDisplayName = year + " " + brandDisplay + " " + modelDisplay;
        ownedVehicle = vehicle.isOwnedVehicle();
        CVPEnabled = vehicle.isCVPEnabled();
        validVINVehicle = vehicle.isValidVINVehicle();
        imageId = freshImageId;
        imageURL = freshImageURL;
        // Without an owner the selection flag keeps its last value; with an owner, a null VIN is
        // never selected.
        if (owner != null) {
            currentlySelectedVehicle = VIN != null && VIN.equals(owner.currentVehicleVIN);
        }
        return changed;
    }

    @Override
    public boolean isOwnedVehicle() {
        return ownedVehicle;
    }

    public void setOwnedVehicle(boolean ownedVehicle) {
        this.ownedVehicle = ownedVehicle;
    }

    @Override
    public boolean isCurrentlySelectedVehicle() {
        return currentlySelectedVehicle;
    }

    void setCurrentlySelectedVehicle(boolean currentlySelectedVehicle) {
        this.currentlySelectedVehicle = currentlySelectedVehicle;
    }

    @Override
    public boolean isCompanyCar() {
        return companyCar;
    }

    @Override
    public void setIsCompanyCar(boolean isCompanyCar) {
        this.companyCar = isCompanyCar;
    }

    @Override
    public String getVIN() {
        return VIN;
    }

    public void setVIN(String VIN) {
        this.VIN = VIN;
    }

    /** The nickname, or the year/make/model text when there is none. */
    @Override
    public String getNickname() {
        // A null nickname and an empty one both fall back to the year/make/model text.
        return TextUtils.isEmpty(nickname) ? getYMMDisplayName() : nickname;
    }

    public void setVehicleNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    @Override
    public String getModelDisplay() {
        return modelDisplay;
    }

    public void setModelDisplay(String modelDisplay) {
        this.modelDisplay = modelDisplay;
    }

    @Override
    public String getDateAquired() {
        return dateAquired;
    }

    @Override
    public int getBrand() {
        return brand;
    }

    public void setBrand(int brand) {
        this.brand = brand;
    }

    @Override
    public String getBrandDisplay() {
        return brandDisplay;
    }

    public void setBrandDisplay(String brandDisplay) {
        this.brandDisplay = brandDisplay;
    }

    @Override
    public String getYMMDisplayName() {
        // An empty stored name is rebuilt from the fields; string concatenation prints a null
        // field as "null".
        if (TextUtils.isEmpty(YMMDisplayName)) {
            return year + " " + brandDisplay + " " + modelDisplay;
        }
        return YMMDisplayName;
    }

    public void setYMMDisplayname(String YMMDisplayName) {
        this.YMMDisplayName = YMMDisplayName;
    }

    @Override
    public boolean isCVPEnabled() {
        return CVPEnabled;
    }

    @Override
    public boolean isVehicleImageCustom() {
        // Any non-empty URL counts as custom. clearCustomImage empties it and so switches the
        // picture back to Tweddle's.
        return !TextUtils.isEmpty(imageURL);
    }

    /** The address of the user's own picture of the vehicle, or null. */
    public String getUserVehicleImageUrl() {
        return imageURL;
    }

    /** Tweddle's picture of this year, brand and model. */
    public String getTweddleVehicleImageUrl() {
        PelvizoApp app = PelvizoApp.getInstance();
        // Returns null when the app instance is missing or the year or model name is empty;
        // getModelTweddle already falls back to modelDisplay.
        if (app == null || TextUtils.isEmpty(year) || TextUtils.isEmpty(getModelTweddle())) {
            return null;
        }
        return TweddleClient.getTweddleYMMHeroShotUrl(app.getTweddleEnvironment(), app, year,
                FCABrandTools.getBrandTweddleName(app, brand), getModelTweddle());
    }

    public String getImageId() {
        return imageId;
    }

    void clearCustomImage() {
        imageId = null;
        imageURL = null;
    }

    @Override
    public String getModelAnalytics() {
        return modelAnalytics;
    }

    /** Tweddle's name of the model, else the displayed model. */
    @Override
    public String getModelTweddle() {
        return TextUtils.isEmpty(modelTweddle) ? modelDisplay : modelTweddle;
    }

    public void setModelTweddle(String modelTweddle) {
        this.modelTweddle = modelTweddle;
    }

    @Override
    public String getBodyModelValue() {
        return bodyModelValue;
    }

    @Override
    public boolean isValidVINVehicle() {
        return validVINVehicle;
    }

    public void setValidVINVehicle(boolean validVINVehicle) {
        this.validVINVehicle = validVINVehicle;
    }

    /**
     * Shows the user's own picture of the vehicle, else Tweddle's picture of the model; the given
     * drawable or the brand's default picture stands in while loading and when neither loads.
     * brandImage, when given, shows only without the user's own picture.
     */
    @Override
    public void showVehicleImage(final Activity activity, final ImageView imageView, final Drawable drawable, final View brandImage) {
        showVehicleImage(activity, imageView, drawable, brandImage, 0);
    }

    /** As above, with the picture's corners rounded by cornerRadius pixels (0 = square). */
    public void showVehicleImage(final Activity activity, final ImageView imageView, final Drawable drawable, final View brandImage, final int cornerRadius) {
        // Nothing is loaded into a missing view or for an activity that is finishing.
        if (activity == null || imageView == null || activity.isFinishing()) {
            return;
        }
        // A caller's drawable takes precedence over the brand's default picture.
        Drawable fallback = drawable != null ? drawable : ContextCompat.getDrawable(activity, BrandUtil.getDefaultBrandImage(brand));
        // The choice rests on imageURL alone. When a user picture fails to load, the fallback
        // shows and Tweddle's picture is not tried.
        String url = isVehicleImageCustom() ? imageURL : getTweddleVehicleImageUrl();
        if (brandImage != null) {
            brandImage.setVisibility(isVehicleImageCustom() ? View.GONE : View.VISIBLE);
        }
        if (TextUtils.isEmpty(url)) {
            // Clearing cancels any earlier Glide request for this view, so a load that is still
            // running cannot replace the fallback set next.
            Glide.with(activity).clear(imageView);
            imageView.setImageDrawable(fallback);
            return;
        }
        // The same fallback serves as the placeholder while loading and as the error image.
        RequestBuilder<Drawable> request = Glide.with(activity).load(url).placeholder(fallback).error(fallback);
        // A radius of zero or less leaves the picture square.
        if (cornerRadius > 0) {
            request = request.transform(new RoundedCorners(cornerRadius));
        }
        request.into(imageView);
    }
}
