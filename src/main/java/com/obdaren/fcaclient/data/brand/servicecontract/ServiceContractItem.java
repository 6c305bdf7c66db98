/*
 * Holds one service contract record as Gson maps it from JSON, with each @SerializedName naming
 * the key for its field, and gives read access through getters plus a single setter for the parsed
 * expiry date. Many text getters trim their value before returning it, while the rest return the
 * field as stored. The raw expiry string and its Date form sit side by side:
 * ServiceContractDeserializer reads the string and writes the Date back through
 * setContractExpireDate. serializeList and deserializeList carry whole lists to and from JSON with
 * a date adapter built on the shared format from FCAClientTools.
 */
package com.obdaren.fcaclient.data.brand.servicecontract;

import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

/**
 * Gson creates instances through the implicit no-argument constructor and sets fields by
 * reflection. The Date fields are therefore read with whatever date handling the Gson in use
 * carries: the inner yyyy-MM-dd Gson when ServiceContractDeserializer parses a response, or the
 * FCAClientTools adapter in deserializeList.
 */
public class ServiceContractItem {

    @Expose
    @SerializedName("Record_status")
    private String recordStatus;
    @Expose
    @SerializedName("Update_id")
    private String updateId;
    /**
     * This field and the other Date fields, apart from contractEffectiveDate and
     * contractExpireDate, have no getter in this class. Gson still fills them on reading, and
     * serializeList still writes them out.
     */
    @Expose
    @SerializedName("Update_date")
    private Date updateDate;
    @Expose
    @SerializedName("Update_program")
    private String updateProgram;
    @Expose
    @SerializedName("Plan_sale_date")
    private Date planSaleDate;
    @Expose
    @SerializedName("Source_input")
    private String sourceInput;
    @Expose
    @SerializedName("Previous_contract_number")
    private String previousContractNumber;
    /**
     * Amounts, counts and odometer values are kept as the text the JSON carried. Nothing in this
     * class turns them into numbers, so any numeric use needs its own parsing.
     */
    @Expose
    @SerializedName("Customer_paid_amount")
    private String customerPaidAmount;
    @Expose
    @SerializedName("Dealer_paid_amount")
    private String dealerPaidAmount;
    @Expose
    @SerializedName("Plan_code")
    private String planCode;
    @Expose
    @SerializedName("Plan_provision_code")
    private String planProvisionCode;
    @Expose
    @SerializedName("Plan_description")
    private String planDescription;
    @Expose
    @SerializedName("Odometer_type")
    private String odometerType;
    @Expose
    @SerializedName("Plan_term")
    private String planTerm;
    @Expose
    @SerializedName("Plan_term_in_months")
    private String planTermInMonths;
    @Expose
    @SerializedName("Plan_effective_date")
    private Date planEffectiveDate;
    @Expose
    @SerializedName("Plan_expiration_date")
    private Date planExpirationDate;
    @Expose
    @SerializedName("Maximum_rental_amount")
    private String maximumRentalAmount;
    @Expose
    @SerializedName("First_day_rental_amount")
    private String firstDayRentalAmount;
    @Expose
    @SerializedName("Maximum_days_for_rental")
    private String maximumDaysForRental;
    @Expose
    @SerializedName("Maximum_oil_change")
    private String maximumOilChange;
    @Expose
    @SerializedName("Maximum_towing_allowance")
    private String maximumTowingAllowance;
    @Expose
    @SerializedName("Tire_replacement")
    private String tireReplacement;
    @Expose
    @SerializedName("Total_tire_repairs")
    private String totalTireRepairs;
    @Expose
    @SerializedName("Reason_last_update")
    private String reasonLastUpdate;
    @Expose
    @SerializedName("Cancellation_flag")
    private String cancellationFlag;
    @Expose
    @SerializedName("Cancellation_date")
    private Date cancellationDate;
    @Expose
    @SerializedName("Cancel_refund_percentage")
    private String cancelRefundPercentage;
    @Expose
    @SerializedName("Selling_dealer")
    private String sellingDealer;
    @Expose
    @SerializedName("Transaction_date")
    private Date transactionDate;
    @Expose
    @SerializedName("Expire_odometer")
    private String expireOdometer;
    @Expose
    @SerializedName("Insurance_state")
    private String insuranceState;
    @Expose
    @SerializedName("Customer_first_name")
    private String customerFirstName;
    @Expose
    @SerializedName("Customer_middle_initial")
    private String customerMiddleInitial;
    @Expose
    @SerializedName("Customer_last_name")
    private String customerLastName;
    @Expose
    @SerializedName("Customer_address")
    private String customerAddress;
    @Expose
    @SerializedName("City")
    private String city;
    @Expose
    @SerializedName("State")
    private String state;
    @Expose
    @SerializedName("Zip")
    private String zip;
    @Expose
    @SerializedName("Country")
    private String country;
    @Expose
    @SerializedName("Phone")
    private String phone;
    @Expose
    @SerializedName("Customer_type")
    private String customerType;
    @Expose
    @SerializedName("Dealer_name")
    private String dealerName;
    @Expose
    @SerializedName("Sale_type")
    private String saleType;
    @Expose
    @SerializedName("Contract_number")
    private String contractNumber;
    @Expose
    @SerializedName("Contract_effective_date")
    private Date contractEffectiveDate;
    @Expose
    @SerializedName("Product_code")
    private String productCode;
    @Expose
    @SerializedName("Product_type")
    private String productType;
    @Expose
    @SerializedName("Vehicle_Brand")
    private String vehicleBrand;
    @Expose
    @SerializedName("Vehicle_eligibility_limit")
    private String vehicleEligibilityLimit;
    @Expose
    @SerializedName("Vin")
    private String vin;
    @Expose
    @SerializedName("Vehicle_make")
    private String vehicleMake;
    @Expose
    @SerializedName("Family_code")
    private String familyCode;
    @Expose
    @SerializedName("Vehicle_model_year")
    private String vehicleModelYear;
    @Expose
    @SerializedName("Original_odometer")
    private String originalOdometer;
    @Expose
    @SerializedName("Vehicle_restriction")
    private String vehicleRestriction;
    @Expose
    @SerializedName("Vehicle_selling_dealer")
    private String vehicleSellingDealer;
    @Expose
    @SerializedName("Sale_person")
    private String salePerson;
    @Expose
    @SerializedName("Amount_financed")
    private String amountFinanced;
    @Expose
    @SerializedName("Down_payment")
    private String downPayment;
    @Expose
    @SerializedName("Payment_mode")
    private String paymentMode;
    @Expose
    @SerializedName("Provision_request_flag")
    private String provisionRequestFlag;
    @Expose
    @SerializedName("Transfer_flag")
    private String transferFlag;
    @Expose
    @SerializedName("New_used_flag")
    private String newUsedFlag;
    @Expose
    @SerializedName("Current_odometer")
    private String currentOdometer;
    @Expose
    @SerializedName("Tax")
    private String tax;
    @Expose
    @SerializedName("Deductible")
    private String deductible;
    @Expose
    @SerializedName("Vehicle_financing")
    private String vehicleFinancing;
    @Expose
    @SerializedName("Drive_flag")
    private String driveFlag;
    @Expose
    @SerializedName("High_tech_flag")
    private String highTechFlag;
    @Expose
    @SerializedName("Turbo_flag")
    private String turboFlag;
    @Expose
    @SerializedName("Warranty_coverage")
    private String warrantyCoverage;
    @Expose
    @SerializedName("Warranty_start_date")
    private Date warrantyStartDate;
    @Expose
    @SerializedName("Business_Center")
    private String businessCenter;
    @Expose
    @SerializedName("Car_or_truck")
    private String carOrTruck;
    @Expose
    @SerializedName("Acceptance_date")
    private Date acceptanceDate;
    /**
     * Raw expiry text exactly as the JSON gave it. ServiceContractDeserializer skips the Date
     * parse when this is null or empty, which leaves contractExpireDate null.
     */
    @Expose
    @SerializedName("Contract_expire_date")
    private String contractExpireDateString;
    @Expose
    Date contractExpireDate;
    @Expose
    @SerializedName("Air_condition_flag")
    private String airConditionFlag;
    @Expose
    @SerializedName("Hazard_option")
    private String hazardOption;
    @Expose
    @SerializedName("Option_include_flag")
    private String optionIncludeFlag;
    @Expose
    @SerializedName("Dealer_address_line_1")
    private String dealerAddressLine1;
    @Expose
    @SerializedName("Dealer_address_line_2")
    private String dealerAddressLine2;
    @Expose
    @SerializedName("Dealer_city")
    private String dealerCity;
    @Expose
    @SerializedName("Dealer_state")
    private String dealerState;
    @Expose
    @SerializedName("Dealer_zip")
    private String dealerZip;


