package com.obdaren.fcaclient.data.oss;

/**
 * The customer half of a match request: the few details the dealer matches a customer on.
 */
public class OSSMiniCustomer {

	String firstName;
	String lastName;
	String phone;
	String email;

	public OSSMiniCustomer(String firstName, String lastName, String phone, String email) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.phone = phone;
		this.email = email;
	}
}
