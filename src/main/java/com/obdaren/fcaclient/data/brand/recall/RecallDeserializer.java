/*
 * Turns the raw recall response text into a RecallStatusDataNew by parsing it as JSON with Gson.
 */
package com.obdaren.fcaclient.data.brand.recall;

import com.obdaren.fcaclient.util.FCAApiResponseDeserializer;
import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class RecallDeserializer implements FCAApiResponseDeserializer<RecallStatusDataNew> {

    private static final String RECALLSTATUSDATA_RESPONSE_PREFIX = "(showVinInfo";
    private static final String RECALLSTATUSDATA_RESPONSE_SUFFIX = ")";

    public RecallDeserializer()
    {

    }

    /**
     * Builds a new Gson on every call, registering a Date adapter from FCAClientTools with the
     * getMDYspacecommaFormat pattern. Every Date field in the recall classes is therefore read
     * with that one format. The whole input string is handed to fromJson unchanged, so it must be
     * the JSON object itself.
     */
    @Override
    public RecallStatusDataNew getApiResponseObject(String apiResponse) {
        GsonBuilder gb = new GsonBuilder();
        gb.registerTypeAdapter(Date.class, FCAClientTools.getDateDeserializer(FCAClientTools.getMDYspacecommaFormat()));
        Gson gson = gb.create();

        return gson.fromJson(apiResponse, RecallStatusDataNew.class);
    }
}