    /**
     * Plain getters like this one return the field as Gson left it, which is null when the key was
     * absent.
     */
    public String getRecordStatus() {
        return recordStatus;
    }

    public String getFirstDayRentalAmount() {
        return firstDayRentalAmount;
    }

    /**
     * Trims leading and trailing whitespace, so " 12345 " becomes "12345". Like every trimming
     * getter here, it throws NullPointerException when the key was missing from the JSON and the
     * field stayed null.
     */
    public String getZip() {
        return zip.trim();
    }

    public String getMaximumDaysForRental() {
        return maximumDaysForRental;
    }

    public String getPlanDescription() {
        return planDescription.trim();
    }

    public String getCancellationFlag() {
        return cancellationFlag;
    }

    public String getSellingDealer() {
        return sellingDealer.trim();
    }

    public String getDownPayment() {
        return downPayment;
    }

    public String getDealerState() {
        return dealerState;
    }

    public String getTax() {
        return tax;
    }

    public String getCity() {
        return city.trim();
    }

    public String getOptionIncludeFlag() {
        return optionIncludeFlag.trim();
    }

    public String getTurboFlag() {
        return turboFlag.trim();
    }

    public String getExpireOdometer() {
        return expireOdometer;
    }

    public String getSaleType() {
        return saleType;
    }

