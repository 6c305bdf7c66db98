/*
 * Innermost block of a social registration request, holding app id, country, language and
 * data-size key; SocialRegistrationRequestInfo creates it with country and language fixed.
 */
package com.obdaren.fcaclient.data.vadb.social;

public class SocialRegistrationRequestData
{
    String consumerAppID;
    String country;
    String language;
    String dataSizeKey;

    public SocialRegistrationRequestData(String consumerAppID, String country, String language, String dataSizeKey)
    {
        this.consumerAppID = consumerAppID;
        this.country = country;
        this.language = language;
        this.dataSizeKey = dataSizeKey;
    }
}
