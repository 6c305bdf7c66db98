/*
 * Gson wrapper for the registration reply; the getter returns the ocBasicRegistrationResponse
 * member, or null when it is absent.
 */
package com.obdaren.fcaclient.data.b2c.registeruser;

public class RegisterUserResponse {
    RegisterUserStatusData ocBasicRegistrationResponse;

    public RegisterUserStatusData getRegisterUserStatusData() {
        if (ocBasicRegistrationResponse != null)
            return ocBasicRegistrationResponse;
        return null;
    }

}
