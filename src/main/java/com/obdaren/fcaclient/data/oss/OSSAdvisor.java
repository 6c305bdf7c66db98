/*
 * Serializable service-advisor record holding ids, a name and hypermedia links; the fields are
 * package-private with getters only, so they are filled by deserialization or same-package code.
 */
package com.obdaren.fcaclient.data.oss;

import java.io.Serializable;
import java.util.ArrayList;

public class OSSAdvisor implements Serializable {
    int id;
    String name;
    int memberId;
    int departmentId;
    int teamId;
    ArrayList<OSSLink> links;

    /**
     * Returns the first link whose rel equals the time-segment relation, or null when links is
     * null, empty or has no match.
     */
    public OSSLink getTimeSegmentsLink() {
        if (links != null && !links.isEmpty())
            for (OSSLink link : links) {
                if (link.getRel().equals("http://api.dealer-fx.com/docs/rels/service-department-member-time-segment-collection"))
                    return link;
            }
        return null;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getMemberId() {
        return memberId;
    }

    public int getDepartmentId() {
        return departmentId;
    }

    public int getTeamId() {
        return teamId;
    }

    public ArrayList<OSSLink> getLinks() {
        return links;
    }

}
