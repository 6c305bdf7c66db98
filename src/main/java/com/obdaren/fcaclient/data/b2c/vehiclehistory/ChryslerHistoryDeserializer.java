/*
 * Builds a Gson that knows the custom history-object adapter, the labor adapter and the dashed
 * month-day-year date format. It parses the service history reply into its wrapper and returns the
 * status data under VSI_Service, or null for a null reply.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import com.obdaren.fcaclient.util.FCAApiResponseDeserializer;
import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.Date;

public class ChryslerHistoryDeserializer implements FCAApiResponseDeserializer<ChryslerHistoryStatusData>
{
	@Override
	public ChryslerHistoryStatusData getApiResponseObject(final String apiResponse) throws JsonParseException
	{
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(ChryslerHistoryObject.class, new ChryslerHistoryObject.Deserializer());
		gsonBuilder.registerTypeAdapter(ChryslerHistoryItemLabor.class, new ChryslerHistoryItemLabor.Deserializer());
		// Dates that this Gson parses directly use the dashed month-day-year format; the history
		// object deserializer registers the same format for its items.
		gsonBuilder.registerTypeAdapter(Date.class, FCAClientTools.getDateDeserializer(FCAClientTools.getMDYdashesFormat()));
		Gson gson = gsonBuilder.create();

		ChryslerHistoryResponse historyResponse = gson.fromJson(apiResponse, ChryslerHistoryResponse.class);
		return historyResponse == null ? null : historyResponse.getStatusData(); //history status data
	}
}
