package com.obdaren.moparwebclient.data;

import android.content.Context;
import android.text.TextUtils;

import com.obdaren.moparwebclient.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

/**
 * Deserialized JSON data for the pelvizo paint result.
 */
public class PelvizoPaint
{

	/**
	 * Title of the paint category.
	 */
	String title;

	/**
	 * Sales code of the part color.
	 */
	String salesCode;

	/**
	 * Paint code value of the part.
	 */
	String paintCode;

	/**
	 * Part number for color correct paint stick.
	 */
	String partNumber;

	/**
	 * Name of the paint color.
	 */
	String colorName;

	/**
	 * List of non-empty sections of the pelvizo paint result.
	 */
	ArrayList<DisplayItem> displayItems;

	/**
	 * Gets the title of the color category.
	 *
	 * @return The title.
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Gets the sales code of the part color.
	 *
	 * @return The sales code.
	 */
	public String getSalesCode()
	{
		return salesCode;
	}

	/**
	 * Gets the paint code of the part color.
	 *
	 * @return The paint code.
	 */
	public String getPaintCode()
	{
		return paintCode;
	}

	/**
	 * Gets the color correct paint stick part number.
	 *
	 * @return The part number.
	 */
	public String getPartNumber()
	{
		return partNumber;
	}

	/**
	 * Gets the name of the part color.
	 *
	 * @return The color name
	 */
	public String getColorName()
	{
		return colorName;
	}

	/**
	 * Gets a list of non-empty paint result sections to display in result
	 *
	 * @param context Application context required for string resource.
	 * @return The list of paint result sections.
	 */
	public ArrayList<DisplayItem> getDisplayItems(Context context)
	{
		// Built once, then cached. Later calls return the same list and ignore the context, so a
		// new locale or changed fields are not reflected.
		if (displayItems == null)
		{
			displayItems = new ArrayList<DisplayItem>();

			// Both color rows need a color name. A sales or paint code without one adds no row.
			if (!TextUtils.isEmpty(colorName))
			{
				if (!TextUtils.isEmpty(salesCode))
				{
					// Example: colorName "Red" and salesCode "ABC" give the body "Red (ABC)".
					displayItems.add(new DisplayItem(context.getString(R.string.pelvizo_endpoint_svc_method_paint_displaytitle_exterior), colorName + " (" + salesCode + ")"));
				}

				if (!TextUtils.isEmpty(paintCode))
				{
					displayItems.add(new DisplayItem(context.getString(R.string.pelvizo_endpoint_svc_method_paint_displaytitle_touchup), colorName + " (" + paintCode + ")"));
				}
			}

			// The paint stick row does not depend on the color name.
			if (!TextUtils.isEmpty(partNumber))
			{
				displayItems.add(new DisplayItem(context.getString(R.string.pelvizo_endpoint_svc_method_paint_displaytitle_stick), partNumber));
			}

		}

		// Never null; the list is empty when every field is empty.
		return displayItems;
	}

	public static class DisplayItem
	{

		/**
		 * Title of the displayed paint result section.
		 */
		String title;

		/**
		 * Body of the paint result section.
		 */
		String body;

		/**
		 * Constructor
		 *
		 * @param itemTitle The title of the result section.
		 * @param itemBody  The body of the result section.
		 */
		public DisplayItem(String itemTitle, String itemBody)
		{
			this.title = itemTitle;
			this.body = itemBody;
		}

		/**
		 * Gets the title of the displayed result section.
		 *
		 * @return The title
		 */
		public String getTitle()
		{
			return title;
		}

		/**
		 * Gets the body of the displayed result section.
		 *
		 * @return The body.
		 */
		public String getBody()
		{
			return body;
		}

	}

	/**
	 * Converts a JSON string into a {@code PelvizoPaint} object.
	 *
	 * @param json The JSON string.
	 * @return The {@code PelvizoPaint} object.
	 * @throws JsonParseException If the JSON cannot be parsed.
	 */
	public static PelvizoPaint deserialize(String json) throws JsonParseException
	{
		Gson gson = new Gson();
		// Fields absent from the JSON stay null. Gson returns null for null or empty input rather
		// than throwing.
		return gson.fromJson(json, PelvizoPaint.class);
	}

	/**
	 * Converts a {@code PelvizoPaint} object into a JSON string.
	 *
	 * @param pelvizoPaint The {@code PelvizoPaint} object.
	 * @return The JSON string.
	 */
	public static String serialize(PelvizoPaint pelvizoPaint)
	{
		Gson gson = new Gson();
		// Once getDisplayItems has run, the cached list is serialized too, since the field is not
		// transient. A copy deserialized from that JSON then skips rebuilding the list.
		return gson.toJson(pelvizoPaint);
	}


}
