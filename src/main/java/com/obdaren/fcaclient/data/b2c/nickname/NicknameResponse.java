/*
 * Gson wrapper exposing the object found under the JSON key vn_service.
 */
package com.obdaren.fcaclient.data.b2c.nickname;

public class NicknameResponse {
    NicknameStatusData vn_service;

    public NicknameStatusData getStatusData() {
        return vn_service;
    }

}
