package com.obdaren.fcaclient.util;

import java.nio.charset.Charset;

/**
 * Character Set Utilities for FCAClient
 */

public class CharacterSetUtils
{

    /**
     * Looked up once at class load; UTF-8 is a standard charset present on every Java platform.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");
}
