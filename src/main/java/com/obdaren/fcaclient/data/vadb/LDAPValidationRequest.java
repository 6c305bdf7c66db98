/*
 * Builds an LDAP validation body for an email, where the flag picks plain validation (1) or forgot
 * password (2). The constructor creates the Request and an empty header list, then attaches a
 * RequestData built from the application and brand.
 */
package com.obdaren.fcaclient.data.vadb;

import android.app.Application;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class LDAPValidationRequest 
{
	/**
	 * Flag limits at compile time which strings may be passed for flag.
	 */
	@StringDef({FLAG_VALIDATE, FLAG_FORGOT_PASSWORD})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Flag {}
	public static final String FLAG_VALIDATE = "1";
	public static final String FLAG_FORGOT_PASSWORD = "2";
	
	/**
	 * This wrapper has no setRequest, so the Request reference is fixed after construction.
	 */
	Request ldapValRequest;
	ArrayList<Object> header;
	
	
	public LDAPValidationRequest(Application application, int brand, String email, @Flag String flag) {
		super();
		ldapValRequest = new Request(email, flag);
		header = new ArrayList<>();
		ldapValRequest.setData(new RequestData(application, brand));
	}
	
	public Request getRequest() {return ldapValRequest;}

	public static class Request
	{
		RequestData requestData;
		String email;
		String flag;
	
		public Request(String email, @Flag String flag)
		{
			super();
			this.email = email;
			this.flag = flag;
		}
		
		public RequestData getData() {return requestData;}
		public void setData(RequestData requestData) {this.requestData = requestData;}
	}

}
