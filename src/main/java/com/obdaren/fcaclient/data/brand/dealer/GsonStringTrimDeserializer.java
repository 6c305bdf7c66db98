package com.obdaren.fcaclient.data.brand.dealer;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Deserializer that trims whitespace on all String fields.<br/>
 * To use it, register it in each serialization handler that plans to deserialize objects
 * with String fields.<br/>
 * The deserialization is done like the following:<br/>
 * <pre>
 *     GsonBuilder builder = new GsonBuilder();
 *     builder.registerTypeAdapter(String.class, new GsonStringTrimDeserializer());
 *     Gson parser = builder.create();
 * </pre>
 * @see Dealer.Deserializer
 */
public class GsonStringTrimDeserializer implements JsonDeserializer<String> {

    @Override
    public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Handled first because a JSON null would yield a null value and trim() would then throw.
        if(json.isJsonNull()) {
            return null;
        }
        // A plain Gson is used rather than context, because context would call back into this
        // adapter for String.class.
        Gson gson = new Gson();
        String value = gson.fromJson(json, String.class);
        // e.g. "  Main St " becomes "Main St". Whitespace-only input becomes "".
        return value.trim();
    }
}
