/*
 * Holds one API error as a code and a description; DealerStatusData reports only the first entry.
 */
package com.obdaren.fcaclient.data.brand.dealer;

public class DealerError {
    String errorCode;
    String errorDesc;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
