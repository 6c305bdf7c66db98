/*
 * Holds three category name constants in an annotation whose SOURCE retention keeps it out of
 * compiled class files.
 */
package com.pelvizo.companion.analytics.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AnalyticsOSSPurchaseCategory {
    String DEALER = "DEALER";
    String CUSTOMER = "CUSTOMER";
    String VIN = "VIN";
}
