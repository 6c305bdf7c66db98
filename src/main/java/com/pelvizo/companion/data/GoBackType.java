/*
 * Names two int choices, home or back, as a source-only IntDef for lint checks.
 */
package com.pelvizo.companion.data;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({GoBackType.HOME, GoBackType.BACK})
public @interface GoBackType {
    int HOME = 0;
    int BACK = 1;
}
