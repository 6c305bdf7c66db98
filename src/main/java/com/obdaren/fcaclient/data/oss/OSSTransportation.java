/*
 * Describes one transportation option with a code, description, delivery info, links and an
 * enabled flag, all read by Gson.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;
import java.util.ArrayList;

public class OSSTransportation implements Serializable {

	String code;
	String description;
	Delivery deliveryInfo;
	ArrayList<OSSLink> links;
	/**
	 * The flag is a boxed Boolean, so it stays null when the JSON leaves it out, rather than
	 * defaulting to false.
	 */
	Boolean enabled;

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public Delivery getDeliveryInfo() {
		return deliveryInfo;
	}

	public ArrayList<OSSLink> getLinks() {
		return links;
	}

	public static class Delivery implements Serializable {

	}

}
