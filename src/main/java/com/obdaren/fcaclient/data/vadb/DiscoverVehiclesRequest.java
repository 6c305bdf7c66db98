/*
 * Holds the body for discovering a user's vehicles. The outer object wraps a Request carrying only
 * the user ID, and the constructor then attaches a RequestData built from the application and
 * brand number.
 */
package com.obdaren.fcaclient.data.vadb;

import android.app.Application;

public class DiscoverVehiclesRequest
{
	Request discoverVehiclesRequest;
	
	
	public DiscoverVehiclesRequest(Application application, int brand, String userID) {
		super();
		discoverVehiclesRequest = new Request(userID);
		discoverVehiclesRequest.setData(new RequestData(application, brand));
	}
	
	public Request getRequest() {return discoverVehiclesRequest;}
	public void setRequest(Request discoverVehiclesRequest) {this.discoverVehiclesRequest = discoverVehiclesRequest;}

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
