/*
 * Holds one entry of a dealer list: dealer code, location sequence, status, supported brand codes
 * and the detailed DealerObject records. The fields are filled by JSON parsing and exposed through
 * read-only getters.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import java.util.ArrayList;

public class DealerData {

    private String dealerCode;
    /**
     * Keeps "000" when the JSON has no such key, because Gson builds the object through the
     * no-argument constructor; an explicit JSON null still overwrites it.
     */
    private String locationSeq = "000";
    public String getDealerCode() {
        return dealerCode;
    }

    public String getLocationSeq() {
        return locationSeq;
    }

    public String getDealerStatus() {
        return dealerStatus;
    }

    public ArrayList<String> getSupportedBrands() {
        return supportedBrands;
    }

    public ArrayList<DealerObject> getDealerObjects() {
        return dealerObjects;
    }

    private String dealerStatus;
    private ArrayList<String> supportedBrands;
    private ArrayList<DealerObject> dealerObjects;
}
