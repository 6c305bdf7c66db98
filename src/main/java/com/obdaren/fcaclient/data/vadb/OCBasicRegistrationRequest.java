/*
 * Builds a basic registration body for an email and a brand string, paired with
 * RequestRegisterData instead of the RequestData used by the other request wrappers.
 */
package com.obdaren.fcaclient.data.vadb;

import android.app.Application;

public class OCBasicRegistrationRequest 
{
	Request ocBasicRegistrationRequest;
	
	
	/**
	 * Takes two brand inputs: the int feeds RequestRegisterData, while siebelBrand is stored as
	 * the Request's brand string.
	 */
	public OCBasicRegistrationRequest(Application application, int brand, String email, String siebelBrand) {
		super();
		ocBasicRegistrationRequest = new Request(email, siebelBrand);
		ocBasicRegistrationRequest.setData(new RequestRegisterData(application, brand));
	}
	
	public Request getRequest() {return ocBasicRegistrationRequest;}
	public void setRequest(Request ocBasicRegistrationRequest) {this.ocBasicRegistrationRequest = ocBasicRegistrationRequest;}

	public static class Request
	{
		RequestRegisterData ocRequestData;
		String emailID;
		String brand;
	
		public Request(String email, String brand)
		{
			super();
			// The parameter order is email then brand, matching the call in the outer constructor.
			this.brand = brand;
			this.emailID = email; 
		}
		
		public String getEmail() {return emailID;}
		public void setEmail(String emailID) {this.emailID = emailID;}
		public String getBrand() {return brand;}
		public void setBrand(String brand) {this.brand = brand;}
		public RequestRegisterData getData() {return ocRequestData;}
		public void setData(RequestRegisterData ocRequestData) {this.ocRequestData = ocRequestData;}
	}

}
