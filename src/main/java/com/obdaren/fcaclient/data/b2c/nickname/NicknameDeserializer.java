/*
 * Parses a raw nickname API reply with a plain Gson into the wrapper whose vn_service member holds
 * the status data, and returns that inner object, or null when parsing yields no wrapper.
 */
package com.obdaren.fcaclient.data.b2c.nickname;

import com.obdaren.fcaclient.util.FCAApiResponseDeserializer;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class NicknameDeserializer implements FCAApiResponseDeserializer<NicknameStatusData> {
    @Override
    public NicknameStatusData getApiResponseObject(String apiResponse) throws JsonParseException {
        Gson gson = new Gson();

        NicknameResponse nicknameResponse = gson.fromJson(apiResponse, NicknameResponse.class);
        return nicknameResponse == null ? null : nicknameResponse.getStatusData(); //nickname status data
    }
}
