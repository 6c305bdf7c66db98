/*
 * Appointment record as returned by the service, with time, status, customer, mileage,
 * transportation, services, advisor and links, plus static Gson helpers to turn it into JSON and
 * back. Each helper builds a fresh Gson with an adapter registered for Date: OSSDate's Full
 * serializer for writing and the matching Full deserializer for reading. deserializeList unwraps
 * an "appointments" array from an outer object before mapping it to records.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class OSSApptInfo implements Serializable {

    /**
     * Status value kept as a plain string constant, for comparison with getStatus().
     */
    public static final String STATUS_BOOKED = "booked";

    String customerConcernsInfo;
    Date scheduledTime;
    String status;
    OSSCustomer customer;
    OSSMileage mileage;
    OSSTransportation transportationOption;
    OSSSelectedServicesSorted services;
    OSSAdvisor advisor;
    ArrayList<OSSLink> links;
    ArrayList<OSSLink> linkTemplates;

    /**
     * Returns the appointment Link, falling back to the "self" link. If the links is null or empty,
     * or neither link can be found, null will be returned
     */
    public OSSLink getAppointmentLink() {
        // Two passes: the first takes the first link whose rel equals the appointment relation
        // exactly; only if none matches does the second take the first link whose rel merely
        // contains "self". For links [self, appointment] the appointment link is returned, not
        // self.
        if (links != null && !links.isEmpty()) {
            OSSLink link = null;
            for (OSSLink _link : links) {
                if (_link.getRel().equals("http://api.dealer-fx.com/docs/rels/appointment")) {
                    link = _link;
                    break;
                }
            }
            if (link == null)
                for (OSSLink _link : links) {
                    if (_link.getRel().contains("self")) {
                        link = _link;
                        break;
                    }
                }
            return link;
        }
        return null;
    }

    public OSSCustomer getCustomer() {
        return customer;
    }

    public Date getScheduledTime() {
        // Returns a copy, so callers cannot change the stored time through the returned Date.
        return scheduledTime != null ? new Date(scheduledTime.getTime()) : null;
    }

    public OSSMileage getMileage() {
        return mileage;
    }

    public String getStatus() {
        return status;
    }

    public String getCustomerConcernsInfo() {
        return customerConcernsInfo;
    }

    public OSSAdvisor getAdvisor() {
        return advisor;
    }

    public OSSTransportation getTransportationOptions() {
        return transportationOption;
    }

    public OSSSelectedServicesSorted getServices() {
        return services;
    }

    public ArrayList<OSSLink> getLinks() {
        return links;
    }

    public ArrayList<OSSLink> getLinkTemplates() {
        return linkTemplates;
    }

    /**
     * Apart from the Date adapter, default Gson settings apply, so null fields are left out of the
     * JSON.
     */
    public static String serialize(OSSApptInfo apptInfo) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new OSSDate.SerializerFull());
        Gson gson = builder.create();
        return gson.toJson(apptInfo);
    }

    /**
     * Parses a single appointment object; Date fields go through the Full deserializer, and
     * malformed input raises JsonParseException.
     */
    public static OSSApptInfo deserialize(String response) throws JsonParseException {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new OSSDate.DeserializerFull());
        Gson gson = builder.create();
        return gson.fromJson(response, OSSApptInfo.class);
    }

    public static ArrayList<OSSApptInfo> deserializeList(String response) throws JsonParseException {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new OSSDate.DeserializerFull());
        Gson gson = builder.create();

        // Parses the whole reply as an object, turns its "appointments" array back into text, then
        // parses that text as an ArrayList of records; the TypeToken keeps the generic element
        // type that a plain class literal would lose.
        JsonObject apptJsonObj = gson.fromJson(response, JsonObject.class);
        String apptArray = gson.toJson(apptJsonObj.getAsJsonArray("appointments"));
        return gson.fromJson(apptArray,
                new TypeToken<ArrayList<OSSApptInfo>>() {
                }.getType());
    }

}
