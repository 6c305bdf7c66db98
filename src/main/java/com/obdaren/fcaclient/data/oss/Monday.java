/*
 * Gson fills closed and hour24 from JSON booleans, leaving them false when absent, and open and
 * close from nested objects that stay null when absent; the constructor sets all four fields
 * directly.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Monday {

    @Expose
    @SerializedName("closed")
    public boolean closed;
    @Expose
    @SerializedName("hour24")
    public boolean hour24;
    @Expose
    @SerializedName("open")
    public Open open;
    @Expose
    @SerializedName("close")
    public Close close;

	/*Empty Constructure for JSON Parsing*/
    public Monday() {
    }

    public Monday(boolean closed, boolean hour24, Open open, Close close) {
        super();
        this.closed = closed;
        this.hour24 = hour24;
        this.open = open;
        this.close = close;
    }

}
