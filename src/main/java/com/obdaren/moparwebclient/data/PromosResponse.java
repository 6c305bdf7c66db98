package com.obdaren.moparwebclient.data;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Deserialized JSON data for list of promos
 */
public class PromosResponse
{
	/**
	 * Singleton, shared date format for converting JSON to date objects.
	 */
	private static SimpleDateFormat dateFormat;

	/**
	 * Gets the date format for converting JSON to Date objects.
	 *
	 * @return The date format
	 */
	private static SimpleDateFormat getDateFormat()
	{
		// One instance is shared by every parse. SimpleDateFormat keeps state between calls, so
		// parses must not run on several threads at once.
		if (dateFormat == null)
		{
			// The pattern has no zone, so times are read in the device default time zone. Example:
			// "2014-05-01T08:30:00". parse(String) ignores any trailing text after the seconds.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		}

		return dateFormat;
	}

	/**
	 * Custom date deserializer for GSON, deserializes Date objects from JSON.
	 */
	public static class DateDeserializer implements JsonDeserializer<Date>
	{
		@Override
		public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
		{
			String dateString = jsonElement.getAsString();
			// Empty and unparseable strings both give a null date instead of failing the whole
			// promo list.
			if (TextUtils.isEmpty(dateString))
			{
				return null;
			}

			Date date;
			try
			{
				date = getDateFormat().parse(dateString);
			} catch (ParseException e)
			{
				date = null;
			}

			return date;
		}
	}

	/**
	 * Deserialized JSON data for an individual promo. Contains details about a promo.
	 */
	public static class Promo
	{
		/**
		 * The start date for this promo.
		 */
		Date start;

		/**
		 * The end date for this promo.
		 */
		Date end;

		/**
		 * Gets the start date for the promo
		 *
		 * @return The start date.
		 */
		public Date getStart()
		{
			// Returns a copy, so a caller changing the date does not change the promo.
			return start != null ? new Date(start.getTime()) : null;
		}

		/**
		 * Gets the end date for the promo.
		 *
		 * @return The end date.
		 */
		public Date getEnd()
		{
			return end != null ? new Date(end.getTime()) : null;
		}
	}

	/**
	 * List of all promos to be displayed in the main menu.
	 */
	ArrayList<Promo> promos;

	/**
	 * Gets the list of promos to be displayed in the main promo banner.
	 *
	 * @return The list of promos.
	 */
	public ArrayList<Promo> getPromos()
	{
		return promos;
	}

}
