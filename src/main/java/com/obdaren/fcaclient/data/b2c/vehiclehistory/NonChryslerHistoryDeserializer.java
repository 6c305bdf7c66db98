package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import com.obdaren.fcaclient.util.FCAApiResponseDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

public class NonChryslerHistoryDeserializer implements FCAApiResponseDeserializer<NonChryslerHistoryStatusData>
{
    public NonChryslerHistoryDeserializer()
    {
    }


    /** 'getApiResponseObject()' implementation of the 'FCAApiResponseDeserializer' interface.
     *
     *  It converts the deserialized 'NonChryslerHistoryResponse' object into a NonChryslerHistoryStatusData object (which it returns)
     */
    @Override
    public NonChryslerHistoryStatusData getApiResponseObject(String responseString) throws JsonParseException
    {
        Gson gson;
        GsonBuilder gsonBuilder;
        NonChryslerHistoryStatusData statusData;

        /* Create the GSON Builder */
        gsonBuilder = new GsonBuilder();
        // Registered so service_history_records inside the status data goes through the custom
        // list parser. That parser returns an empty holder for a non-object value.
        gsonBuilder.registerTypeAdapter(NonChryslerHistoryItemList.class, new NonChryslerHistoryItemList.Deserializer());

        /* Create the GSON */
        gson = gsonBuilder.create();

        /* Let GSON deserialize the Response String to the 'NonChryslerHistoryResponse' object */
        NonChryslerHistoryResponse historyResponse = gson.fromJson(responseString, NonChryslerHistoryResponse.class);
        // Gson returns null for empty input, and then so does this method. Malformed JSON throws
        // JsonParseException.
        if(historyResponse == null)
        {
            return null;
        }

        /* Extract the Status Data object */
        statusData = historyResponse.getStatusData();

        return statusData;
    }

}
