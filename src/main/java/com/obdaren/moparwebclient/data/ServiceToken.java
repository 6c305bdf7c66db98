package com.obdaren.moparwebclient.data;

/**
 * JSON deserialization class for the service token response.
 */
public class ServiceToken
{
	/**
	 * The service token.
	 */
	private String token;
	/**
	 * Secure cookies saved along with the service token
	 */
	private transient String cookies;

	/**
	 * Gets the service token.
	 *
	 * @return The service token.
	 */
	public String getToken()
	{
		return token;
	}

	/**
	 * Gets the secure cookies from the getserviceToken response.
	 *
	 * @return The cookies
	 */
	public String getCookies()
	{
		// Null until setCookies is called. The field is transient, so Gson never reads it from
		// JSON or writes it to JSON.
		return cookies;
	}

	/**
	 * Saves the cookie from the getToken() method request.
	 *
	 * @param cookies The cookie retrieved from the getToken() method.
	 */
	public void setCookies(String cookies)
	{
		this.cookies = cookies;
	}

}
