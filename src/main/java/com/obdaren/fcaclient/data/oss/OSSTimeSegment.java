package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;
import java.util.Date;

/**
 * One bookable time of a dealer department, with its transportation slots. time is parsed by
 * OSSDate.DeserializerFull.
 */
public class OSSTimeSegment {

	private Date time;
	private boolean available;
	private ArrayList<OSSTimeSlot> slots = new ArrayList<OSSTimeSlot>();

	public OSSTimeSegment() {

	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public ArrayList<OSSTimeSlot> getSlots() {
		return slots;
	}
}
