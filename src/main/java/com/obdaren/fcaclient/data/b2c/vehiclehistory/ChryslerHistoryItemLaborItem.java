/*
 * One labor line of a visit: a labor code, a description and a list of part numbers. Its
 * deserializer first lets a plain Gson fill the two string fields by their JSON names. It then
 * rebuilds the part list from Part_Number, which may be one string or an array. The class also
 * implements Parcelable so it can travel in an Android Parcel.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ChryslerHistoryItemLaborItem implements Parcelable{
    /**
     * Initialised eagerly because the Parcel constructor reads into this existing list.
     */
    ArrayList<String> partsNumberList = new ArrayList<String>();
    String Service_Labor_Code;
    String Service_Desc;
    
    public ArrayList<String> getPartsNumberList() {
		return partsNumberList;
	}

	public void setPartsNumberList(ArrayList<String> partsNumberList) {
		this.partsNumberList = partsNumberList;
	}

	public String getServiceLaborCode() {
		return Service_Labor_Code;
	}

	public void setServiceLaborCode(String serviceLaborCode) {
		Service_Labor_Code = serviceLaborCode;
	}

	public String getServiceDesc() {
		return Service_Desc;
	}

	public void setServiceDesc(String serviceDesc) {
		Service_Desc = serviceDesc;
	}

	/**
	 * The Deserializer constructor is private, so other classes obtain one through this factory.
	 */
	public static Deserializer getDeserializer() {
		return new Deserializer();
    }

    static class Deserializer implements JsonDeserializer<ChryslerHistoryItemLaborItem>{
    	private Deserializer(){}

    	@SuppressWarnings({"unchecked","serial"})
    	@Override
    	public ChryslerHistoryItemLaborItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

    		JsonObject overallObj = json.getAsJsonObject();
			Gson gson = new Gson();
			// A plain Gson maps Service_Labor_Code and Service_Desc by field name, and whatever it
			// leaves in partsNumberList is overwritten below.
			ChryslerHistoryItemLaborItem laborItem = gson.fromJson(json, ChryslerHistoryItemLaborItem.class);
			ArrayList<String> partList;

    		// "Part_Number" may come as a single string or as an array of strings
    		if(!(overallObj.get("Part_Number") instanceof JsonArray)){
    			partList = new ArrayList<String>();
    			// A null or empty string adds nothing, so a Part_Number of "" gives an empty list,
    			// while "P1" gives a list with one entry.
    			String pn = context.<String>deserialize(overallObj.get("Part_Number"), String.class);
    			if(pn != null && !pn.isEmpty())
    				partList.add(pn);
    		}else{
    			// An array goes through the context as ArrayList<String> and keeps every entry as
    			// given.
    			Type partListType = new TypeToken<ArrayList<String>>() {}.getType();
    			partList = context.<ArrayList<String>>deserialize(overallObj.get("Part_Number"), partListType);
    		}

    		laborItem.setPartsNumberList(partList);

    		return laborItem;
    	}
    }

    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor: part list, then labor code, then
		// description.
		dest.writeStringList(partsNumberList);
		dest.writeString(Service_Labor_Code);
		dest.writeString(Service_Desc);
	}

	public static final Parcelable.Creator<ChryslerHistoryItemLaborItem> CREATOR = new Parcelable.Creator<ChryslerHistoryItemLaborItem>(){
		@Override
		public ChryslerHistoryItemLaborItem createFromParcel(Parcel request){
			return new ChryslerHistoryItemLaborItem(request);
		}

		@Override
		public ChryslerHistoryItemLaborItem[] newArray(int size){
			return new ChryslerHistoryItemLaborItem[size];
		}
	};

	private ChryslerHistoryItemLaborItem(Parcel in) {
		in.readStringList(partsNumberList);
		Service_Labor_Code = in.readString();
		Service_Desc = in.readString();
	}
}
