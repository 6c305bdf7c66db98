/*
 * Holds the body for a backend update call for one user. The outer object wraps a Request carrying
 * the user ID, and the constructor then attaches a RequestData built from the application and
 * brand number.
 */
package com.obdaren.fcaclient.data.vadb;

import android.app.Application;

public class BackendUpdateRequest
{
	Request backendUpdationRequest;
	
	
	public BackendUpdateRequest(Application application, int brand, String userID) {
		super();
		backendUpdationRequest = new Request(userID);
		backendUpdationRequest.setData(new RequestData(application, brand));
	}
	
	public Request getRequest() {return backendUpdationRequest;}
	public void setRequest(Request backendUpdationRequest) {this.backendUpdationRequest = backendUpdationRequest;}

	public static class Request
	{
		RequestData requestData;
		String userID;
	
		public Request(String userID)
		{
			super();
			this.userID = userID;
		}
		public String getUserID() {return userID;}
		public void setUserID(String userID) {this.userID = userID;}
		public RequestData getData() {return requestData;}
		public void setData(RequestData requestData) {this.requestData = requestData;}
	}

}
