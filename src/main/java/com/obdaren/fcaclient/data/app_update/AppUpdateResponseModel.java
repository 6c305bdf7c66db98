/*
 * Gson model of an app-update response: a status string plus the android section.
 */
package com.obdaren.fcaclient.data.app_update;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppUpdateResponseModel {


	@SerializedName("status")
	@Expose
	public String status;
	@SerializedName("android")
	@Expose
	public Android android;
}
