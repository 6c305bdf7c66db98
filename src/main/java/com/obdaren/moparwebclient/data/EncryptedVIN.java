package com.obdaren.moparwebclient.data;

/**
 * Deserialized JSON data for encrypted VIN.
 */
public class EncryptedVIN
{

	/**
	 * Obtained from service after posting VIN.
	 */
	private String encryptedVin;

	/**
	 * Gets the encrypted VIN
	 *
	 * @return encrypted VIN
	 */
	public String getEncryptedVin()
	{
		// Stays null when the response JSON lacks this field; nothing in this class sets it.
		return encryptedVin;
	}

}
