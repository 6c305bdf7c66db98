/*
 * One warranty coverage entry whose seven values are all text. The class has only getters, so its
 * fields can be set only by reflection, for example by Gson parsing; implementing Serializable
 * lets it pass through Java serialization.
 */
package com.obdaren.fcaclient.data.vadb;

import java.io.Serializable;

public class WarrantyCoverage implements Serializable {

    private String coverageCode;
    private String coverageFlag;
    private String typeOfCoverage;
    private String originalCoverage;
    private String deductible;
    private String expiration;
    private String remaining;

    public String getCoverageCode() {
        return coverageCode;
    }

    public String getCoverageFlag() {
        return coverageFlag;
    }

    public String getTypeOfCoverage() {
        return typeOfCoverage;
    }

    public String getOriginalCoverage() {
        return originalCoverage;
    }

    public String getDeductible() {
        return deductible;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getRemaining() {
        return remaining;
    }

}
