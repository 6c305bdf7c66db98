/*
 * Wraps a list of service advisors together with the collection's links; both are only read
 * through getters and stay null when the reply lacks them.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;

public class OSSAdvisorCollection {
    ArrayList<OSSAdvisor> serviceAdvisors;
    ArrayList<OSSLink> links;

    public ArrayList<OSSAdvisor> getServiceAdvisors() {
        return serviceAdvisors;
    }

    public ArrayList<OSSLink> getLinks() {
        return links;
    }

}
