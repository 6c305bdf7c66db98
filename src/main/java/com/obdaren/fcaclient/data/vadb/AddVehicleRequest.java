/*
 * Builds the body for adding a vehicle to a user, identified either by VIN or by year, make and
 * model. Each constructor first fills the nested Request and then attaches a RequestData built
 * from the application and brand number. The outer object ends up holding one Request that carries
 * the user fields plus that data block. The identification path a constructor does not use is set
 * to empty strings, not left null.
 */
package com.obdaren.fcaclient.data.vadb;

import android.app.Application;

import com.obdaren.fcaclient.util.FCABrandTools;

public class AddVehicleRequest
{
	Request addVehiclesRequest;
	
	public AddVehicleRequest(Application application, int brand, String userID, String vin)
	{
		super();
		addVehiclesRequest = new Request(userID, vin);
		addVehiclesRequest.setData(new RequestData(application, brand));
	}
	public AddVehicleRequest(Application application, int brand, String userID, String year, int make, String model)
	{
		super();
		addVehiclesRequest = new Request(application, userID, year, make, model);
		addVehiclesRequest.setData(new RequestData(application, brand));
	}
	public Request getRequest() {return addVehiclesRequest;}
	public void setRequest(Request addVehiclesRequest) {this.addVehiclesRequest = addVehiclesRequest;}

	public static class Request
	{
		RequestData requestData;
		String userID;
		String vin;
		String year;
		String make;
		String model;
	
		public Request(String userID, String vin)
		{
			super();
			this.userID = userID;
			this.vin = vin;
			// Blank year, model and make mark this as a VIN-only request.
			this.year = "";
			this.model = "";
			this.make = "";
		}
		public Request(Application application, String userID, String year, int make, String model)
		{
			super();
			this.userID = userID;
			this.year = year;
			this.model = model;
			// The integer make code is turned into a brand name through FCABrandTools, so this
			// path stores a name, not the raw number.
			this.make = FCABrandTools.getBrandSimpleLCName(application, make);
			this.vin = "";
		}
		public String getUserID() {return userID;}
		public void setUserID(String userID) {this.userID = userID;}
		public String getVin() {return vin;}
		public void setVin(String vin) {this.vin = vin;}
		public String getYear() {return year;}
		public void setYear(String year) {this.year = year;}
		public String getMake() {return make;}
		public void setMake(String make) {this.make = make;}
		public String getModel() {return model;}
		public void setModel(String model) {this.model = model;}
		public RequestData getData() {return requestData;}
		public void setData(RequestData requestData) {this.requestData = requestData;}
	}

}
