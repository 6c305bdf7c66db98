/*
 * Holds a mileage reading as an integer value and a units label, both set in the constructor and
 * read-only afterwards.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSMileage implements Serializable {

	/**
	 * This is the units label string that stands for miles.
	 */
	public static final String UNIT_MILES = "mileage";

	String unitsKind;
	int value;

	public OSSMileage(int value, String unitsKind) {
		this.value = value;
		this.unitsKind = unitsKind;
	}

	public int getValue() {
		return value;
	}

	public String getUnitsKind() {
		return unitsKind;
	}

}
