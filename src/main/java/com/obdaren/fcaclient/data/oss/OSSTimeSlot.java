/*
 * Describes one time slot with a name, a count and links, and finds the transportation-option link
 * among those links.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;

public class OSSTimeSlot {
	private static final String DEPARTMENT_TRANSPORTATION_OPTION = "http://api.dealer-fx.com/docs/rels/department-transportation-option";
	private String name;
	private int count;
	private ArrayList<OSSLink> links;
	public String getName()
	{
		return name;
	}
	public int getCount()
	{
		return count;
	}
	/**
	 * Returns the href of the first link with the private rel above, or null if none matches.
	 */
	public String getTransportationOptionURL()
	{
		for(OSSLink l : links)
		{
			if(l.getRel().equals(DEPARTMENT_TRANSPORTATION_OPTION))
				return l.getHref();

		}
		return null;
	}
}
