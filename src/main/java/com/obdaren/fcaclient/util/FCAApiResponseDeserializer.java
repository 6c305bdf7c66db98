package com.obdaren.fcaclient.util;

import com.google.gson.JsonParseException;

/**
 * A special deserializer type for FCA API's that want to put the actual object inside of an API call status wrapper.
 *
 * Also provide the means by which the object can indicate if it is an error or not.
 */
public interface FCAApiResponseDeserializer<T extends FCAApiRequestStatus>
{
    /**
     * Returning null is reported as a type 9 failure by handleApiResponse, the same as throwing
     * JsonParseException.
     */
    public T getApiResponseObject(String jsonString) throws JsonParseException;
}
