/*
 * Innermost block of the password-reset request, holding app id, country, language and data-size
 * key exactly as given; nothing here checks or defaults them, so null stays null.
 */
package com.obdaren.fcaclient.data.vadb.social;

public class CreatePasswordResetRequestData
{
    private String consumerAppID;
    private String country;
    private String language;
    private String dataSizeKey;

    public CreatePasswordResetRequestData(String consumerAppID, String country, String language, String dataSizeKey)
    {
        this.consumerAppID = consumerAppID;
        this.country = country;
        this.language = language;
        this.dataSizeKey = dataSizeKey;
    }
}
