/*
 * Defines one bookable service as Gson reads it: id, name, operation code, price, selection flag,
 * kind, descriptions and links. Only the comment can be changed after reading. Three nested
 * subclasses mark the category, and two of them add one field each. The distinct types let
 * collections and OSSSelectedServicesSorted keep categories apart in typed lists, while
 * OSSSelectedServicesMerged treats them all as OSSService.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;
import java.util.ArrayList;

public class OSSService implements Serializable {

	public static final String KIND_REQUIRED = "Required";

	ArrayList<OSSLink> links;
	
	String id;
	String name;
	String opCode;

	float price;
	boolean selected;
	String maintenanceKind;

	String benefitsDescription;

    String comment;

	/**
	 * The id is what OSSSelectedServicesSorted uses for removal, equality and hashing.
	 */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOpCode() {
		return opCode;
	}

	public float getPrice() {
		return price;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getMaintenanceKind() {
		return maintenanceKind;
	}

	public String getBenefitsDescription() {
		return benefitsDescription;
	}
	
	public String getComment() {
		return comment;
	}
	
	/**
	 * The comment is the only field that has a setter.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	public ArrayList<OSSLink> getLinks() {
		return links;
	}

	/**
	 * Repair adds no fields; the type alone is enough to tell a repair apart from the other
	 * categories.
	 */
	@SuppressWarnings("serial")
	public static class Repair extends OSSService implements Serializable {

	}

	@SuppressWarnings("serial")
	public static class FactoryRequired extends OSSService implements Serializable {
		/**
		 * This field is parsed only for the factory-required category.
		 */
		String benefitsImage;

		public String getBenefitsImage() {
			return benefitsImage;
		}

	}

	@SuppressWarnings("serial")
	public static class DealerRecommended extends OSSService implements Serializable {
		boolean intervalRecommended;

		public boolean isIntervalRecommended() {
			return intervalRecommended;
		}

	}

}
