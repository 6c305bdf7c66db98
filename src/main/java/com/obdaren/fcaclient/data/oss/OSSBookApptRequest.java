/*
 * Mutable request object assembled field by field: time, vehicle, services, customer, advisor,
 * transportation, mileage and concerns text. The three original fields hold a second set of time,
 * advisor and transportation values, kept apart from the current ones. Setting the customer runs
 * its validateUser step first, so the customer's plain email and phone are filled from its default
 * contact entries before it is stored. Dates passed to setScheduledTime and returned by
 * getScheduledTime are copies.
 */
package com.obdaren.fcaclient.data.oss;

import java.util.Date;

public class OSSBookApptRequest {

    Date scheduledTime;
    OSSCustomerPreview.Vehicle vehicle;
    OSSSelectedServicesSorted services;
    OSSCustomer customer;
    OSSAdvisor advisor;
    OSSTransportation transportationOption;
    OSSMileage mileage;
    String customerConcernsInfo;

    Date originalTime;
    OSSAdvisor originalAdvisor;
    OSSTransportation originalTransportationOption;

    public OSSBookApptRequest() {
    }

    public void setScheduledTime(Date scheduledTime) {
        // Copies the Date so later changes to the caller's object do not alter the stored time;
        // null clears it.
        this.scheduledTime = scheduledTime != null ? new Date(scheduledTime.getTime()) : null;
    }

    public void setVehicle(OSSCustomerPreview.Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public void setServices(OSSSelectedServicesSorted services) {
        this.services = services;
    }

    public void setCustomer(OSSCustomer customer) {
        // validateUser fills a missing email and phone from the customer's default entries,
        // changing the passed object itself; a null customer throws NullPointerException here.
        customer.validateUser();
        this.customer = customer;
    }

    public void setAdvisor(OSSAdvisor advisor) {
        this.advisor = advisor;
    }

    public void setTransportation(OSSTransportation transportation) {
        this.transportationOption = transportation;
    }

    public void setMileage(OSSMileage mileage) {
        this.mileage = mileage;
    }

    public void setCustomerConcernsInfo(String customerConcernsInfo) {
        this.customerConcernsInfo = customerConcernsInfo;
    }

    //ACCESSORS
    public String getCustomerConernsInfo() {
        return customerConcernsInfo;
    }

    public Date getScheduledTime() {
        return scheduledTime != null ? new Date(scheduledTime.getTime()) : null;
    }

    public OSSCustomerPreview.Vehicle getVehicle() {
        return vehicle;
    }

    public OSSSelectedServicesSorted getServices() {
        return services;
    }

    public OSSCustomer getCustomer() {
        return customer;
    }

    public OSSAdvisor getAdvisor() {
        return advisor;
    }

    public OSSTransportation getTransportationOption() {
        return transportationOption;
    }

    public OSSMileage getMileage() {
        return mileage;
    }

    public String getCustomerConcernsInfo() {
        return customerConcernsInfo;
    }

    public void setOriginalTime(Date originalTime) {
        // Unlike setScheduledTime, this stores the caller's Date object itself, so later changes
        // to that object show through getOriginalTime.
        this.originalTime = originalTime;
    }

    public Date getOriginalTime() {
        return originalTime;
    }

    public void setOriginalAdvisor(OSSAdvisor originalAdvisor) {
        this.originalAdvisor = originalAdvisor;
    }

    public OSSAdvisor getOriginalAdvisor() {
        return originalAdvisor;
    }

    public void setOriginalTransportationOption(OSSTransportation originalTransportationOption) {
        this.originalTransportationOption = originalTransportationOption;
    }

    public OSSTransportation getOriginalTransportationOption() {
        return originalTransportationOption;
    }
}
