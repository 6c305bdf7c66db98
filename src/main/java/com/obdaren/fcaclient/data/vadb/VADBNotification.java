package com.obdaren.fcaclient.data.vadb;

/**
 * Read-only notification record with no setters and no constructor. Its package-private fields can
 * only be filled from inside the package or by reflection. All values, including dates, year and
 * showButtons, stay strings for callers to parse.
 */
public class VADBNotification {

	/**
	 * Any field may be null if it was never filled.
	 */
	String token;
	String ownerId;
	String ownerEmail;
	String mgrId;
	String mgrEmail;
	String mgrFirstName;
	String mgrLastName;
	String vin;
	String permissionType;
	String status;
	String createDate;
	String updateDate;
	String showButtons;
	String year;
	String make;
	String model;
	
	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}
	/**
	 * @return the ownerId
	 */
	public String getOwnerId() {
		return ownerId;
	}
	/**
	 * @return the ownerEmail
	 */
	public String getOwnerEmail() {
		return ownerEmail;
	}
	/**
	 * @return the mgrId
	 */
	public String getMgrId() {
		return mgrId;
	}
	/**
	 * @return the mgrEmail
	 */
	public String getMgrEmail() {
		return mgrEmail;
	}
	/**
	 * @return the mgrFirstName
	 */
	public String getMgrFirstName() {
		return mgrFirstName;
	}
	/**
	 * @return the mgrLastName
	 */
	public String getMgrLastName() {
		return mgrLastName;
	}
	/**
	 * @return the vin
	 */
	public String getVin() {
		return vin;
	}
	/**
	 * @return the permissionType
	 */
	public String getPermissionType() {
		return permissionType;
	}
	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}
	/**
	 * @return the createDate
	 */
	public String getCreateDate() {
		return createDate;
	}
	/**
	 * @return the updateDate
	 */
	public String getUpdateDate() {
		return updateDate;
	}
	/**
	 * @return the showButtons
	 */
	public String getShowButtons() {
		return showButtons;
	}
	/**
	 * @return the year
	 */
	public String getYear() {
		return year;
	}
	/**
	 * @return the make
	 */
	public String getMake() {
		return make;
	}
	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}
}
