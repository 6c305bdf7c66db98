/*
 * One service visit record, filled by reflection from JSON keys that match the field names
 * exactly, such as Dealer_City or RepairOrder_Number. It is parsed by the Gson that
 * ChryslerHistoryObject.Deserializer builds, so Labor_Details passes through the labor
 * deserializer and Service_Date through the dashed date format.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import java.util.Date;

public class ChryslerHistoryItem
{
	String Dealer_City;
	String Dealer_Name;
	ChryslerHistoryItemLabor Labor_Details;
	String Dealer_Code;
	String Technician_Number;
	String Service_Type;
	String Technician_Name;
	String RepairOrder_Number;
	/**
	 * Has no setter, so only parsing assigns it, and getServiceDate hands out a copy so callers
	 * cannot change the stored instant.
	 */
	Date Service_Date;
	String Dealer_State;
	/**
	 * Primitive, so a missing Odometer key leaves 0 rather than null.
	 */
	int Odometer;

	public String getDealer_City(){
		return Dealer_City;
	}

	public void setDealer_City(String dealer_City){
		Dealer_City = dealer_City;
	}

	public String getDealer_Name(){
		return Dealer_Name;
	}

	public void setDealer_Name(String dealer_Name){
		Dealer_Name = dealer_Name;
	}

	/**
	 * The accessor names differ from the field: getLabor and setLabor work on Labor_Details.
	 */
	public ChryslerHistoryItemLabor getLabor(){
		return Labor_Details;
	}

	public void setLabor(ChryslerHistoryItemLabor labor){
		Labor_Details = labor;
	}

	public String getDealer_Code(){
		return Dealer_Code;
	}

	public void setDealer_Code(String dealer_Code){
		Dealer_Code = dealer_Code;
	}

	public String getTechnician_Number(){
		return Technician_Number;
	}

	public void setTechnician_Number(String technician_Number){
		Technician_Number = technician_Number;
	}

	public String getService_Type(){
		return Service_Type;
	}

	public void setService_Type(String service_Type){
		Service_Type = service_Type;
	}

	public String getTechnician_Name(){
		return Technician_Name;
	}

	public void setTechnician_Name(String technician_Name){
		Technician_Name = technician_Name;
	}

	public String getRepairOrder_Number(){
		return RepairOrder_Number;
	}

	public void setRepairOrder_Number(String repairOrder_Number){
		RepairOrder_Number = repairOrder_Number;
	}

	public Date getServiceDate(){
		return Service_Date != null ? new Date(Service_Date.getTime()) : null;
	}

	public String getDealer_State(){
		return Dealer_State;
	}

	public void setDealer_State(String dealer_State){
		Dealer_State = dealer_State;
	}
	
	public int getOdometer(){
		return Odometer;
	}
	
	public void setOdometer(int odometer){
		Odometer = odometer;
	}
}
