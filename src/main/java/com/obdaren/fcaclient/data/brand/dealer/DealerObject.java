/*
 * Holds a detailed dealer record from JSON: showroom location, contact fields, brand list, service
 * codes and a department map. The department map is keyed by "sales", "service", "parts",
 * "bodyShop" and "used". The private getPhoneNumber and getHours helpers turn those lookups into
 * results that are never null. A missing department, a null number or the placeholder "--" gives
 * an empty string, and missing hours give an empty map. The public per-department getters only
 * pass their key to these helpers.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import java.util.ArrayList;
import java.util.HashMap;

public class DealerObject {

    /**
     * Exact keys looked up in departments; a department stored under any other spelling is not
     * found.
     */
    private static final String SALES_DEPARTMENT_KEY = "sales";
    private static final String SERVICE_DEPARTMENT_KEY = "service";
    private static final String PARTS_DEPARTMENT_KEY = "parts";
    private static final String BODY_SHOP_DEPARTMENT_KEY = "bodyShop";
    private static final String USED_DEPARTMENT_KEY = "used";

    private static final String YES = "Y";
    private static final String NO = "N";

    private String dealerName;
    private String dealerAddress1;
    private String dealerAddress2;
    private String dealerCity;
    private String dealerState;
    private String dealerShowroomCountry;
    private String dealerZipCode;
    private String dealerShowroomLongitude;
    private String dealerShowroomLatitude;
    private String phoneNumber;
    private String distance;
    private String website;
    private String dma;
    private String demail;
    private String hasQuote;
    private ArrayList<String> brand;
    private String onlineServiceSchedulingURL;
    private String ossDealerid;
    private String osspilotflag;

    private HashMap<String, DealerDepartment> departments;
    private ArrayList<DealerServices> dealerServices;

    /**
     * Requires departments to be non-null. For example, a service department whose phone number is
     * "--" makes getServicesPhone return "", as does a map with no "service" key.
     */
    private String getPhoneNumber(final String departmentKey) {
        if (this.departments.containsKey(departmentKey)) {
            final String number = this.departments.get(departmentKey).getPhoneNumber();

            return number != null && !number.equals("--") ? number : "";
        } else {
            return "";
        }
    }

    public String getSalesPhone() {
        return getPhoneNumber(SALES_DEPARTMENT_KEY);
    }

    public String getServicesPhone() {
        return getPhoneNumber(SERVICE_DEPARTMENT_KEY);
    }

    public String getBodyShopPhone() {
        return getPhoneNumber(BODY_SHOP_DEPARTMENT_KEY);
    }

    public String getPartsPhone() {
        return getPhoneNumber(PARTS_DEPARTMENT_KEY);
    }

    public String getUsedPhone() {
        return getPhoneNumber(USED_DEPARTMENT_KEY);
    }

    /**
     * Returns the department's own map, so changes to it affect this object. A new empty map is
     * created on each call when the department or its hours are absent.
     */
    private HashMap<String, DealerDepartmentDay> getHours(final String departmentKey) {
        if (this.departments.containsKey(departmentKey)) {
            final DealerDepartment department = this.departments.get(departmentKey);

            if (department.getHours() != null) {
                return department.getHours();
            }
        }

        return new HashMap<>();
    }

    public HashMap<String, DealerDepartmentDay> getSalesHours() {
        return getHours(SALES_DEPARTMENT_KEY);
    }

    public HashMap<String, DealerDepartmentDay> getServiceHours() {
        return getHours(SERVICE_DEPARTMENT_KEY);
    }

    public ArrayList<String> getBrand() {
        return brand;
    }



    public String getDealerName() {
        return dealerName;
    }

    public String getDealerAddress1() {
        return dealerAddress1;
    }

    public String getDealerAddress2() {
        return dealerAddress2;
    }

    public String getDealerCity() {
        return dealerCity;
    }

    public String getDealerState() {
        return dealerState;
    }

    public String getDealerShowroomCountry() {
        return dealerShowroomCountry;
    }

    public String getDealerZipCode() {
        return dealerZipCode;
    }

    public String getDealerShowroomLongitude() {
        return dealerShowroomLongitude;
    }

    public String getDealerShowroomLatitude() {
        return dealerShowroomLatitude;
    }

    /**
     * Returns the dealer-level phoneNumber field, which is separate from the per-department
     * numbers returned by getPhoneNumber(String).
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDistance() {
        return distance;
    }

    public String getDma() {
        return dma;
    }

    public String getWebsite() {
        return website;
    }

    public String getDemail() {
        return demail;
    }

    public String getHasQuote() {
        return hasQuote;
    }

    public String getOnlineServiceSchedulingURL() {
        return onlineServiceSchedulingURL;
    }

    public HashMap<String, DealerDepartment> getDepartments() {
        return departments;
    }

    public ArrayList<DealerServices> getDealerServices() {
        return dealerServices;
    }

    /**
     * Backed by fields spelled ossDealerid and osspilotflag, which are the exact JSON keys Gson
     * fills.
     */
    public String getOssDealerId() {
        return this.ossDealerid;
    }

    public String getOssPilotFlag() {
        return this.osspilotflag;
    }
}
