package com.obdaren.fcaclient.data.vadb;

import android.app.Application;

import com.obdaren.fcaclient.util.FCABrandTools;

/**
 * The requestData block of a VADB request: the brand's consumer app id, locale and the
 * dataSizeKey the client computes over the request's fields.
 */
public class RequestData
{
	String consumerAppID;
	String country = "us";
	String language = "en";
	String dataSizeKey;

	public RequestData(Application application, int brand)
	{
		consumerAppID = FCABrandTools.getBrandAppId(application, brand);
	}

	public String getConsumerAppID() {return consumerAppID;}
	public void setDataSizeKey(String dataSizeKey) {this.dataSizeKey = dataSizeKey;}
}
