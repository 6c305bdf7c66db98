/*
 * Holds a list of time segments and a list of links, both starting empty. Availability filtering
 * builds a new list on each call.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;

public class OSSTimeSegmentCollection {

	// segments
	ArrayList<OSSTimeSegment> segments = new ArrayList<OSSTimeSegment>();
	ArrayList<OSSLink> links = new ArrayList<OSSLink>();

	public OSSTimeSegmentCollection() {

	}

	public ArrayList<OSSTimeSegment> getAllSegments() {
		return segments;
	}

	/**
	 * The returned list is new on each call, so adding to it or removing from it leaves the stored
	 * segments unchanged. If no segment is available, the result is empty, not null.
	 */
	public ArrayList<OSSTimeSegment> getAllAvailableSegments() {

		ArrayList<OSSTimeSegment> ret = new ArrayList<OSSTimeSegment>();

		for (OSSTimeSegment s : segments) {
			if (s.isAvailable())
				ret.add(s);
		}

		return ret;
	}

	/**
	 * Replaces the list reference itself; the old list is not copied from.
	 */
	public void setSegments(ArrayList<OSSTimeSegment> segments) {
		this.segments = segments;
	}

}
