package com.obdaren.fcaclient.data.vadb;

/**
 * One entry of a vehicle's "placeHolder" list (its body model details). Only ever set by Gson.
 */
public class PlaceHolderItem {
	private String name;
	private String value;
}
