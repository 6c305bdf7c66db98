/*
 * Builds the body for setting a user's dealer. The constructor wraps the user ID and dealer code
 * in a Request and attaches a RequestData built from the application and brand. The nested Request
 * exposes only data accessors, so the user ID and dealer code are fixed once built.
 */
package com.obdaren.fcaclient.data.vadb;

import android.app.Application;

public class SetDealerRequest
{
	Request setGlbDealerRequest;
	
	
	public SetDealerRequest(Application application, int brand, String userID, String dealerCode)
	{
		super();
		setGlbDealerRequest = new Request(userID, dealerCode);
		setGlbDealerRequest.setData(new RequestData(application, brand));
	}
	
	public Request getRequest() {return setGlbDealerRequest;}
	public void setRequest(Request setGlbDealerRequest) {this.setGlbDealerRequest = setGlbDealerRequest;}

	public static class Request
	{
		RequestData requestData;
		String userID;
		String dealerCode;

		public Request(String userID, String dealerCode) {
			super();
			this.userID = userID;
			this.dealerCode = dealerCode;
		}

		public void setData(RequestData requestData) {
			this.requestData = requestData;
		}

		public RequestData getData() {
			return requestData;
		}
	}

}
