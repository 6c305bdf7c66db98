package com.obdaren.tweddleclient.util;

import android.text.Html;

import java.nio.charset.Charset;

/**
 * Character Set Utilities for TweddleClient
 */
public class CharacterSetUtils
{
	/**
	 * Constant for utf-8 charset
	 */
	public static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Turns HTML character references and markup in server text (e.g. "Oil &amp; Filter",
	 * "&#174;") into the characters to display. Null stays null.
	 */
	public static String convertToDisplayChars(String text)
	{
		if (text == null) {
			return null;
		}
		return Html.fromHtml(text).toString();
	}
}
