/*
 * Maps an XML Result element from an image update call through Simple XML. Status, Code and
 * Message are all optional, so a missing element leaves its field null.
 */
package com.obdaren.fcaclient.data.vadb;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="Result")
public class ImageUpdateResponse {

    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_ERROR = "ERROR";

    @Element(required=false)
    String Status;
    @Element(required=false)
    String Code;
    @Element(required=false)
    String Message;


    /**
     * Compares from the constant side and ignores case, so a null Status returns false instead of
     * throwing, and success and Success both count.
     */
    public boolean isSuccessful() {
        // safe comparison
        return STATUS_SUCCESS.equalsIgnoreCase(Status);
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }
}
