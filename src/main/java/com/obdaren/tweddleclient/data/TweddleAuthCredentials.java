/*
 * Holds a domain, a user cookie and a session cookie with their expiry dates, and names the HTTP
 * Cookie header as a constant.
 */
package com.obdaren.tweddleclient.data;

import java.util.Date;

public class TweddleAuthCredentials {

    public static final String COOKIE_HEADER_NAME = "Cookie";

    String domain;
    String userCookie;
    Date userCookieExpiry;
    String sessionCookie;
    Date sessionCookieExpiry;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUserCookie() {
        return userCookie;
    }

    public void setUserCookie(String userCookie) {
        this.userCookie = userCookie;
    }

    public Date getUserCookieExpiry() {
        // Returns a copy, so callers cannot change the stored expiry through the returned Date. A
        // null expiry stays null.
        return userCookieExpiry != null ? new Date(userCookieExpiry.getTime()):null;
    }

    public void setUserCookieExpiry(Date userCookieExpiry) {
        // Stores a copy, so later changes to the caller's Date do not alter the stored expiry. The
        // session expiry accessors below copy in the same way.
        this.userCookieExpiry = userCookieExpiry != null ? new Date(userCookieExpiry.getTime()):null;
    }

    public String getSessionCookie() {
        return sessionCookie;
    }

    public void setSessionCookie(String sessionCookie) {
        this.sessionCookie = sessionCookie;
    }

    public Date getSessionCookieExpiry() {
        return sessionCookieExpiry != null ? new Date(sessionCookieExpiry.getTime()):null;
    }

    public void setSessionCookieExpiry(Date sessionCookieExpiry) {
        this.sessionCookieExpiry = sessionCookieExpiry != null ? new Date(sessionCookieExpiry.getTime()):null;
    }
}