    /**
     * Trimmed, while getCustomerFirstName returns its field untrimmed, so joining the two can
     * still carry any padding from the first name.
     */
    public String getCustomerLastName() {
        return customerLastName.trim();
    }

    public String getVehicleEligibilityLimit() {
        return vehicleEligibilityLimit;
    }

    public String getDealerAddressLine1() {
        return dealerAddressLine1.trim();
    }

    public String getDealerAddressLine2() {
        return dealerAddressLine2.trim();
    }

    public String getVehicleRestriction() {
        return vehicleRestriction.trim();
    }

    public String getDealerZip() {
        return dealerZip.trim();
    }

    /**
     * Returned as stored, so a missing value comes back as null rather than throwing as
     * getCustomerLastName would.
     */
    public String getCustomerFirstName() {
        return customerFirstName;
    }

    public String getOriginalOdometer() {
        return originalOdometer;
    }

    public String getTransferFlag() {
        return transferFlag;
    }

    public String getDriveFlag() {
        return driveFlag;
    }

    public String getPlanTerm() {
        return planTerm;
    }

    public String getHazardOption() {
        return hazardOption.trim();
    }

    public String getPlanCode() {
        return planCode;
    }

    public String getVehicleFinancing() {
        return vehicleFinancing;
    }

    public String getDealerPaidAmount() {
        return dealerPaidAmount;
    }

    public String getVehicleModelYear() {
        return vehicleModelYear;
    }

    public String getProductType() {
        return productType;
    }

    public String getWarrantyCoverage() {
        return warrantyCoverage;
    }

    public String getSalePerson() {
        return salePerson.trim();
    }

    public String getCarOrTruck() {
        return carOrTruck;
    }

    public String getUpdateProgram() {
        return updateProgram;
    }

    public String getNewUsedFlag() {
        return newUsedFlag;
    }

    public String getAmountFinanced() {
        return amountFinanced;
    }

    public String getUpdateId() {
        return updateId;
    }

    /**
     * Trimmed like the other address getters, so "10 Main St   " becomes "10 Main St". getState
     * and getCountry, by contrast, return their fields untouched.
     */
    public String getCustomerAddress() {
        return customerAddress.trim();
    }

    public String getBusinessCenter() {
        return businessCenter.trim();
    }

    public String getDeductible() {
        return deductible;
    }

    public String getCurrentOdometer() {
        return currentOdometer;
    }

    public String getReasonLastUpdate() {
        return reasonLastUpdate;
    }

    public String getHighTechFlag() {
        return highTechFlag.trim();
    }

    public String getVehicleMake() {
        return vehicleMake;
    }

    /**
     * Gives the raw text behind getContractExpireDate, which is still available when that Date is
     * null because the string did not parse.
     */
    public String getContractExpireDateString() {
        return contractExpireDateString;
    }

    /**
     * Builds a new Date from the stored millisecond value on each call, so editing the returned
     * object leaves this record unchanged. Returns null when the date was never set or the string
     * failed to parse.
     */
    public Date getContractExpireDate() {
        return (contractExpireDate != null) ? (new Date(contractExpireDate.getTime())) : null;
    }

