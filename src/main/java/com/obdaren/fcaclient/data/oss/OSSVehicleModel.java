/*
 * Holds one car model's id, name, image, links and link templates as parsed from JSON. Each lookup
 * scans one list for a fixed rel and returns the first matching link or null. The repairs link
 * comes from links, while the required and recommended service links come from linkTemplates.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;

public class OSSVehicleModel {
	String id;
	String name;
	String image;
	ArrayList<OSSLink> links;
	ArrayList<OSSLink> linkTemplates;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public ArrayList<OSSLink> getLinks() {
		return links;
	}

	public ArrayList<OSSLink> getLinkTemplates() {
		return linkTemplates;
	}

	public OSSLink getRepairsInfoLink() {
		if (links == null || links.isEmpty()) {
			return null;
		}
		for (OSSLink link: links) {
			if (link.getRel().equals("http://api.dealer-fx.com/docs/rels/repair-service-collection")) {
				return link;
			}
		}
		return null;
	}

	public OSSLink getFactoryRequiredServicesLink() {
		if (linkTemplates == null || linkTemplates.isEmpty()) {
			return null;
		}
		for (OSSLink link: linkTemplates) {
			if (link.getRel().equals("http://api.dealer-fx.com/docs/rels/required-service-collection")) {
				return link;
			}
		}
		return null;
	}

	public OSSLink getDealerRecommendedServicesLink() {
		// This has no isEmpty check, but an empty list skips the loop and still returns null, the
		// same as the required-services lookup.
		if (linkTemplates == null) {
			return null;
		}
		for (OSSLink link: linkTemplates)
		{
			if (link.getRel().equals("http://api.dealer-fx.com/docs/rels/recommended-service-collection"))
			{
				return link;
			}
		}
		return null;
	}


}
