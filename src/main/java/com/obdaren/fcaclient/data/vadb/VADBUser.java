/*
 * Holds a profile read from JSON. Gson fills the private fields directly without setters, and the
 * getters only read them back. Only dealerCode and dealerLocationSequence have setters, so those
 * two can be changed after reading while every other field stays as received.
 */
package com.obdaren.fcaclient.data.vadb;

/**
 * The userProfile of a VADB profile. Fields are matched by Gson on their exact JSON keys, e.g.
 * "eMail".
 */
public class VADBUser {
	private String eMail;
	private String firstName;
	private String lastName;
	private String addressLine1;
	private String city;
	private String state;
	private String zip;
	private String homePhoneNumber;
	private String mobilePhoneNumber;
	private String workPhoneNumber;
	private String dealerCode;
	private String dealerLocationSequence;

	public String getEMail() {return eMail;}
	public String getFirstName() {return firstName;}
	public String getLastName() {return lastName;}
	public String getAddressLine1() {return addressLine1;}
	public String getCity() {return city;}
	public String getState() {return state;}
	public String getZip() {return zip;}
	public String getHomePhoneNumber() {return homePhoneNumber;}
	public String getMobilePhoneNumber() {return mobilePhoneNumber;}
	public String getWorkPhoneNumber() {return workPhoneNumber;}
	public String getDealerCode() {return dealerCode;}
	/**
	 * Set together with setDealerLocationSequence: a code and a location sequence together name
	 * one dealer location, as in FCABrandClient.getDealerInfo.
	 */
	public void setDealerCode(String dealerCode) {this.dealerCode = dealerCode;}
	public String getDealerLocationSequence() {return dealerLocationSequence;}
	public void setDealerLocationSequence(String dealerLocationSequence) {this.dealerLocationSequence = dealerLocationSequence;}

}
