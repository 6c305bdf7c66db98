/*
 * Holds a user's OAuth token set and sign-in details, bound to OAuth reply keys such as
 * access_token and expires_in. Only @Expose fields take part when UserOAuthCredentialsSerializer
 * writes an instance out, and the listener is marked not to be written. Expiry times are stored as
 * epoch milliseconds, derived by a private helper from a date string and expires_in. For that
 * reason the lifetime must be set before either string setter runs.
 */
package com.obdaren.fcaclient.data.oauth;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserOAuthCredentials {

    /**
     * Initial value of the scope field for new instances.
     */
    public static final String SCOPE_VADB = "/vadb-rest";

    @Expose
    long accessRefreshTokenAcquiredDateMillis;

    @Expose
    String access_token;

    /**
     * Token lifetime in seconds. The helper adds it as seconds times 1000 when deriving times, and
     * a value of 0 makes those derivations return the current time.
     */
    @Expose
    int expires_in;

    @Expose
    String refresh_token;

    @Expose
    String token_type;

    @Expose
    String scope = SCOPE_VADB;

    /**
     * Excluded only from serialization; the annotation still allows reading.
     */
    @Expose( serialize = false )
    UserOAuthCredentialsListener listener;

    @Expose
    long expirationDateMillis;

    /**
     * Holds the time in milliseconds at which the oAuthRefreshToken was acquired.
     */
    @Expose
    long refreshTokenAcquiredDateMillis;

    @Expose
    String userName;

    @Expose
    String password;

    public UserOAuthCredentialsListener getListener() {
        return listener;
    }

    public void setListener(UserOAuthCredentialsListener listener) {
        this.listener = listener;
    }

    public String getoAuthToken() {
        return access_token;
    }

    public void setoAuthToken(String oAuthToken) {
        this.access_token = oAuthToken;
    }

    public int getTokenExpiry(){
        return expires_in;
    }

    public void setTokenExpiry(int expiry) {
        this.expires_in = expiry;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public void setRefreshToken(String refreshToken) {
        this.refresh_token = refreshToken;
    }

    public String getTokenType() {
        return token_type;
    }

    public void setTokenType(String tokenType) {
        this.token_type = tokenType;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public long getExpirationDateMillis() {
        return expirationDateMillis;
    }

    public long getRefreshTokenAcquiredDateMillis() {
        return refreshTokenAcquiredDateMillis;
    }

    public void setRefreshTokenAcquiredDateMillis(long refreshTokenAcquiredDateMillis) {
        this.refreshTokenAcquiredDateMillis = refreshTokenAcquiredDateMillis;
    }

    /**
     * Stores the parsed date plus expires_in seconds rather than the bare date, because it shares
     * the expiration helper, so set the lifetime first.
     */
    public void setRefreshTokenAcquiredDateMillis(String refreshTokenAcquiredDateString) {
        this.refreshTokenAcquiredDateMillis = getLongFromDateString(refreshTokenAcquiredDateString);
    }

    /**
     * The result depends on expires_in at call time: with 3600 and a null string it stores now
     * plus 3,600,000 ms.
     */
    public void setExpirationTime(String expirationString) {
        this.expirationDateMillis = getLongFromDateString(expirationString);
    }

    public void setExpirationTime(long expirationTimeLong) {
        this.expirationDateMillis = expirationTimeLong;
    }

    /**
     * Returns now when expires_in is 0, and now plus the lifetime when the string is null or
     * empty. It returns the parsed date plus the lifetime when parsing succeeds, and 0 when
     * parsing fails.
     */
    private long getLongFromDateString(String expirationString) {

        // Checked first, so a zero lifetime ignores the string entirely, even when it holds a
        // valid date.
        if(expires_in == 0){
            return System.currentTimeMillis();
        }
        long expirationLong = 0;
        // Reads an HTTP-style date with English day and month names.
        SimpleDateFormat pattern = new SimpleDateFormat("EEE, dd LLL yyyy HH:mm:ss zzz", Locale.US);
        if(expirationString != null && !expirationString.isEmpty()) {
            try {
                Date expirationDate = pattern.parse(expirationString);
                if (expirationDate != null) {
                    // expires_in * 1000 is computed in int before widening to long, so it is exact
                    // only up to 2147483 seconds.
                    expirationLong = expirationDate.getTime() + expires_in * 1000;
                }
            } catch (ParseException e) {
                // no-op
            }
        } else {
            expirationLong = System.currentTimeMillis() + expires_in * 1000;
        }

        return expirationLong;
    }

    @Override
    public String toString() {
        return "UserOAuthCredentials{" +
                "listener=" + listener +
                ", access_token='" + access_token + '\'' +
                ", expires_in=" + expires_in +
                ", refresh_token='" + refresh_token + '\'' +
                ", token_type='" + token_type + '\'' +
                ", scope='" + scope + '\'' +
                ", expirationDateMillis=" + expirationDateMillis +
                ", refreshTokenAcquiredDateMillis=" + refreshTokenAcquiredDateMillis +
                ", userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                '}';
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Kept separate from refreshTokenAcquiredDateMillis, and nothing in this class sets one from
     * the other.
     */
    public long getAccessRefreshTokenAcquiredDateMillis() {
        return accessRefreshTokenAcquiredDateMillis;
    }

    public void setAccessRefreshTokenAcquiredDateMillis(long accessRefreshTokenAcquiredDateMillis) {
        this.accessRefreshTokenAcquiredDateMillis = accessRefreshTokenAcquiredDateMillis;
    }
}
