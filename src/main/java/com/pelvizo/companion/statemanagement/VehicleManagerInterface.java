/*
 * Declares the per-vehicle contract: identity and display strings, flags for ownership, selection
 * and company use, one setter for the company-car flag, and a method that draws the vehicle
 * picture into supplied views.
 */
package com.pelvizo.companion.statemanagement;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.Serializable;

/**
 * Extending Serializable means an implementation, and every non-transient field it holds, must be
 * serializable for an instance to be written out.
 */
public interface VehicleManagerInterface extends Serializable {
    boolean isOwnedVehicle();
    boolean isCurrentlySelectedVehicle();
    boolean isCompanyCar();

    String getVIN();
    String getNickname();
    String getYear();
    String getModelDisplay();
    String getDateAquired();
    int getBrand();
    String getBrandDisplay();
    String getYMMDisplayName();

    boolean isCVPEnabled();
    boolean isVehicleImageCustom();
    String getModelAnalytics();
    String getModelTweddle();
    String getBodyModelValue();
    boolean isValidVINVehicle();

    void setIsCompanyCar(boolean isCompanyCar);

    void showVehicleImage(final Activity activity, final ImageView imageView, final Drawable drawable, final View brandImage);
}
