/*
 * Gson wrapper whose VSI_Service member carries the history status data; the accessors read and
 * replace it.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

public class ChryslerHistoryResponse
{

	ChryslerHistoryStatusData VSI_Service;

	public ChryslerHistoryResponse()
	{

	}

	public ChryslerHistoryStatusData getStatusData()
	{
		return VSI_Service;
	}

	public void setStatusData(ChryslerHistoryStatusData statusData)
	{
		this.VSI_Service = statusData;
	}
}
