/*
 * Holds the parsed service contract response and maps its differently spelled error fields onto
 * the status methods of FCAApiRequestStatus. Gson fills each field by its own name, so error_code,
 * errorcode and Error_Code each catch a different key spelling. getErrorcode and getErrordesc
 * return the first non-null value in a fixed order, move it into errorcode or errordesc, and clear
 * the source field.
 */
package com.obdaren.fcaclient.data.brand.servicecontract;

import com.obdaren.fcaclient.util.FCAApiRequestStatus;

import java.util.ArrayList;

/**
 * Data structure for the ServiceContract status JSON object from The ServiceContract Service api.
 */
public class ServiceContractStatusData extends FCAApiRequestStatus {
    String error_code;
    String errorcode;
    String error_desc;
    String errordesc;

    ArrayList<ServiceContractItem> contract_summary;

    String Error_Desc;
    String Error_Code;
    Boolean APIresponseSuccessful;

    private String getErrorcode() {
        if (errorcode != null) {
            return errorcode;
        }
        if (error_code != null) {
            errorcode = error_code;
            error_code = null;
            return errorcode;
        }
        if (Error_Code != null) {
            errorcode = Error_Code;
            Error_Code = null;
            return errorcode;
        }
        return null;
    }

    public String getErrordesc() {
        if (errordesc != null) {
            return errordesc;
        }
        if (error_desc != null) {
            errordesc = error_desc;
            error_desc = null;
            return errordesc;
        }
        if (Error_Desc != null) {
            errordesc = Error_Desc;
            Error_Desc = null;
            return errordesc;
        }
        return null;
    }

    public ArrayList<ServiceContractItem> getContracts() {
        return contract_summary;
    }

    @Override
    public boolean isApiResponseSuccessful() {
        // Code "0" in any letter case gives true, and any other code or no code at all gives
        // false. The cached result is kept even if the fields change later, and a value Gson
        // already set here is returned as it is.
        if (APIresponseSuccessful == null) {
            APIresponseSuccessful = "0".equalsIgnoreCase(getErrorcode());
        }
        return APIresponseSuccessful;
    }

    @Override
    public String getResponseCode() {
        return getErrorcode();
    }

    @Override
    public String getResponseDescMessage() {
        return getErrordesc();
    }

}
