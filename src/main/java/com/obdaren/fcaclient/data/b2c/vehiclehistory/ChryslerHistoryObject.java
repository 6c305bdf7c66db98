/*
 * A vehicle's service history: its VIN and the list of visits. The deserializer takes the JSON
 * object and reads Vin as a string. It hands Service_Details to FCAClientTools.deserializeFCAList
 * with a Gson that knows the dashed date format and the labor deserializer, so each
 * ChryslerHistoryItem gets its dates and labor parsed the same way.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class ChryslerHistoryObject
{
	ArrayList<ChryslerHistoryItem> Service_Details;
	String Vin;

	public ArrayList<ChryslerHistoryItem> getHistoryItems(){
		return Service_Details;
	}

	public void setHistoryItems(ArrayList<ChryslerHistoryItem> serviceDetails){
		Service_Details = serviceDetails;
	}

	public String getVin(){
		return Vin;
	}

	public void setVin(String vin){
		Vin = vin;
	}

	public static class Deserializer implements JsonDeserializer<ChryslerHistoryObject>{
		@Override
		public ChryslerHistoryObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

			ChryslerHistoryObject historyObject = new ChryslerHistoryObject();
			JsonObject overallObj;
			try{
				overallObj = json.getAsJsonObject();
			}catch(IllegalArgumentException | IllegalStateException iae){
				// Anything but a JSON object, such as an array or a string, gives an empty history
				// with a null VIN and a null item list instead of an exception.
				return historyObject;
			}
			
			// Built on each call so that items parsed through it, rather than through the context,
			// still get the date and labor adapters.
			GsonBuilder gb = new GsonBuilder();
			gb.registerTypeAdapter(Date.class, FCAClientTools.getDateDeserializer(FCAClientTools.getMDYdashesFormat()));
			gb.registerTypeAdapter(ChryslerHistoryItemLabor.class, new ChryslerHistoryItemLabor.Deserializer());
			Gson gsonWithAdapters = gb.create();

			String vin = gsonWithAdapters.fromJson(overallObj.get("Vin"), String.class);
			historyObject.setVin(vin);

			ArrayList<ChryslerHistoryItem> historyItemslist = FCAClientTools.deserializeFCAList(overallObj.get("Service_Details"), ChryslerHistoryItem.class, gsonWithAdapters);
			historyObject.setHistoryItems(historyItemslist);

			return historyObject;
		}
	}
}
