/*
 * Builds a fixed snapshot of a social-login response. The constructor reads each field once from
 * the response's data, using "" for any missing string and false for a missing site flag, so the
 * getters never need to touch the response again.
 */
package com.pelvizo.companion.data;

import com.gigya.socialize.GSResponse;

/**
 * Represents the user who logged in through a social media account
 */
public class SocialOptionsUser 
{
	/**
	 * Keys looked up in the response's data object; the constructor reads every one of them.
	 */
	private static final String USER_ID_PARAM = "UID";
	private static final String SITE_UID_PARAM = "isSiteUID";
	private static final String PROVIDER_UID = "loginProviderUID";
	private static final String TIMESTAMP = "signatureTimestamp";
	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";
	private static final String EMAIL = "email";
	
	private String userId;
	private boolean isSiteUid;
	private String provider;
	private String providerUID;
	private String timestamp;
	private String firstName;
	private String lastName;
	private String email;
	
	public SocialOptionsUser(GSResponse response, String providerName)
	{
		// The provider name comes from the caller rather than the response, so it holds whatever
		// label the login flow passed in.
		provider = providerName;

		// Parse response
		userId = response.getData().getString(USER_ID_PARAM, "");
		isSiteUid = response.getData().getBool(SITE_UID_PARAM, false);
		providerUID = response.getData().getString(PROVIDER_UID, "");
		timestamp = response.getData().getString(TIMESTAMP, "");
		firstName = response.getData().getString(FIRST_NAME, "");
		lastName = response.getData().getString(LAST_NAME, "");
		email = response.getData().getString(EMAIL, "");
	}
	
	public boolean isSiteUid() { return isSiteUid; } 
	public String getUserId() { return userId; }
	public String getProvider() { return provider; }
	public String getProviderUID() { return providerUID; }
	public String getTimestamp() { return timestamp; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
	public String getEmail() { return email; }
}
