/*
 * Middle layer of the password-reset request. It keeps the user id, the new password and the
 * must-change flag as plain strings. The constructor groups the app id, country, language and
 * data-size key into a nested data block.
 */
package com.obdaren.fcaclient.data.vadb.social;

public class CreatePasswordResetRequest
{
    private String uid;
    private String newPassword;
    private String mustChangePassword;
    private CreatePasswordResetRequestData requestData;

    public CreatePasswordResetRequest(String uid, String newPassword, String mustChangePassword, String consumerAppID,
                                      String country, String language, String dataSizeKey)
    {
        this.uid = uid;
        this.newPassword = newPassword;
        this.mustChangePassword = mustChangePassword;
        this.requestData = new CreatePasswordResetRequestData(consumerAppID, country, language, dataSizeKey);
    }
}
