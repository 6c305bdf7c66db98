/*
 * Builds a profile fetch body for one user. The constructor makes a Request from the user ID and
 * any number of one-letter result type codes, then attaches a RequestData built from the
 * application and brand. The codes are joined into one string, so asking for PROFILE and VEHICLES
 * yields UV.
 */
package com.obdaren.fcaclient.data.vadb;

import android.app.Application;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class GetProfileRequest
    {
	Request OCGetProfileDataRequest;
	
	public GetProfileRequest(Application application, int brand,  String userID, String ... resultType)
	{
		super();
		OCGetProfileDataRequest = new Request(userID, resultType);
		OCGetProfileDataRequest.setData(new RequestData(application, brand));
	}
	
	public Request getRequest() {return OCGetProfileDataRequest;}
	public void setRequest(Request request) {OCGetProfileDataRequest = request;}

	
	public static class Request
	{
		public static final String PROFILE = "U";
		public static final String VEHICLES = "V";
		public static final String MANAGERS = "M";
		public static final String NOTIFICATIONS = "N";
		public static final String BLOCKED = "B";
		public static final String IMAGES = "I";

		/**
		 * Type limits at compile time, through lint, which strings callers may pass as result
		 * types, and it is not kept at runtime.
		 */
		@StringDef({PROFILE, VEHICLES, MANAGERS, NOTIFICATIONS, BLOCKED, IMAGES})
		@Retention(RetentionPolicy.SOURCE)
		public @interface Type {}

		RequestData requestData;
		String userID;	
		String resultType;

		public Request(String userID, @Type String ... resultType)
		{
			super();
			this.userID = userID;
			setResultTypeString(resultType);
		}
		
		public String getUserID() {return userID;}
		public void setUserID(String userID) {this.userID = userID;}
		public String getResultTypeString() {return resultType;}
		/**
		 * Declared final because the constructor calls it, so a subclass cannot override it and
		 * run before its own fields are set.
		 */
		public final void setResultTypeString(@Type String ... resultType)
		{
			StringBuilder sbType = new StringBuilder();


			// A null or empty varargs array leaves resultType as an empty string, not null. Types
			// are appended in the given order with no separator, so duplicates repeat: V, V gives
			// VV.
			if(resultType!=null && resultType.length > 0)
			{
				for(String type : resultType)
					sbType.append(type);
			}
			
			this.resultType = sbType.toString();
		}
		public RequestData getData() {return requestData;}
		public void setData(RequestData requestData) {this.requestData = requestData;}
	}

}
