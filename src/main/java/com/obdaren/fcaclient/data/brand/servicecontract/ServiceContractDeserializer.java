/*
 * Turns a wrapped service contract response into a ServiceContractStatusData. getApiResponseObject
 * cuts the fixed prefix and suffix off the text, parses the rest with Gson, then fills each
 * contract's expiry Date from its raw expiry string. The contract list goes through the list
 * deserializer from FCAClientTools, built around an inner Gson that reads dates as yyyy-MM-dd.
 */
package com.obdaren.fcaclient.data.brand.servicecontract;

import android.text.TextUtils;

import com.obdaren.fcaclient.util.FCAApiResponseDeserializer;
import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;

public class ServiceContractDeserializer implements FCAApiResponseDeserializer<ServiceContractStatusData> {

    private static final String SERVICECONTRACT_RESPONSE_PREFIX = "servicecontract_service(";
    private static final String SERVICECONTRACT_RESPONSE_SUFFIX = ")";

    public ServiceContractDeserializer() {
    }

    @Override
    public ServiceContractStatusData getApiResponseObject(String jsonResponseRecvd) throws JsonParseException {
        String jsonResponeStripped;
        try {
            // The wrapper is cut by length only, without checking its text:
            // "servicecontract_service({...})" becomes "{...}". Input shorter than 25 characters
            // (the 24-character prefix plus the 1-character suffix) makes substring throw, and
            // that is rethrown as the declared JsonParseException.
            jsonResponeStripped = jsonResponseRecvd.substring(SERVICECONTRACT_RESPONSE_PREFIX.length(), jsonResponseRecvd.length() - SERVICECONTRACT_RESPONSE_SUFFIX.length());
        } catch (StringIndexOutOfBoundsException svcCntrexc) {
            throw new JsonParseException(svcCntrexc.getMessage(), svcCntrexc.getCause());
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        final Type listOfServiceContracts = new TypeToken<ArrayList<ServiceContractItem>>() {
        }.getType();
        gsonBuilder.registerTypeAdapter(listOfServiceContracts, FCAClientTools.getFCAListDeserializer(ServiceContractItem.class, new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd").create()));

        Gson gson = gsonBuilder.create();
        ServiceContractStatusData svcConData = gson.fromJson(jsonResponeStripped, ServiceContractStatusData.class);
        // The contract expiry date is kept as a String by Gson; parse it into a Date manually here.
        if (svcConData.getContracts() != null && svcConData.getContracts().size() > 0) {
            for (ServiceContractItem aContract : svcConData.getContracts()) {
                if (!TextUtils.isEmpty(aContract.getContractExpireDateString())) {
                    try {
                        // The format object is shared through FCAClientTools, so the lock keeps
                        // concurrent parses from using it at once. A string that does not parse is
                        // ignored and leaves contractExpireDate null.
                        synchronized (FCAClientTools.getYMDdashesFormat()) {
                            aContract.setContractExpireDate(FCAClientTools.getYMDdashesFormat().parse(aContract.getContractExpireDateString()));
                        }
                    } catch (ParseException datEx) {
                    }
                }
            }
        }
        return svcConData;
    }
}
