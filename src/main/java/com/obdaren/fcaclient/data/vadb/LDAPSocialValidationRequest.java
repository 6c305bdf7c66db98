/*
 * Builds a social-login validation body from the app ID, the data size key and the user's email,
 * which is nested in a userinfo object. Language and country default to en and us.
 */
package com.obdaren.fcaclient.data.vadb;

import com.google.gson.annotations.SerializedName;

public class LDAPSocialValidationRequest {
	@SerializedName("appid")
	String appId;
	String language = "en";
	String country = "us";
	@SerializedName("datasizekey")
	String dataSizeKey;
	@SerializedName("userinfo")
	LDAPSocialUserInfo userInfo;

	public LDAPSocialValidationRequest(String appId, String dataSizeKey, String userEmail) {
		super();
		this.appId = appId;
		this.dataSizeKey = dataSizeKey;
		userInfo = new LDAPSocialUserInfo(userEmail);
    }

    private class LDAPSocialUserInfo {
        String email;

        public LDAPSocialUserInfo(String emailID) {
            email = emailID;
        }
    }

}
