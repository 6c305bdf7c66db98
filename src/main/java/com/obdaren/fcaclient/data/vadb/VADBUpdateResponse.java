/*
 * Models the response to a user profile update: a status flag, a list of errors, the user id, the
 * updated profile and two preferred-dealer strings. deserialize builds a Gson that routes the
 * ArrayList<Error> type through a list deserializer from FCAClientTools and maps every other field
 * by its Java name. isSuccessful reads the status string, and Profile and PlaceHolder are nested
 * shapes that Gson fills by reflection.
 */
package com.obdaren.fcaclient.data.vadb;

import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class VADBUpdateResponse {

	/**
	 * Raw status text; isSuccessful compares it to "true" ignoring case.
	 */
	String status;
	/**
	 * Built by the list deserializer registered in deserialize, not by Gson's default collection
	 * handling.
	 */
	ArrayList<Error> errors;
	String userID;
	/**
	 * Filled from the JSON key "userProfile" using the nested Profile type.
	 */
	Profile userProfile;
	/**
	 * Public and read directly; Gson fills it from the key of the same name.
	 */
	public String globalPrefDealer;
	public String globalPrefDealerLocation;

	/**
	 * Profile fields as Gson fills them from the "userProfile" object; with no naming policy set,
	 * each JSON key must match a field name exactly, so the keys are "UserNickName" with a capital
	 * U and "eMail" with a lower-case e.
	 */
	public static class Profile {

		/**
		 * Parsed from "placeHolder" into the nested PlaceHolder type; Profile offers no getter or
		 * setter for it.
		 */
		private PlaceHolder placeHolder;
		private String uid;
		private String UserNickName;
		private String homePhoneNumber;
		private String zip;
		private String lastName;
		private String middleName;
		private String firstName;
		private String emeaStatus;
		private String addressLine1;
		private String homePhoneAreaCode;
		private String privacyConsent;
		private String city;
		private String mobileAreaCode;
		/**
		 * The getter and setter are getEMail and setEMail, while the JSON key stays "eMail".
		 */
		private String eMail;
		private String workAreaCode;
		private String b2CUserProfileDisabledDate;
		private String pwdQuestion;
		private String pwdQuestion2;
		private String pwdQuestionAnswer;
		private String pwdQuestionAnswer2;
		private String state;
		private String title;
		private String preferedLanguage;
		private String loginTime;
		/**
		 * The five maker fields are separate keys, vehicleMaker1 to vehicleMaker5, each with its
		 * own accessor; they are not gathered into a list.
		 */
		private String vehicleMaker5;
		private String profileChange;
		private String vehicleMaker4;
		private String vehicleMaker3;
		private String vehicleMaker2;
		private String vehicleMaker1;
		private String country;
		private String mobilePhoneNumber;
		private String zip4;
		private String suffix;
		private String workPhoneNumber;
		private String addressLine2;
		private String picture;

		public Profile() {
		}

		public String getVehicleMaker3() {
			return vehicleMaker3;
		}

		public void setVehicleMaker3(String vehicleMaker3) {
			this.vehicleMaker3 = vehicleMaker3;
		}

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public String getUserNickName() {
			return UserNickName;
		}

		public void setUserNickName(String userNickName) {
			// Assigns without this because the parameter differs from the field only in the case
			// of its first letter.
			UserNickName = userNickName;
		}

		public String getVehicleMaker2() {
			return vehicleMaker2;
		}

		public void setVehicleMaker2(String vehicleMaker2) {
			this.vehicleMaker2 = vehicleMaker2;
		}

		public String getLoginTime() {
			return loginTime;
		}

		public void setLoginTime(String loginTime) {
			this.loginTime = loginTime;
		}

		public String getVehicleMaker1() {
			return vehicleMaker1;
		}

		public void setVehicleMaker1(String vehicleMaker1) {
			this.vehicleMaker1 = vehicleMaker1;
		}

		public String getB2CUserProfileDisabledDate() {
			return b2CUserProfileDisabledDate;
		}

		public void setB2CUserProfileDisabledDate(
				String b2CUserProfileDisabledDate) {
			this.b2CUserProfileDisabledDate = b2CUserProfileDisabledDate;
		}

		public String getVehicleMaker5() {
			return vehicleMaker5;
		}

		public void setVehicleMaker5(String vehicleMaker5) {
			this.vehicleMaker5 = vehicleMaker5;
		}

		public String getVehicleMaker4() {
			return vehicleMaker4;
		}

		public void setVehicleMaker4(String vehicleMaker4) {
			this.vehicleMaker4 = vehicleMaker4;
		}

		public String getWorkAreaCode() {
			return workAreaCode;
		}

		public void setWorkAreaCode(String workAreaCode) {
			this.workAreaCode = workAreaCode;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getWorkPhoneNumber() {
			return workPhoneNumber;
		}

		public void setWorkPhoneNumber(String workPhoneNumber) {
			this.workPhoneNumber = workPhoneNumber;
		}

		public String getHomePhoneNumber() {
			return homePhoneNumber;
		}

		public void setHomePhoneNumber(String homePhoneNumber) {
			this.homePhoneNumber = homePhoneNumber;
		}

		public String getProfileChange() {
			return profileChange;
		}

		public void setProfileChange(String profileChange) {
			this.profileChange = profileChange;
		}

		public String getMobilePhoneNumber() {
			return mobilePhoneNumber;
		}

		public void setMobilePhoneNumber(String mobilePhoneNumber) {
			this.mobilePhoneNumber = mobilePhoneNumber;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getZip4() {
			return zip4;
		}

		public void setZip4(String zip4) {
			this.zip4 = zip4;
		}

		public String getEMail() {
			return eMail;
		}

		public void setEMail(String eMail) {
			this.eMail = eMail;
		}

		public String getMobileAreaCode() {
			return mobileAreaCode;
		}

		public void setMobileAreaCode(String mobileAreaCode) {
			this.mobileAreaCode = mobileAreaCode;
		}

		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public String getPwdQuestion2() {
			return pwdQuestion2;
		}

		public void setPwdQuestion2(String pwdQuestion2) {
			this.pwdQuestion2 = pwdQuestion2;
		}

		public String getMiddleName() {
			return middleName;
		}

		public void setMiddleName(String middleName) {
			this.middleName = middleName;
		}

		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		public String getZip() {
			return zip;
		}

		public void setZip(String zip) {
			this.zip = zip;
		}

		public String getPrivacyConsent() {
			return privacyConsent;
		}

		public void setPrivacyConsent(String privacyConsent) {
			this.privacyConsent = privacyConsent;
		}

		public String getEmeaStatus() {
			return emeaStatus;
		}

		public void setEmeaStatus(String emeaStatus) {
			this.emeaStatus = emeaStatus;
		}

		public String getPreferedLanguage() {
			return preferedLanguage;
		}

		public void setPreferedLanguage(String preferedLanguage) {
			this.preferedLanguage = preferedLanguage;
		}

		public String getSuffix() {
			return suffix;
		}

		public void setSuffix(String suffix) {
			this.suffix = suffix;
		}

		public String getAddressLine2() {
			return addressLine2;
		}

		public void setAddressLine2(String addressLine2) {
			this.addressLine2 = addressLine2;
		}

		public String getAddressLine1() {
			return addressLine1;
		}

		public void setAddressLine1(String addressLine1) {
			this.addressLine1 = addressLine1;
		}

		public String getCountry() {
			return country;
		}

		public void setCountry(String country) {
			this.country = country;
		}

		public String getPicture() {
			return picture;
		}

		public void setPicture(String picture) {
			this.picture = picture;
		}

		public String getPwdQuestion() {
			return pwdQuestion;
		}

		public void setPwdQuestion(String pwdQuestion) {
			this.pwdQuestion = pwdQuestion;
		}

		public String getPwdQuestionAnswer2() {
			return pwdQuestionAnswer2;
		}

		public void setPwdQuestionAnswer2(String pwdQuestionAnswer2) {
			this.pwdQuestionAnswer2 = pwdQuestionAnswer2;
		}

		public String getPwdQuestionAnswer() {
			return pwdQuestionAnswer;
		}

		public void setPwdQuestionAnswer(String pwdQuestionAnswer) {
			this.pwdQuestionAnswer = pwdQuestionAnswer;
		}

		public String getHomePhoneAreaCode() {
			return homePhoneAreaCode;
		}

		public void setHomePhoneAreaCode(String homePhoneAreaCode) {
			this.homePhoneAreaCode = homePhoneAreaCode;
		}

	}

	/**
	 * Builds a new Gson on each call and parses the whole object in one pass; a key that maps to
	 * no field is ignored and an absent key leaves its field null.
	 */
	public static VADBUpdateResponse deserialize(JsonObject jsonData)
			throws JsonParseException {
		VADBUpdateResponse response = null;
		// The TypeToken keeps the full generic type ArrayList<Error>, so registerTypeAdapter
		// matches the declared type of the errors field exactly.
		Type errorsType = new TypeToken<ArrayList<Error>>() {
		}.getType();
		GsonBuilder b = new GsonBuilder();
		// Gets the list deserializer from FCAClientTools for Error elements, with null as its
		// second argument.
		JsonDeserializer<ArrayList<Error>> des = FCAClientTools
				.getFCAListDeserializer(Error.class, null);
		b.registerTypeAdapter(errorsType, des);
		Gson g = b.create();
		response = g.fromJson(jsonData, VADBUpdateResponse.class);
		return response;
	}

	/**
	 * Returns false when status is null or holds anything but "true" in any letter case; for
	 * example "TRUE" gives true, while "false" or "1" give false.
	 */
	public boolean isSuccessful() {
		return "true".equalsIgnoreCase(status);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show in this response; it is
	 * null when the JSON had no errors key.
	 */
	public ArrayList<Error> getErrors() {
		return errors;
	}

	/**
	 * Shape of the "placeHolder" object inside Profile: Gson fills items from an "items" array of
	 * strings, and there are no accessors.
	 */
	public static class PlaceHolder {
		private String[] items;
	}
}
