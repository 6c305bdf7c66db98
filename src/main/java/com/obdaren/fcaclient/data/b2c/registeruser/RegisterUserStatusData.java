/*
 * Registration status data whose success flag, code and description may arrive under several key
 * spellings. Private getters fold the alternatives into one field on first use, and success is
 * computed once and cached.
 */
package com.obdaren.fcaclient.data.b2c.registeruser;

import com.obdaren.fcaclient.util.FCAApiRequestStatus;

public class RegisterUserStatusData extends FCAApiRequestStatus {

    String emailID;
    String token;
    /**
     * Gson fills status from a JSON boolean under this key and Status from a string under the
     * capitalised key; isStatus reconciles the two.
     */
    boolean status;
    String errorcode;
    String errordesc;
    String error_code;
    String error_desc;
    String Status;
    RegisterUserErrorData errors;

    Boolean ApiResponseSuccessful;

    /**
     * A string Status wins over the boolean: "failure" gives false, and any other value, such as
     * "success", gives true. Status is then cleared, so later calls return the stored boolean.
     */
    private boolean isStatus() {
        if(this.Status == null) {
            return this.status;
        }else if(this.Status.equals("failure")){
            this.status = false;
        }else{
            this.status = true;
        }
        this.Status = null;
        return this.status;
    }

    public String getToken() {
        return this.token;
    }

    public String getEmailID() {
        return this.emailID;
    }

    /**
     * Checks errorcode, then error_code, then the nested errors object, and copies the first
     * non-null value into errorcode.
     */
    private String getErrorcode() {
        if(this.errorcode != null)
            return this.errorcode;
        if (this.error_code != null){
            this.errorcode = error_code;
            this.error_code = null;
            return this.errorcode;
        }
        if(this.errors != null && this.errors.errorCode != null){
            this.errorcode = errors.errorCode;
            this.error_code = null;
            return this.errorcode;
        }
        return null;
    }

    /**
     * Uses the same precedence for descriptions: errordesc, then error_desc, then
     * errors.errorDesc.
     */
    private String getErrordesc() {
        if(this.errordesc != null)
            return this.errordesc;
        if(this.error_desc != null){
            this.errordesc = this.error_desc;
            this.error_desc = null;
            return this.errordesc;
        }
        if(this.errors != null && this.errors.errorDesc != null){
            this.errordesc = this.errors.errorDesc;
            this.error_desc = null;
            return this.errordesc;
        }
        return null;
    }
    @Override
    public boolean isApiResponseSuccessful() {
        if(ApiResponseSuccessful == null){
            ApiResponseSuccessful = isStatus();

        }
        return this.ApiResponseSuccessful;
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
