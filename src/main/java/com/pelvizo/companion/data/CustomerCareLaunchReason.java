/*
 * Lists five int reasons for opening customer care, 0 to 4, as an IntDef so lint flags other ints
 * where this annotation is used. Source retention means nothing of it remains at runtime.
 */
package com.pelvizo.companion.data;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({CustomerCareLaunchReason.APP_FEEDBACK, CustomerCareLaunchReason.APP_QUESTION
        , CustomerCareLaunchReason.VEHICLE_ISSUE, CustomerCareLaunchReason.OTHER, CustomerCareLaunchReason.NONE
})
public @interface CustomerCareLaunchReason {
    int APP_FEEDBACK = 0;
    int APP_QUESTION = 1;
    int VEHICLE_ISSUE = 2;
    int OTHER = 3;
    int NONE = 4;
}
