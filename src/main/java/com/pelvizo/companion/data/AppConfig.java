/*
 * Holds two integer settings, a flavor brand and an environment, as plain fields marked for Gson
 * with getters and setters; what the numbers mean is not defined here.
 */
package com.pelvizo.companion.data;

import com.google.gson.annotations.Expose;

/**
 * Configuration for the application: environment and flavor brand.
 */
public class AppConfig {
    @Expose
    int appFlavorBrand;
    @Expose
    int appEnvironment;

    public AppConfig() {
    }

    public int getAppFlavorBrand() {
        return appFlavorBrand;
    }

    public void setAppFlavorBrand(int appFlavorBrand) {
        this.appFlavorBrand = appFlavorBrand;
    }

    public int getAppEnvironment() {
        return appEnvironment;
    }

    public void setAppEnvironment(int appEnvironment) {
        this.appEnvironment = appEnvironment;
    }
}
