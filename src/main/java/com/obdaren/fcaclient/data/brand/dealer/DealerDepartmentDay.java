/*
 * Holds one day's hours for a department: a closed flag, a 24-hour flag, and open and close times.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class DealerDepartmentDay implements Serializable {
    /**
     * Primitive flags read as false when the key is absent, while open and close stay null.
     */
    @Expose private boolean closed;
    @Expose private boolean hour24;
    @Expose private DealerDepartmentTime open;
    @Expose private DealerDepartmentTime close;

    public boolean isClosed() {
        return closed;
    }

    public boolean isHour24() {
        return hour24;
    }

    public DealerDepartmentTime getOpen() {
        return open;
    }

    public DealerDepartmentTime getClose() {
        return close;
    }
}
