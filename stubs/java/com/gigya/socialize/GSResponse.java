// Stand-in for the Gigya Android SDK (com.gigya.socialize): the answer to a request, an error
// code (0 = success), its message and the data object.
package com.gigya.socialize;

public class GSResponse {
    private final int errorCode;
    private final String errorMessage;
    private final GSObject data;

    public GSResponse(int errorCode, String errorMessage, GSObject data) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data == null ? new GSObject() : data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public GSObject getData() {
        return data;
    }
}
