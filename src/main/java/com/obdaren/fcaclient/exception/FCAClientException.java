/*
 * Checked exception carrying an integer error type, an optional API error code and an optional
 * wrapped exception. The public constructor serves client-side failures with a type chosen by the
 * caller, while APIError builds a type 8 error holding the service's code. toString prints every
 * part and puts "None" in place of missing ones.
 */
package com.obdaren.fcaclient.exception;

public class FCAClientException extends Exception
{
    public int getType()
    {
        return this.type;
    }

    public String getApiErrorCode()
    {
        return this.apiErrorCode;
    }

    int type;
    String apiErrorCode;
    Exception underlyingException;

    /**
     * The wrapped exception is kept in its own field and is not passed to super as the cause, so
     * getCause does not return it; only toString shows its message.
     */
    public FCAClientException(int type, String s, Exception underlyingException)
    {
        super(s);
        this.type = type;
        if (underlyingException != null)
        {
            this.underlyingException = underlyingException;
        }
    }

    private FCAClientException(String apiErrorCode, String errorDesc)
    {
        super(errorDesc);
        // API error type
        this.type = 8;
        this.apiErrorCode = apiErrorCode;
    }

    public static FCAClientException APIError(String errorCode, String errorDesc)
    {
        return new FCAClientException(errorCode, errorDesc);
    }

    @Override
    public String toString()
    {
        String message = getMessage() == null ? "None" : getMessage();
        String underlying = underlyingException == null ? "None" : underlyingException.getMessage();
        String aCode = apiErrorCode == null ? "None" : this.apiErrorCode;
        return "FCAClientException{" +
                "message=" + message +
                ", type=" + Integer.toString(type) +
                ", apiErrorCode='" + aCode +
                ", underlyingException=" + underlying +
                '}';
    }
}
