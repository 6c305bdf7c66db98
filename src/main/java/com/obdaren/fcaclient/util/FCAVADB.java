package com.obdaren.fcaclient.util;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The VADB destination (environment) an int names: 1 = production, 2 = UAT, 3 = test.
 */
@IntDef({FCAVADB.PRODUCTION, FCAVADB.UAT, FCAVADB.TEST})
@Retention(RetentionPolicy.SOURCE)
public @interface FCAVADB {
    int PRODUCTION = 1;
    int UAT = 2;
    int TEST = 3;
}
