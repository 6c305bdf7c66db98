/*
 * Source-retained int annotation naming three social states as 0, 1 and 2.
 */
package com.pelvizo.companion.startup.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SocialState
{
	int NONE = 0;
	int SOCIAL_LINK = 1;
	int SOCIAL_ONLY = 2;
}
