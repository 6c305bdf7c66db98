package com.obdaren.moparwebclient.data;

import androidx.collection.ArrayMap;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * A JSON deserialization class for storing information about the vehicle catalog.
 */
public class VehicleCatalog
{
	// Custom separator string for building the YMM list
	public static final String FLAT_YMM_LIST_SEPARATOR = " - ";

	/**
	 * Flat list of ymm strings for use in visualizing various years, brands and models data.
	 *
	 * @return The flat list of ymm strings
	 */
	public ArrayList<String> getFlatYMMVehicleList()
	{
		// Throws if the years map or any nested brand or model map is null. Each call builds a new
		// list from the current maps.
		ArrayList<String> flatYMMList = new ArrayList<String>();

		// ArrayMap iterates in key hash order, not JSON order, so the list is not sorted by year.
		Set<String> yearsSet = years.keySet();
		Iterator<String> yearsIterator = yearsSet.iterator();
		while (yearsIterator.hasNext())
		{
			String year = yearsIterator.next();
			Brands brand = years.get(year);
			ArrayMap<String, Models> brands = brand.getMap();

			Set<String> brandSet = brands.keySet();
			Iterator<String> brandIterator = brandSet.iterator();
			while (brandIterator.hasNext())
			{
				String brandName = brandIterator.next();
				Models model = brands.get(brandName);
				ArrayMap<String, VehicleType> models = model.getMap();

				Set<String> modelSet = models.keySet();
				Iterator<String> modelIterator = modelSet.iterator();
				while (modelIterator.hasNext())
				{
					String modelName = modelIterator.next();
					// Example: year "2014", brand "X" and model "Y" give "2014 - X - Y". The
					// VehicleType values are not used. A key containing " - " makes the string
					// ambiguous to split.
					flatYMMList.add(year + FLAT_YMM_LIST_SEPARATOR + brandName + FLAT_YMM_LIST_SEPARATOR + modelName);
				}
			}
		}
		return flatYMMList;
	}



	/**
	 * Nested JSON object with the vehicle type information.
	 */
	public static class VehicleType
	{
		/**
		 * The vehicle type (e.g. earth)
		 */
		String type;

		/**
		 * Gets the vehicle type string.
		 *
		 * @return The vehicle type string.
		 */
		public String getType()
		{
			return type;
		}
	}

	/**
	 * Provides a key value relationship of vehicle S00 and the actual name associated with that vehicle.
	 * <p/>
	 * For example: "04" -> "Chrysler 300"
	 */
	public static class Models
	{
		/**
		 * The mapping of model's S00 value to the corresponding "Vehicle Type" references.
		 */
		@SerializedName("model")
		ArrayMap<String, VehicleType> map;

		/**
		 * The model name keyed by the model S00 string value.
		 *
		 * @return The model name.
		 */
		public ArrayMap<String, VehicleType> getMap()
		{
			return map;
		}
	}

	/**
	 * A JSON deserialization object for a brand name.
	 */
	public static class Brands
	{
		/**
		 * The mapping of brand S00 values to their "Model" references
		 */
		@SerializedName("make")
		ArrayMap<String, Models> map;

		/**
		 * The mapping of brand S00 values to their model identities.
		 *
		 * @return The brand to models map.
		 */
		public ArrayMap<String, Models> getMap()
		{
			return map;
		}
	}

	/**
	 * A map of year references identified by their respective S##S00 value, for their
	 * corresponding brand and vehicle name.
	 * <p/>
	 * For example: "2014" -> "Chrysler" -> "Chrysler 300"
	 */
	@SerializedName("data")
	ArrayMap<String, Brands> years;

	/**
	 * A map of year references by S## string value.
	 *
	 * @return The map of years to vehicle brands, model/vehicle names, etc
	 */
	public ArrayMap<String, Brands> getYearsMap()
	{
		// Returns the live map, not a copy, so changes show up in later flat lists.
		return years;
	}

	/**
	 * Stores values to the top level vehicle years
	 *
	 * @param yearsMap The map of years to vehicle brands.
	 */
	public void setYearsMap(ArrayMap<String, Brands> yearsMap)
	{
		// Replaces the whole map; the flat list is rebuilt from it on the next call.
		years = yearsMap;
	}
}
