/*
 * Supplies Gson adapters that turn java.util.Date values into text and back in two layouts: a full
 * timestamp with milliseconds and zone offset, and a date-only form. SerializerFull writes dates
 * in the full layout; DeserializerFull and DeserializerSimple read the full and date-only layouts.
 * Every adapter asks the synchronized getters for its own copy of the shared pattern, so the two
 * static formats are never used directly for parsing or formatting. Text that cannot be parsed
 * becomes a null date instead of an error.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OSSDate implements Serializable {

	private static final String TAG = OSSDate.class.getName();

	public static class SerializerFull implements JsonSerializer<Date> {

		@Override
		public JsonElement serialize(Date src, Type typeOfSrc,
				JsonSerializationContext context) {

			// A null date gives back no element at all rather than a JSON string.
			if (src == null) {
				return null;
			}

			SimpleDateFormat sdf = getFormatFull();
			String dateStr = sdf.format(src);
			// The formatted text is wrapped as a JSON string primitive.
			return (new Gson()).toJsonTree(dateStr);

		}

	}

	public static class DeserializerSimple implements JsonDeserializer<Date> {

		@Override
		public Date deserialize(JsonElement src, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			String stringDate = src.getAsString();

			Date date = null;

			// If parsing fails, date stays null, so bad input quietly becomes a null field.
			try {
				date = getFormatSimple().parse(stringDate);
			} catch (ParseException e) {
			}

			return date;
		}

	}

	public static class DeserializerFull implements JsonDeserializer<Date> {

		@Override
		public Date deserialize(JsonElement src, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			String stringDate = src.getAsString();

			Date date = null;

			// This catches any Exception, not only ParseException, so any parse failure also
			// yields null.
			try {
				date = getFormatFull().parse(stringDate);
			} catch (Exception e) {
			}

			return date;
		}

	}

	/**
	 * 'T' is a literal separator, SS prints milliseconds with at least two digits, and ZZZ writes
	 * an RFC 822 zone offset such as +0000.
	 */
	private static final SimpleDateFormat formatFull = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSZZZ");
	private static final SimpleDateFormat formatSimple = new SimpleDateFormat(
			"yyyy-MM-dd");

	/**
	 * SimpleDateFormat keeps mutable state while it parses or formats, so each caller gets its own
	 * clone instead of sharing this instance across threads.
	 */
	public static synchronized SimpleDateFormat getFormatFull() {
		return (SimpleDateFormat) formatFull.clone();
	}

	public static synchronized SimpleDateFormat getFormatSimple() {
		return (SimpleDateFormat) formatSimple.clone();
	}

}
