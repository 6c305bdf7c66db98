/*
 * Holds one vehicle read from JSON, plus lookups over its hypermedia links. Gson fills the
 * package-private fields through deserialize, with OSSDate.DeserializerSimple registered for Date
 * values. The link lookups walk a list of OSSLink, compare each getRel() with a fixed rel string,
 * and stop at the first match; a null or empty list gives false or null. serialize and the nested
 * Serializer each build a fresh Gson with the same Date adapter, so reading and writing share one
 * setup.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class OSSVehicle
	implements Serializable
{
	Attribute model;
	String vehicleName;
    /**
     * The class keeps its implicit no-argument constructor, so Gson runs this initializer, and
     * VehicleType stays 1 when the JSON has no such key.
     */
    public int VehicleType=1;
	Attribute engine;
	Attribute train;
	Attribute transmission;
	Attribute year;
	Attribute make;
	ArrayList<OSSLink> links;
	String vin;
	String specification;
	String image;
    public boolean isCompanyCar;
    public int manufacturerId;

	/**
	 * The result is true only if some link in this vehicle's own list has the appointment rel. A
	 * null list, an empty list or no match gives false.
	 */
	public boolean hasAppointment() {
		if (links == null || links.isEmpty()) {
			return false;
		}
		for (OSSLink link: links) {
			if (link.getRel().equals("http://api.dealer-fx.com/docs/rels/appointment"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * This searches the links of the model Attribute, not the vehicle's links. It returns null
	 * when model is null, when its list is null or empty, or when nothing matches.
	 */
	public OSSLink getModelInfoLink() {

		if (model == null) {
			return null;
		}

		ArrayList<OSSLink> modelLinksList = model.getLinks();
		if (modelLinksList == null || modelLinksList.isEmpty()) {
			return null;
		}
		for (OSSLink link: modelLinksList) {
			if (link.getRel().equals("http://api.dealer-fx.com/docs/rels/car-model"))
			{
				return link;
			}
		}
		return null;
	}

    public String getVin() {
		return vin;
	}

	public Attribute getMake() {
		return make;
	}

	public Attribute getYear() {
		return year;
	}

	public Attribute getModel() {
		return model;
	}

	public Attribute getTransmission() {
		return transmission;
	}

	public Attribute getEngine() {
		return engine;
	}

	public Attribute getTrain() {
		return train;
	}

	public String getImage() {
		return image;
	}

	public String getSpecification() {
		return specification;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public ArrayList<OSSLink> getLinks() {
		return links;
	}

	/**
	 * This tests the same list against the same rel as hasAppointment, so it returns non-null
	 * exactly when hasAppointment returns true.
	 */
	public OSSLink getAppointmentsInfoLink() {
		if (links == null || links.isEmpty()) {
			return null;
		}
		for (OSSLink link: links) {
			if (link.getRel().equals("http://api.dealer-fx.com/docs/rels/appointment"))
				return link;
		}
		return null;
	}

	// Creation and serialization

	public static class Attribute
		implements Serializable
	{
		/**
		 * Each Attribute pairs a display name with its own links, and getModelInfoLink searches
		 * those links.
		 */
		String name;
		ArrayList<OSSLink> links;

		public String getName() {
			return name;
		}

		public ArrayList<OSSLink> getLinks() {
			return links;
		}
	}

	public static class Maintenance
		implements Serializable
	{
		int period;
		Date enrollmentDate;
		int enrollmentMileage;

		public int getPeriod() {
			return period;
		}

		public Date getEnrollmentDate() {
			// It returns a new Date with the same time, so a caller who changes the result does
			// not change the stored enrollment date. A null date stays null.
			return enrollmentDate != null ? new Date(enrollmentDate.getTime()) : null;
		}

		public int getEnrollmentMileage() {
			return enrollmentMileage;
		}
	}

	public static OSSVehicle deserialize(String serialized)
		throws JsonParseException
	{
		// Each call builds a new Gson, so the adapter registration here is the only customisation
		// that applies to the parse.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new OSSDate.DeserializerSimple());
		return gsonBuilder.create().fromJson(serialized, OSSVehicle.class);
	}

	public static String serialize(OSSVehicle vehicle)
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		// The builder setup matches deserialize, so Date fields go through the same registered
		// adapter in both directions.
		gsonBuilder.registerTypeAdapter(Date.class, new OSSDate.DeserializerSimple());
		return gsonBuilder.create().toJson(vehicle);
	}

	/**
	 * Plugs into an outer Gson for a nested OSSVehicle. It ignores the given context and builds
	 * its own Gson, so adapters registered on the outer Gson do not reach the vehicle's fields.
	 */
	public static class Serializer
		implements JsonSerializer<OSSVehicle>
	{
		@Override
		public JsonElement serialize(OSSVehicle src, Type typeOfSrc, JsonSerializationContext context) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(Date.class, new OSSDate.DeserializerSimple());
			return gsonBuilder.create().toJsonTree(src);
		}
	}
}
