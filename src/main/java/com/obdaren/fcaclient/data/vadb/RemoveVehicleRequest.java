/*
 * Builds the body for removing a vehicle from a user. The constructor creates a Request holding
 * the user ID and VIN, then attaches a RequestData built from the application and brand number.
 * Unlike the add-vehicle request, only the VIN identifies the vehicle, with no year, make or model
 * path.
 */
package com.obdaren.fcaclient.data.vadb;

import android.app.Application;

public class RemoveVehicleRequest
{
	Request removeVehiclesRequest;
	
	
	public RemoveVehicleRequest(Application application, int brand, String userID, String vin)
	{
		super();
		removeVehiclesRequest = new Request(userID, vin);
		removeVehiclesRequest.setData(new RequestData(application, brand));
	}
	
	public Request getRequest() {return removeVehiclesRequest;}
	public void setRequest(Request removeVehiclesRequest) {this.removeVehiclesRequest = removeVehiclesRequest;}

	public static class Request
	{
		RequestData requestData;
		String userID;
		String vin;
	
		public Request(String userID, String vin)
		{
			super();
			this.userID = userID;
			this.vin = vin;
		}
		public String getUserID() {return userID;}
		public void setUserID(String userID) {this.userID = userID;}
		public String getVin() {return vin;}
		public void setVin(String vin) {this.vin = vin;}
		public RequestData getData() {return requestData;}
		public void setData(RequestData requestData) {this.requestData = requestData;}
	}

}
