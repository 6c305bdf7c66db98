/*
 * Holds one dealer service department as Gson reads it: scheduling limits, a default flag and a
 * list of hypermedia links. Four lookup methods scan that list for the first link whose rel equals
 * a given OSSLink constant. Callers use those links to reach the department's advisors,
 * transportation options, time segments and appointments.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OSSDealerDepartment {

	int id;
	String name;
	String code;
	String email;
	int segmentIncrement;
	int maxAppsPerSegment;
	int permittedRescheduleTime;
	/**
	 * The JSON key is "default", which is a Java keyword, so the annotation maps it onto
	 * isDefault.
	 */
	@SerializedName("default")
	boolean isDefault;
	ArrayList<OSSLink> links;

	/**
	 * Gives null when there are no links or when no rel matches. If several links match, the first
	 * one in list order wins.
	 */
	public OSSLink getAdvisorsLink() {
		if (links == null || links.isEmpty())
			return null;
		for (OSSLink l : links) {
			if (l.getRel().equals(OSSLink.REL_DEALER_ADVISORS))
				return l;
		}
		return null;
	}

	/**
	 * Works the same way as getAdvisorsLink, but matches the transportation-option collection rel.
	 */
	public OSSLink getTransportationOptionsLink() {
		if (links == null || links.isEmpty())
			return null;
		for (OSSLink l : links) {
			if (l.getRel().equals(OSSLink.REL_DEALER_TRANSPORTATION))
				return l;
		}
		return null;
	}

	/**
	 * Matches the department-level time segment rel, not the per-advisor REL_ADVISOR_TIME.
	 */
	public OSSLink getTimeSegmentsLink() {
		if (links == null || links.isEmpty())
			return null;
		for (OSSLink l : links) {
			if (l.getRel().equals(OSSLink.REL_DEALER_TIME))
				return l;
		}
		return null;
	}

	/**
	 * Matches the appointment collection rel.
	 */
	public OSSLink getEditAppointmentsLink() {
		if (links == null || links.isEmpty())
			return null;
		for (OSSLink l : links) {
			if (l.getRel().equals(OSSLink.REL_APPOINTMENT_EDIT))
				return l;
		}
		return null;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getEmail() {
		return email;
	}

	public int getSegmentIncrement() {
		return segmentIncrement;
	}

	public int getMaxAppsPerSegment() {
		return maxAppsPerSegment;
	}

	public int getPermittedRescheduleTime() {
		return permittedRescheduleTime;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public ArrayList<OSSLink> getLinks() {
		return links;
	}

}
