/*
 * Holds the labor lines of one service visit. Its deserializer accepts only a JSON object and
 * reads the list under the Labor key through FCAClientTools.deserializeFCAList. It uses a Gson
 * that carries the labor item deserializer, so part numbers come out normalised.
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

public class ChryslerHistoryItemLabor {
    ArrayList<ChryslerHistoryItemLaborItem> laborList;
    public ArrayList<ChryslerHistoryItemLaborItem> getLaborList() {
        return laborList;
    }
    public void setLaborList(ArrayList<ChryslerHistoryItemLaborItem> laborList) {
        this.laborList = laborList;
    }

    public static class Deserializer implements JsonDeserializer<ChryslerHistoryItemLabor>{
    	@Override
    	public ChryslerHistoryItemLabor deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

    		ChryslerHistoryItemLabor labor = new ChryslerHistoryItemLabor();
    		JsonObject overallObj;
    		try{
    			overallObj = json.getAsJsonObject();
    		}catch(IllegalArgumentException | IllegalStateException iae){
    			return labor;
    		}
    		
    		// The nested items go through a separately built Gson, not through the context, so the
    		// item deserializer has to be registered on that Gson here.
    		GsonBuilder gb = new GsonBuilder();
    		gb.registerTypeAdapter(ChryslerHistoryItemLaborItem.class, ChryslerHistoryItemLaborItem.getDeserializer());
    		Gson gsonWithAdapters = gb.create();
    		
    		labor.setLaborList(FCAClientTools.deserializeFCAList(overallObj.get("Labor"), ChryslerHistoryItemLaborItem.class, gsonWithAdapters));
    		return labor;
    	}
    	
    }
}
