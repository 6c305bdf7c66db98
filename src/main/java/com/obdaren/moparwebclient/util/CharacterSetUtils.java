package com.obdaren.moparwebclient.util;

import java.nio.charset.Charset;

/**
 * Charset Utility class which defines valid PRC Character Sets.
 */
public class CharacterSetUtils
{
	/**
	 * Constant for utf-8 charset
	 */
	public static final Charset UTF8 = Charset.forName("UTF-8");
}
