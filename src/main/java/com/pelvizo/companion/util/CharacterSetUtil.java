/*
 * Holds a shared UTF-8 Charset constant, resolved once at class load.
 */
package com.pelvizo.companion.util;

import java.nio.charset.Charset;

public class CharacterSetUtil {

    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
