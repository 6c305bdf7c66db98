/*
 * Turns the "service_history_records" object into a list of service records.
 * NonChryslerHistoryDeserializer registers the nested Deserializer, which in turn registers
 * NonChryslerHistoryItem.Deserializer on a fresh Gson and passes the "service_details" array to
 * FCAClientTools.deserializeFCAList.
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

/** NonChryslerHistoryItemList Class
 *
 *  Holds onto an array list of NonChryslerHistoryItems
 */
public class NonChryslerHistoryItemList
{
    /**
     * Stays null when the JSON has no "service_details" key or is not an object, so callers must
     * handle null as well as an empty list.
     */
    ArrayList<NonChryslerHistoryItem> list;

    public ArrayList<NonChryslerHistoryItem> getList()
    {
        return this.list;
    }
    public void setList(ArrayList<NonChryslerHistoryItem> list)
    {
        this.list = list;
    }


    public static class Deserializer implements JsonDeserializer<NonChryslerHistoryItemList>
    {
        @Override
        public NonChryslerHistoryItemList deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException
        {
            NonChryslerHistoryItemList nonChryslerTempHistoryItemList;
            JsonObject jsonObject;
            GsonBuilder nonChryslerGsonBuilder;
            Gson nonChryslerGson;

            nonChryslerTempHistoryItemList = new NonChryslerHistoryItemList();

            /* Extract the JSON Object from within the JSON Element */
            jsonObject = null;
            // getAsJsonObject throws IllegalStateException for arrays, primitives or JSON null;
            // catching it turns such input into an empty result instead of failing the whole
            // response.
            try
            {
                jsonObject = jsonElement.getAsJsonObject();
            }
            catch (IllegalArgumentException | IllegalStateException ignored)
            {
            }
            if(jsonObject == null)
            {
                // Returned with its list still null, not an empty list.
                return nonChryslerTempHistoryItemList;
            }

            /* Create Gson */
            nonChryslerGsonBuilder = new GsonBuilder();
            // Each element of the array goes through the item deserializer, which splits the
            // category string and applies the date format.
            nonChryslerGsonBuilder.registerTypeAdapter(NonChryslerHistoryItem.class, new NonChryslerHistoryItem.Deserializer());
            nonChryslerGson = nonChryslerGsonBuilder.create();

            /* Deserialize the array list from within the service details json object */
            if(jsonObject.entrySet().size() > 0 && jsonObject.has("service_details"))
            {
                ArrayList<NonChryslerHistoryItem> tempList;

                tempList = FCAClientTools.deserializeFCAList(jsonObject.get("service_details"), NonChryslerHistoryItem.class, nonChryslerGson);

                nonChryslerTempHistoryItemList.setList(tempList);
            }

            return nonChryslerTempHistoryItemList;

        } /* End deserialize(...) */

    } /* End Deserializer class */

} /* End NonChryslerHistoryItemList class */