    public String getAirConditionFlag() {
        return airConditionFlag.trim();
    }

    public String getSourceInput() {
        return sourceInput;
    }

    public String getFamilyCode() {
        return familyCode.trim();
    }

    public String getOdometerType() {
        return odometerType;
    }

    /**
     * Trimmed, unlike getState, which returns the customer state field as stored.
     */
    public String getInsuranceState() {
        return insuranceState.trim();
    }

    public String getPlanProvisionCode() {
        return planProvisionCode.trim();
    }

    public String getPhone() {
        return phone;
    }

    public String getDealerName() {
        return dealerName.trim();
    }

    public String getMaximumRentalAmount() {
        return maximumRentalAmount;
    }

    public String getTireReplacement() {
        return tireReplacement;
    }

    public String getCustomerType() {
        return customerType.trim();
    }

    public String getCancelRefundPercentage() {
        return cancelRefundPercentage;
    }

    public String getMaximumOilChange() {
        return maximumOilChange;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProvisionRequestFlag() {
        return provisionRequestFlag;
    }

    public String getCustomerPaidAmount() {
        return customerPaidAmount;
    }

    public String getTotalTireRepairs() {
        return totalTireRepairs;
    }

    public String getPreviousContractNumber() {
        return previousContractNumber;
    }

    public String getState() {
        return state;
    }

    /**
     * Copied the same way as getContractExpireDate, and null when the JSON had no
     * Contract_effective_date value.
     */
    public Date getContractEffectiveDate() {
        return (contractEffectiveDate != null) ? (new Date(contractEffectiveDate.getTime())) : null;
    }

    public String getVehicleBrand() {
        return vehicleBrand;
    }

    public String getCountry() {
        return country;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public String getVehicleSellingDealer() {
        return vehicleSellingDealer.trim();
    }

    /**
     * Returned as stored with no trim, unlike the value from getFamilyCode.
     */
    public String getVin() {
        return vin;
    }

    /**
     * Trimmed, so an initial sent with padding, such as "J ", comes back as "J".
     */
    public String getCustomerMiddleInitial() {
        return customerMiddleInitial.trim();
    }

    public String getMaximumTowingAllowance() {
        return maximumTowingAllowance;
    }

    /**
     * Stores a copy of the argument, so later changes the caller makes to its Date do not reach
     * this record. Passing null clears the stored date.
     */
    public void setContractExpireDate(Date contractExpireDate) {
        this.contractExpireDate = (contractExpireDate != null) ? (new Date(contractExpireDate.getTime())) : null;
    }


    /**
     * Serializes a list containing objects of this class.
     * @param list
     * @return a JSON representation of this list
     */
    public static String serializeList(ArrayList<ServiceContractItem> list) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates go through the adapter built on the shared FCAClientTools format instead of Gson's
        // default. contractExpireDate and every other Date field come out in that format, which
        // deserializeList reads back with the matching adapter.
        gsonBuilder.registerTypeAdapter(Date.class, FCAClientTools.getDateSerializer(FCAClientTools.getYMDdashesFormat()));
        Gson gson = gsonBuilder.create();
        // This Gson does not call excludeFieldsWithoutExposeAnnotation, so @Expose has no effect
        // and every non-null field is written under its @SerializedName key. Null fields are
        // omitted by default, and padding inside strings is kept because the trimming getters are
        // not used.
        return gson.toJson(list);
    }


    /**
     * Deserializes a list of this object type.
     * @param jsonString
     * @return list of objects in deserialized/java format.
     * @throws JsonParseException
     */
    public static ArrayList<ServiceContractItem> deserializeList(String jsonString) throws JsonParseException {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Mirrors the adapter in serializeList, so a list written there reads back with the same
        // Date values. This differs from the yyyy-MM-dd Gson that ServiceContractDeserializer uses
        // for service responses.
        gsonBuilder.registerTypeAdapter(Date.class, FCAClientTools.getDateDeserializer(FCAClientTools.getYMDdashesFormat()));
        Gson gson = gsonBuilder.create();
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds ServiceContractItem objects rather than maps.
        final Type listOfServiceContractsType = new TypeToken<ArrayList<ServiceContractItem>>() {
        }.getType();
        // Malformed JSON surfaces from Gson as a JsonParseException subtype, which matches the
        // declared throws clause.
        return gson.fromJson(jsonString, listOfServiceContractsType);
    }
}
