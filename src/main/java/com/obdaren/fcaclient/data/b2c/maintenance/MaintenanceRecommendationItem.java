/*
 * One recommendation, with priority and description filled by Gson from the ser_rec_priority and
 * ser_rec_desc keys.
 */
package com.obdaren.fcaclient.data.b2c.maintenance;

public class MaintenanceRecommendationItem
{
    String ser_rec_priority;
    String ser_rec_desc;

    public String getPriority() { return ser_rec_priority; }
    public void setPriority(String priority) { ser_rec_priority = priority; }

    public String getDesc() { return ser_rec_desc; }
    public void setDesc(String desc) { ser_rec_desc = desc; }
}
