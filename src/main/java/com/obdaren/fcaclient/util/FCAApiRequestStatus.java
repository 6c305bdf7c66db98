/*
 * Base for parsed API replies that report a code, a description and whether they succeeded;
 * handleApiResponse reads these to choose success or failure.
 */
package com.obdaren.fcaclient.util;

public abstract class FCAApiRequestStatus
{
    abstract public String getResponseCode();

    abstract public String getResponseDescMessage();

    abstract public boolean isApiResponseSuccessful();
}
