/*
 * Wraps a list of links in an object whose only field is links. The constructor keeps the caller's
 * list reference.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.ArrayList;

public class OSSVehicleLinks {
    ArrayList<OSSLink> links;
    public OSSVehicleLinks(ArrayList<OSSLink> links) {
        this.links = links;
    }
}
