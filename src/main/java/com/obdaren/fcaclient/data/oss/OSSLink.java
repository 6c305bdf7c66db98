/*
 * Models one hypermedia link as a rel and an href, and gathers the rel strings that other classes
 * compare with getRel(). Code finds a link by its rel, not by its position, and then follows its
 * href. The rel also decides which concrete type a response is parsed into, as in
 * OSSServiceCollection.Deserializer.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;

public class OSSLink implements Serializable {
	
	String rel;
	String href;

	/**
	 * Every rel value below must match the server's string exactly, because all lookups use
	 * String.equals.
	 */
	public static final String SELF = "self";
	/**
	 * These department-level rels are the ones the OSSDealerDepartment lookup methods search for.
	 */
	public static final String REL_DEALER_ADVISORS = "http://api.dealer-fx.com/docs/rels/service-advisor-collection";
	public static final String REL_ADVISOR_TIME = "http://api.dealer-fx.com/docs/rels/service-department-member-time-segment-collection";
	public static final String REL_DEALER_TIME = "http://api.dealer-fx.com/docs/rels/service-department-time-segment-collection";
	public static final String REL_DEALER_TRANSPORTATION = "http://api.dealer-fx.com/docs/rels/department-transportation-option-collection";
	public static final String REL_APPOINTMENT_EDIT = "http://api.dealer-fx.com/docs/rels/appointment-collection";
	
	/**
	 * The vehicle and model rels follow.
	 */
	public static final String REL_VEHICLE = "http://api.dealer-fx.com/docs/rels/vehicle";
	public static final String REL_VEHICLE_MODEL = "http://api.dealer-fx.com/docs/rels/car-model";
	
	/**
	 * These three rels are the switch cases in OSSServiceCollection.Deserializer. Each one picks a
	 * different collection subclass, so changing a value changes which type is built.
	 */
	public static final String REL_VEHICLE_MODEL_REPAIRS = "http://api.dealer-fx.com/docs/rels/repair-service-collection";
	public static final String REL_VEHICLE_MODEL_FACTORY_REQUIRED_SERVICE = "http://api.dealer-fx.com/docs/rels/required-service-collection";
	public static final String REL_VEHICLE_MODEL_DEALER_RECOMMENDED_SERVICE = "http://api.dealer-fx.com/docs/rels/recommended-service-collection";
	
	/**
	 * The appointment and customer verification rels follow.
	 */
	public static final String REL_APPOINTMENT_INFO = "http://api.dealer-fx.com/docs/rels/appointment";
	public static final String REL_CUSTOMER_VERIFY = "http://api.dealer-fx.com/docs/rels/customer-verify";
	
	public String getRel() {
		return rel;
	}
	public void setRel(String rel) {
		this.rel = rel;
	}
	public String getHref() {
		return href;
	}
	public void setHref(String href) {
		this.href = href;
	}

	
}
