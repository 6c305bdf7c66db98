/*
 * Turns a maintenance JSON string into MaintenanceStatusData. It builds a Gson instance with
 * custom adapters for dates, schedules and recommendations, so those nested members take the
 * lenient paths defined in their classes. It then unwraps the msws_service member of the top-level
 * object.
 */
package com.obdaren.fcaclient.data.b2c.maintenance;

import com.obdaren.fcaclient.util.FCAApiResponseDeserializer;
import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.Date;

public class MaintenanceDeserializer implements FCAApiResponseDeserializer<MaintenanceStatusData>
{
    @Override
    public MaintenanceStatusData getApiResponseObject(String strJson) throws JsonParseException
    {
        GsonBuilder gsonBldr = new GsonBuilder();
        // Every Date field in the tree, such as last_odometer_reading_date, is parsed with the
        // getMDYdashesFormat pattern.
        gsonBldr.registerTypeAdapter(Date.class, FCAClientTools.getDateDeserializer(FCAClientTools.getMDYdashesFormat()));
        gsonBldr.registerTypeAdapter(MaintenanceSchedule.class, new MaintenanceSchedule.Deserializer());
        gsonBldr.registerTypeAdapter(MaintenanceRecommendation.class, new MaintenanceRecommendation.Deserializer());
        Gson gson = gsonBldr.create();

        MaintenanceResponse response = gson.fromJson(strJson, MaintenanceResponse.class);

        // An empty input string makes fromJson return null, so this method returns null rather
        // than throwing. A response without msws_service also gives null.
        return (response == null ? null : response.getStatusData());
    }
}
