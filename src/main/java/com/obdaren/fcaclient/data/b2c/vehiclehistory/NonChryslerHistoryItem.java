/*
 * Holds one non-Chrysler service record whose fields Gson fills by matching JSON keys to the field
 * names, except the category list, which the nested Deserializer builds from a comma-separated
 * "service_category" string. NonChryslerHistoryItemList registers that Deserializer for each
 * element of its "service_details" array. The CombinedHistoryItem constructor for this type reads
 * the getters, and CombinedHistoryItem.createNonChryslerHistoryItem writes back through the
 * setters. The service date is copied on every get and set so no caller shares the stored Date,
 * while the category list is shared as is.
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

public class NonChryslerHistoryItem
{
    String location;
    String service_id;
    /**
     * Never filled from JSON directly; the Deserializer always replaces it with a non-null list,
     * possibly empty.
     */
    ArrayList<String> serviceCategoryList;
    Date service_date;
    String service_desc;
    String service_provider;
    int odometer_reading;

    public String getLocation()
    {
        return this.location;
    }
    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getService_id()
    {
        return this.service_id;
    }
    public void setService_id(String service_id)
    {
        this.service_id = service_id;
    }

    public ArrayList<String> getServiceCategoryList()
    {
        return serviceCategoryList;
    }

    public void setServiceCategoryList(ArrayList<String> serviceCategoryList)
    {
        this.serviceCategoryList = serviceCategoryList;
    }

    public Date getService_date()
    {
        // Returns a copy so that changing the returned Date leaves this record unchanged.
        return this.service_date != null ? new Date(this.service_date.getTime()) : null;
    } /* End getService_date() */
    public void setService_date(Date service_date)
    {
        this.service_date = service_date != null ? new Date(service_date.getTime()) : null;
    }

    public String getService_desc()
    {
        return this.service_desc;
    }
    public void setService_desc(String service_desc)
    {
        this.service_desc = service_desc;
    }

    public String getService_provider()
    {
        return this.service_provider;
    }
    public void setService_provider(String service_provider)
    {
        this.service_provider = service_provider;
    }

    public int getOdometer_reading()
    {
        return this.odometer_reading;
    }
    public void setOdometer_reading(int odometer_reading)
    {
        this.odometer_reading = odometer_reading;
    }

    //********************************************************************************/
    //region    Gson Json Deserializer
    //********************************************************************************/

    public static class Deserializer implements JsonDeserializer<NonChryslerHistoryItem>
    {
        @Override
        public NonChryslerHistoryItem deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException
        {
            NonChryslerHistoryItem nonChryslerTempHistoryItem;
            JsonObject jsonObject;
            GsonBuilder gsonBuilder;
            Gson gson;

            ArrayList<String> serviceCategories;

            /* Extract the Json Object from the Json Element */
            jsonObject = jsonElement.getAsJsonObject();

            /* Create a Gson Builder */
            gsonBuilder = new GsonBuilder();

            // Only this local Gson knows the date format, so Date fields are read with it rather
            // than Gson's default date parsing.
            gsonBuilder.registerTypeAdapter(Date.class, FCAClientTools.getDateDeserializer(FCAClientTools.getMDYdashesFormat()));

            /* Create the Gson using the gson builder */
            gson = gsonBuilder.create();

            /* Use `gson` to deserialize the Json Element to a new NonChryslerHistoryItem */
            nonChryslerTempHistoryItem = gson.fromJson(jsonElement, NonChryslerHistoryItem.class);

            /* Extract the comma separated list of service categories */
            serviceCategories = new ArrayList<>();

            // An absent or JSON null "service_category" yields null here, leaving the list empty.
            String categoryString = jsonDeserializationContext.deserialize(jsonObject.get("service_category"), String.class);
            if(categoryString != null)
            {
                // Parts are not trimmed and String.split drops trailing empty strings, so "Oil,
                // Brakes," gives ["Oil", " Brakes"], while an empty string gives one empty entry.
                String[] subStrings = categoryString.split(",");
                for(int i = 0 ; i < subStrings.length ; i++)
                {
                    serviceCategories.add(subStrings[i]);
                }
            }

            // Overwrites whatever reflection put in the field, so the list always comes from
            // "service_category".
            nonChryslerTempHistoryItem.setServiceCategoryList(serviceCategories);

            return nonChryslerTempHistoryItem;

        } /* End deserialize(...) */
    } /* End Deserializer class */

    //********************************************************************************/
    //endregion
    //********************************************************************************/

} /* End NonChryslerHistoryItem class */
