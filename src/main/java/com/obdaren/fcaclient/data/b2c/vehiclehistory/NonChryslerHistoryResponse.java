package com.obdaren.fcaclient.data.b2c.vehiclehistory;

/**
 * This class is used to map the response of an API call to get non-Chrysler vehicle service history.
 */
public class NonChryslerHistoryResponse
{
    /**
     * The field name must match the JSON key, since Gson maps by name.
     */
    NonChryslerHistoryStatusData ncsvchstry_service;

    public NonChryslerHistoryStatusData getStatusData()
    {
        return this.ncsvchstry_service;
    }
}
