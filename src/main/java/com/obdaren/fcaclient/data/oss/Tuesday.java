/*
 * Holds one day's opening state: a closed flag, an all-day flag, and open and close times mapped
 * to fixed JSON keys.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Tuesday {

@Expose
@SerializedName("close")
public Close close;
@Expose
@SerializedName("closed")
public boolean closed;
@Expose
@SerializedName("hour24")
public boolean hour24;
@Expose
@SerializedName("open")
public Open open;

public Tuesday() {
}

/**
 * closed and hour24 are set independently, and nothing here requires open and close to be null
 * when closed is true.
 */
public Tuesday(boolean closed, boolean hour24, Open open, Close close) {
super();
this.closed = closed;
this.hour24 = hour24;
  this.open = open;
  this.close = close;
}

}
