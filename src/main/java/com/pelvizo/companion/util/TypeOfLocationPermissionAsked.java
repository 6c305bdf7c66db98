/*
 * Limits an annotated int to the four constants below; lint checks this at compile time, and
 * SOURCE retention keeps the annotation out of the compiled classes.
 */
package com.pelvizo.companion.util;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({
        TypeOfLocationPermissionAsked.SELECT_DEALER_OR_DRAWER,
        TypeOfLocationPermissionAsked.PICK_UP_DROP_OFF,
        TypeOfLocationPermissionAsked.COUPON,
        TypeOfLocationPermissionAsked.BUY3_BANNER,
})
public @interface TypeOfLocationPermissionAsked {
    int SELECT_DEALER_OR_DRAWER = 0;
    int PICK_UP_DROP_OFF = 1;
    int COUPON = 2;
    int BUY3_BANNER = 4;
}
