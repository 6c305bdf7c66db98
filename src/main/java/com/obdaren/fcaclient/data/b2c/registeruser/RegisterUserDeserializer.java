/*
 * Turns a raw registration reply into RegisterUserStatusData read from the
 * ocBasicRegistrationResponse member, and substitutes a failed status object when the text is not
 * valid JSON.
 */
package com.obdaren.fcaclient.data.b2c.registeruser;

import com.obdaren.fcaclient.util.FCAApiResponseDeserializer;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

public class RegisterUserDeserializer implements FCAApiResponseDeserializer<RegisterUserStatusData> {

    @Override
    public RegisterUserStatusData getApiResponseObject(final String apiResponse) throws JsonParseException {
        Gson gson = new Gson();
        try {
            RegisterUserResponse registerUserResponse = gson.fromJson(apiResponse, RegisterUserResponse.class);
            return registerUserResponse == null ? null : registerUserResponse.getRegisterUserStatusData(); //userstatus data
        } catch (JsonSyntaxException exception) {
            return new RegisterUserStatusData() {
                @Override
                public String getResponseDescMessage() {
                    return "Api error: " + apiResponse;
                }

                @Override
                public boolean isApiResponseSuccessful() {
                    return false;
                }
            };
        }
    }

}
