/*
 * Opening data for one weekday: closed and hour24 flags plus Open and Close time objects. Missing
 * boolean keys leave the flags false, and missing time objects stay null.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Friday {
	@Expose
	@SerializedName("closed")
	public boolean closed;
	@Expose
	@SerializedName("hour24")
	public boolean hour24;
	@Expose
	@SerializedName("open")
	public Open open;
	@Expose
	@SerializedName("close")
	public Close close;

	/*Empty Constructure for JSON Parsing*/
	public Friday() {
	}

	public Friday(boolean closed, boolean hour24, Open open, Close close) {
		super();
		this.closed = closed;
		this.hour24 = hour24;
		this.open = open;
		this.close = close;
	}

}
