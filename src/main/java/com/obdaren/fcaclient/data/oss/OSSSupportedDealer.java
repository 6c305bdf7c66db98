/*
 * Holds a supported dealer's name, id and pilot flag. The capitalised field names are the JSON
 * keys Gson matches.
 */
package com.obdaren.fcaclient.data.oss;

public class OSSSupportedDealer {

	String DealerName;
	String DealerID;
	boolean Pilot;

	public String getName() {
		return DealerName;
	}

	public String getOSSId() {
		return DealerID;
	}

	public boolean isPilot() {
		return Pilot;
	}

}
