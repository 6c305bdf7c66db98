/*
 * Matches the top-level maintenance JSON object, whose msws_service member holds the status data.
 */
package com.obdaren.fcaclient.data.b2c.maintenance;

public class MaintenanceResponse
{
    MaintenanceStatusData msws_service;

    public MaintenanceStatusData getStatusData() { return msws_service; }
    public void setStatusData(MaintenanceStatusData status) { msws_service = status; }
}
