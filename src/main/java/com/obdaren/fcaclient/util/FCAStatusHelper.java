/*
 * Reports whether a status string equals "success" ignoring case; null or any other text gives
 * false.
 */
package com.obdaren.fcaclient.util;

public class FCAStatusHelper
{
    public static boolean isStatusSuccessful(String status)
    {
        return "success".equalsIgnoreCase(status)
                ? true
                : false;
    }
}
