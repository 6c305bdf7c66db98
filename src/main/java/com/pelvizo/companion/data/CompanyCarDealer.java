/*
 * Holds one dealer's name, state, city, code, address and phone. The class has only getters and no
 * setters, so every field except locationSeq stays null unless it is filled through reflection
 * that matches the capitalized field names exactly.
 */
package com.pelvizo.companion.data;

public class CompanyCarDealer {

    /**
     * Nothing in this class changes it, so it always reads "000" unless set by reflection.
     */
    private String locationSeq = "000";
    private String Name;
    private String State;
    private String City;
    private String DealerCode;
    private String Address;
    private String Phone;

    public String getState() {
        return State;
    }

    public String getCity() {
        return City;
    }

    public String getName() {
        return Name;
    }

    public String getPhone() {
        return Phone;
    }

    public String getAddress() {
        return Address;
    }

    public String getDealerCode() {
        return DealerCode;
    }

    public String getLocationSeq() {
        return locationSeq;
    }
}
