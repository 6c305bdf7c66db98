/*
 * Holds the transportation options together with their links, as Gson reads them.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;

public class OSSTransportationCollection {

	ArrayList<OSSTransportation> options;
	ArrayList<OSSLink> links;

	public ArrayList<OSSTransportation> getOptions() {
		return options;
	}

	public ArrayList<OSSLink> getLinks() {
		return links;
	}

}
