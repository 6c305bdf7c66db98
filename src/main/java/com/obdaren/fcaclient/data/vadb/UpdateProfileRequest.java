/*
 * Builds the nested body sent for a profile update: the outer object holds one Request, which
 * pairs a RequestData block for the brand with the profile fields. The constructor builds the
 * RequestData from application and appBrand, so the consumer app id is the brand's regular one,
 * not the registration id that RequestRegisterData uses. dataSizeKey starts unset and can be set
 * through getUsrUpdationRequest().getRequestData().setDataSizeKey.
 */
package com.obdaren.fcaclient.data.vadb;

import android.app.Application;

/**
 * Body of a profile update: {"usrUpdationRequest":{"requestData":..., "userProfile":...}}.
 */
public class UpdateProfileRequest
{
	/**
	 * Gson uses the field name as the JSON key, spelling included, so renaming this field changes
	 * the request the server receives.
	 */
	Request usrUpdationRequest;

	public UpdateProfileRequest(Application application, int appBrand, Request.UpdateProfileVADBUser userProfile)
	{
		super();
		// Country and language come from RequestData's defaults, "us" and "en"; only the consumer
		// app id depends on appBrand.
		usrUpdationRequest = new Request(new RequestData(application, appBrand), userProfile);
	}

	public Request getUsrUpdationRequest() {return usrUpdationRequest;}

	public static class Request
	{
		RequestData requestData;
		UpdateProfileVADBUser userProfile;

		public Request(RequestData requestData, UpdateProfileVADBUser userProfile)
		{
			super();
			this.requestData = requestData;
			this.userProfile = userProfile;
		}

		public RequestData getRequestData() {return requestData;}
		public UpdateProfileVADBUser getUserProfile() {return userProfile;}

		/**
		 * The profile fields sent; a field left null is left out of the JSON.
		 */
		public static class UpdateProfileVADBUser
		{
			String uid;
			/**
			 * Gson writes this key as "eMail", from the field name; getter and setter names such
			 * as getEMail have no effect on the JSON.
			 */
			String eMail;
			String pwd;
			/**
			 * pwd and confPwd are sent exactly as set; nothing in this class compares them.
			 */
			String confPwd;
			String firstName;
			String lastName;
			String addressLine1;
			String city;
			String state;
			String zip;
			String zip4;
			String workAreaCode;
			String workPhoneNumber;
			String homePhoneAreaCode;
			String homePhoneNumber;
			String mobileAreaCode;
			String mobilePhoneNumber;

			/**
			 * The no-arg constructor leaves every field null; callers fill the ones they mean to
			 * send through the setters.
			 */
			public UpdateProfileVADBUser() {}

			public String getUid() {return uid;}
			public void setUid(String uid) {this.uid = uid;}
			public String getEMail() {return eMail;}
			public void setEMail(String eMail) {this.eMail = eMail;}
			public String getPwd() {return pwd;}
			public void setPwd(String pwd) {this.pwd = pwd;}
			public String getConfPwd() {return confPwd;}
			public void setConfPwd(String confPwd) {this.confPwd = confPwd;}
			public String getFirstName() {return firstName;}
			public void setFirstName(String firstName) {this.firstName = firstName;}
			public String getLastName() {return lastName;}
			public void setLastName(String lastName) {this.lastName = lastName;}
			public String getAddressLine1() {return addressLine1;}
			public void setAddressLine1(String addressLine1) {this.addressLine1 = addressLine1;}
			public String getCity() {return city;}
			public void setCity(String city) {this.city = city;}
			public String getState() {return state;}
			public void setState(String state) {this.state = state;}
			public String getZip() {return zip;}
			public void setZip(String zip) {this.zip = zip;}
			public String getZip4() {return zip4;}
			public void setZip4(String zip4) {this.zip4 = zip4;}
			public String getWorkAreaCode() {return workAreaCode;}
			public void setWorkAreaCode(String workAreaCode) {this.workAreaCode = workAreaCode;}
			public String getWorkPhoneNumber() {return workPhoneNumber;}
			public void setWorkPhoneNumber(String workPhoneNumber) {this.workPhoneNumber = workPhoneNumber;}
			public String getHomePhoneAreaCode() {return homePhoneAreaCode;}
			public void setHomePhoneAreaCode(String homePhoneAreaCode) {this.homePhoneAreaCode = homePhoneAreaCode;}
			public String getHomePhoneNumber() {return homePhoneNumber;}
			public void setHomePhoneNumber(String homePhoneNumber) {this.homePhoneNumber = homePhoneNumber;}
			public String getMobileAreaCode() {return mobileAreaCode;}
			public void setMobileAreaCode(String mobileAreaCode) {this.mobileAreaCode = mobileAreaCode;}
			public String getMobilePhoneNumber() {return mobilePhoneNumber;}
			public void setMobilePhoneNumber(String mobilePhoneNumber) {this.mobilePhoneNumber = mobilePhoneNumber;}
		}
	}
}
