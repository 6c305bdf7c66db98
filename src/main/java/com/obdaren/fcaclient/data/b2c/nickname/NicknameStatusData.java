/*
 * Holds the nickname reply fields that Gson fills by their exact JSON key names, and maps them
 * onto the common request-status contract.
 */
package com.obdaren.fcaclient.data.b2c.nickname;

import android.text.TextUtils;

import com.obdaren.fcaclient.util.FCAApiRequestStatus;
import com.obdaren.fcaclient.util.FCAStatusHelper;

public class NicknameStatusData extends FCAApiRequestStatus {
    String nickname;
    String status;
    String user_id;
    String vin;
    String message;

    @Override
    public boolean isApiResponseSuccessful() {
        // Success needs a non-empty status string that FCAStatusHelper also accepts, so a missing
        // status counts as failure.
        return !TextUtils.isEmpty(status) && FCAStatusHelper.isStatusSuccessful(status);
    }

    @Override
    public String getResponseCode() {
        // The nickname reply carries no code, so callers always get null here.
        return null;
    }
    @Override
    public String getResponseDescMessage() {
        return getMessage();
    }

    public String getMessage() {
        return TextUtils.isEmpty(message) ? "" : message;
    }

    public String getNickname() {
        return nickname;
    }

    public String getStatus() {
        return status;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getVin() {
        return vin;
    }

}
