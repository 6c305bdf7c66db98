/*
 * Carries the four strings of a user-verification request: a value to find, its type, a value to
 * verify and its type. The constructor sets all four fields, and each setter replaces just one of
 * them.
 */
package com.obdaren.fcaclient.data.oss;

public class OSSVerifyUserRequest
{
	/**
	 * These are label strings offered for the type fields. The class never checks that foundType
	 * or verifyType holds one of them, so any string passes through.
	 */
	public static final String VERIFY_TYPE_EMAIL = "byEmail";
	public static final String VERIFY_TYPE_LAST_NAME = "byLastName";
	public static final String VERIFY_TYPE_PHONE = "byPhone";
	String findValue;
	String foundType;
	String verifyValue;
	String verifyType;

	public OSSVerifyUserRequest(String findValue, String foundType, String verifyValue, String verifyType) {
		this.findValue = findValue;
		this.foundType = foundType;
		this.verifyValue = verifyValue;
		this.verifyType = verifyType;
	}

	public void setFindValue(String findValue) {
		this.findValue = findValue;
	}

	public void setFoundType(String foundType) {
		this.foundType = foundType;
	}

	public void setVerifyValue(String verifyValue) {
		this.verifyValue = verifyValue;
	}

	public void setVerifyType(String verifyType) {
		this.verifyType = verifyType;
	}
}
