/*
 * Gson model of the android section of an app-update response. Keys absent from the JSON leave the
 * strings null and showNotification false.
 */
package com.obdaren.fcaclient.data.app_update;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Android {

	@SerializedName("content")
	@Expose
	public String content;
	@SerializedName("heading")
	@Expose
	public String heading;
	@SerializedName("latestVersion")
	@Expose
	public String latestVersion;
	@SerializedName("priority")
	@Expose
	public String priority;
	@SerializedName("showNotification")
	@Expose
	public boolean showNotification;

}
