/*
 * Holds an error returned by the service and accepts both camel-case and dashed JSON keys for the
 * code and the description.
 */
package com.obdaren.fcaclient.data.vadb;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class Error 
{
	String errorCode;
	@SerializedName("error-code")
	String errorCodeDash;
	String errorDesc;
	@SerializedName("error-desc")
	String errorDescDash;
	String status;
	

	/**
	 * Falls back to the dashed-key value when errorCode is null or empty, and moves it rather than
	 * copying it. The first call copies error-code into errorCode and clears errorCodeDash, and
	 * later calls return that copy.
	 */
	public String getCode() 
	{
		if(TextUtils.isEmpty(errorCode))
			{
				errorCode = errorCodeDash;
				errorCodeDash = null;
			}
			return errorCode;		
	
	}
	public void setCode(String errorCode) {this.errorCode = errorCode;}
	
	/**
	 * Same fallback and move as getCode, applied to the description.
	 */
	public String getDesc() 
	{
		if(TextUtils.isEmpty(errorDesc))
			{
			errorDesc =  errorDescDash;
			errorDescDash = null;
			}
		return errorDesc;
	}
	public void setDesc(String errorDesc) {this.errorDesc = errorDesc;}
	
	public String getStatus() {return status;}
	public void setStatus(String status) {this.status = status;}

}
