/*
 * Read-only holder for a VIN verification result, together with an error code and an error
 * message.
 */
package com.obdaren.fcaclient.data.jeepwave;

public class JeepWaveStatusResponse {

    Boolean vinVerificationResponse;
    int errorCode;
    String errorMessage;

    /**
     * Returns the boxed field, so the result is null when no value was set, and unboxing it then
     * throws.
     */
    public Boolean isVerified() {
        return vinVerificationResponse;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
