// Stand-in for the Gigya Android SDK (com.gigya.socialize.android): a social session, its token,
// secret and expiry time (epoch milliseconds).
package com.gigya.socialize.android;

public class GSSession {
    private final String token;
    private final String secret;
    private final long expirationTime;

    public GSSession(String token, String secret, long expirationTime) {
        this.token = token;
        this.secret = secret;
        this.expirationTime = expirationTime;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public boolean isValid() {
        return token != null && secret != null && System.currentTimeMillis() < expirationTime;
    }
}
