package com.obdaren.fcaclient.data.vadb;

/**
 * One entry of a vehicle's "placeHolder" list (its body model details). Only ever set by Gson; the
 * value of the first is the body model symbol the owner's manual is filed under.
 */
public class PlaceHolderItem {
	private String name;
	private String value;

	public String getValue() {
		return value;
	}
}
