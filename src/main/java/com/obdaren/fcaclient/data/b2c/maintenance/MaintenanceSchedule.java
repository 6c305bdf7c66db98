/*
 * Holds mileage and odometer values for a vehicle's maintenance schedule. The nested Deserializer
 * first lets Gson fill the fields by name, mainly the date, with one field excluded. It then
 * overwrites the five int values from their JSON keys, using a helper that accepts numbers,
 * numeric strings, empty strings or objects. A value that cannot be read as a number becomes 0.
 */
package com.obdaren.fcaclient.data.b2c.maintenance;

import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.Date;

public class MaintenanceSchedule
{
    /**
     * The int fields are named differently from the JSON keys read in the Deserializer, so they
     * are filled only by its set calls.
     */
    int pastMileage;
    int futureMileage;
    int currentMileage;
    int latestOdometerReading;
    int last_odometer_reading;

    Date last_odometer_reading_date;

    public int getPastMileage() { return pastMileage; }
    public void setPastMileage(int mi) { pastMileage = mi; }

    public int getFutureMileage() { return futureMileage; }
    public void setFutureMileage(int mi) { futureMileage = mi; }

    public int getLatestOdometer() { return latestOdometerReading; }
    public void setLatestOdometer(int mi) { latestOdometerReading = mi; }

    public int getCurrentMileage() { return currentMileage; }
    public void setCurrentMileage(int mi) { currentMileage = mi; }

    public int getLastOdometerReading() { return last_odometer_reading; }
    public void setLastOdometerReading(int mi) { last_odometer_reading = mi; }

    public Date getLastOdometerReadingDate()
    {
        // Returns a copy, so callers cannot change the stored date through the returned object.
        return (last_odometer_reading_date != null ? new Date(last_odometer_reading_date.getTime()) : null);
    }

    public static class Deserializer implements JsonDeserializer<MaintenanceSchedule>
    {
        @Override
        public MaintenanceSchedule deserialize(JsonElement jsonElem,
                                               Type type,
                                               JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException
        {
            // Throws IllegalStateException if the schedule is not a JSON object.
            JsonObject jsonObj = jsonElem.getAsJsonObject();

            // first - Gson defaults
            GsonBuilder gsonBldr = new GsonBuilder();
            gsonBldr.registerTypeAdapter(Date.class, FCAClientTools.getDateDeserializer(FCAClientTools.getMDYdashesFormat()));
            // last_odometer_reading may be "" or an object, so only the override below sets it
            gsonBldr.setExclusionStrategies(new ExclusionStrategy()
            {
                @Override
                public boolean shouldSkipField(FieldAttributes f) { return f.getName().equals("last_odometer_reading"); }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) { return false; }
            });
            Gson gson = gsonBldr.create();

            // Gson matches keys to field names exactly, so this pass fills
            // last_odometer_reading_date and any keys that match the int field names; the
            // overrides below set the mileage values.
            MaintenanceSchedule sched = gson.fromJson(jsonElem, MaintenanceSchedule.class);

            // then, overriding the mileage values that may come as numbers or strings
            sched.setPastMileage(parseIntOrStringOrObject(jsonObj.get("past_maintenance_mileage"), jsonDeserializationContext));
            sched.setFutureMileage(parseIntOrStringOrObject(jsonObj.get("future_maintenance_mileage"), jsonDeserializationContext));
            sched.setCurrentMileage(parseIntOrStringOrObject(jsonObj.get("current_maintenance_mileage"), jsonDeserializationContext));
            sched.setLatestOdometer(parseIntOrStringOrObject(jsonObj.get("latest_odometer_reading"), jsonDeserializationContext));
            // last_odometer_reading is set only here, because of the exclusion above; "" for this
            // key gives 0.
            sched.setLastOdometerReading(parseIntOrStringOrObject(jsonObj.get("last_odometer_reading"), jsonDeserializationContext));

            return sched;

        }

        /**
         * Reads a member as an int through the outer context. A missing member gives null and so
         * 0, 1200 or a quoted "1200" gives 1200, "" gives 0, and an object such as {} gives 0. An
         * array is neither, so getAsJsonObject throws IllegalStateException out of the
         * deserializer.
         */
        private int parseIntOrStringOrObject(JsonElement jsonMember, JsonDeserializationContext context)
        {
            int valToReturn = 0;
            try
            {
                Integer intVal = context.deserialize(jsonMember, int.class);
                if (intVal != null)
                    valToReturn = intVal;
            }
            catch (JsonParseException e1)
            {
                try
                {
                    // Reached when the first read fails, for example on "" or on an object; for an
                    // object this read throws as well, which leads to the check below.
                    String strVal = context.deserialize(jsonMember, String.class);
                    if ((strVal != null) && (!strVal.isEmpty()))
                        valToReturn = Integer.parseInt(strVal);
                }
                catch (JsonSyntaxException e2)
                {
                    // throws if the value is neither a number, a string nor an object
                    jsonMember.getAsJsonObject();
                }
            }

            return valToReturn;
        }
    }

}
