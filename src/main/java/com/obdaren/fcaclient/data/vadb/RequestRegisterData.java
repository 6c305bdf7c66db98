package com.obdaren.fcaclient.data.vadb;

import android.app.Application;

import com.obdaren.fcaclient.util.FCABrandTools;

/**
 * The request data block of a registration request. Like RequestData, but the consumer app id
 * is the brand's registration id.
 */
public class RequestRegisterData
{
	String consumerAppID;
	String country = "us";
	String language = "en";
	String dataSizeKey;

	public RequestRegisterData(Application application, int brand)
	{
		consumerAppID = FCABrandTools.getRegistrationBrandAppId(application, brand);
	}

	public String getConsumerAppID() {return consumerAppID;}
	public void setDataSizeKey(String dataSizeKey) {this.dataSizeKey = dataSizeKey;}
}
