/*
 * Turns a raw dealer API response string into DealerStatusData. The top-level JSON must be an
 * array, and only its first element is parsed. Every nested Dealer goes through
 * Dealer.Deserializer so that its strings are trimmed.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import com.obdaren.fcaclient.util.FCAApiResponseDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class DealerDeserializer implements FCAApiResponseDeserializer<DealerStatusData> {

    @Override
    public DealerStatusData getApiResponseObject(String apiResponse) throws JsonParseException {
        // A non-array top level makes getAsJsonArray throw IllegalStateException, and an empty
        // array makes get(0) throw IndexOutOfBoundsException. Any later elements are ignored.
        JsonObject jsonObject = new JsonParser().parse(apiResponse).getAsJsonArray().get(0).getAsJsonObject();

        GsonBuilder builder = new GsonBuilder();
        // The registration applies to every Dealer reached while parsing DealerStatusData, both
        // the single dealer and the dealer list in DealerSearchResult.
        builder.registerTypeAdapter(Dealer.class, new Dealer.Deserializer());

        Gson gson = builder.create();

        return gson.fromJson(jsonObject, DealerStatusData.class);
    }
}
