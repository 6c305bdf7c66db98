/*
 * Source-retained annotation holding int constants for the two customer care launch types.
 */
package com.pelvizo.companion.features.more.customercare;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CustomerCareLaunchType {
  int CUSTOMER_CARE = 0;
  int CONTACT_CUSTOMER_CARE = 1;

}
