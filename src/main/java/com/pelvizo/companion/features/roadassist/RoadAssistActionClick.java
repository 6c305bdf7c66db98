/*
 * Int constants, kept in source only, for the action-click extra that
 * ActionSheetRoadAssistActivity returns.
 */
package com.pelvizo.companion.features.roadassist;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface RoadAssistActionClick {
    int COLLISION_SHOP = 0;
    int DOCUMENT_AN_ACCIDENT = 1;
}
