package com.obdaren.tweddleclient.exception;

/**
 * A Tweddle client failure with a numeric code saying which step failed.
 */
public class TweddleClientException extends Exception {
    private final int code;

    public TweddleClientException(int code, String message) {
        super(message);
        this.code = code;
    }

    public TweddleClientException(int code, String message, Exception cause) {
        super(message, cause);
        this.code = code;
    }

    @Override
    public String toString() {
        return super.toString() + " (code " + code + ")";
    }
}
