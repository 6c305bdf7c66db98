/*
 * Outer request for a password reset: the constructor passes all seven arguments straight into a
 * nested CreatePasswordResetRequest, which is held under the field name rstPasswordRequest.
 */
package com.obdaren.fcaclient.data.vadb.social;

public class CreatePasswordRequest
{
    private CreatePasswordResetRequest rstPasswordRequest;

    public CreatePasswordRequest(String uid, String newPassword, String mustChangePassword, String consumerAppID, String country,
                                 String language, String dataSizeKey)
    {
        this.rstPasswordRequest = new CreatePasswordResetRequest(uid, newPassword, mustChangePassword, consumerAppID, country,
                language, dataSizeKey);
    }
}
