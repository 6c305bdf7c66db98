/*
 * Holds the token fields read from the snake_case keys access_token, token_type and expires_in,
 * plus an acquisition time and dealer id that have setters. timeAcquired is copied on set and on
 * get, so outside Date changes do not reach it.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.Date;

public class OSSCredentials {
	String access_token;
	String token_type;
	int expires_in;
	Date timeAcquired;
	String dealerId;
	

	public String getAccessToken() {
		return access_token;
	}

	public String getTokenType() {
		return token_type;
	}

	public int getExpiresIn() {
		return expires_in;
	}

	public Date getTimeAcquired() {
		return timeAcquired != null ? new Date(timeAcquired.getTime()) : null;
	}
	
	public void setTimeAcquired(Date timeAcquired) {
		this.timeAcquired = timeAcquired != null ? new Date(timeAcquired.getTime()) : null;
	}

	public String getDealerOSSId() {
		return dealerId;
	}
	
	public void setDealerOSSId(String dealerId) {
		this.dealerId = dealerId;
	}
}
