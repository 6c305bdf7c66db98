/*
 * Status data for the service history reply, holding the history object plus a status, code and
 * description that may arrive under several key spellings. The getters fold the first non-null
 * spelling into one canonical field and clear the field they copied from. Success is computed once
 * and cached.
 */
package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import com.obdaren.fcaclient.util.FCAApiRequestStatus;
import com.obdaren.fcaclient.util.FCAStatusHelper;

public class ChryslerHistoryStatusData extends FCAApiRequestStatus
{
	String status;
	String Status;
	String error_code;
	String errorcode;
	String status_code;
	String Error_Code;
	
	String error_desc;
	String errordesc;
	String status_desc;
	String Error_Desc;
	
	ChryslerHistoryObject Vehicle_Service_History;
	
	Boolean APIresponseSuccessful;
	
	public ChryslerHistoryObject getHistoryObject(){
		return Vehicle_Service_History;
	}
	
	private String getStatus(){
		if(status != null) return status;
		if(Status != null){
			status = Status;
			Status = null;
			return status;
		}
		return null;
	}

	private String getErrorcode()
	{
		if (errorcode != null)
			return errorcode;
		if (error_code != null)
		{
			errorcode = error_code;
			error_code = null;
			return errorcode;
		}
		// Precedence is errorcode, error_code, status_code, then Error_Code; a reply with only a
		// status_code of E1 returns E1 and stores it in errorcode.
		if (status_code != null)
		{
			errorcode = status_code;
			status_code = null;
			return errorcode;
		}
		if (Error_Code != null)
		{
			errorcode = Error_Code;
			Error_Code = null;
			return errorcode;
		}
		return null;
	}

	public String getErrordesc()
	{
		if (errordesc != null)
			return errordesc;
		if (error_desc != null)
		{
			errordesc = error_desc;
			error_desc = null;
			return errordesc;
		}
		if (status_desc != null)
		{
			errordesc = status_desc;
			status_desc = null;
			return errordesc;
		}
		if (Error_Desc != null)
		{
			errordesc = Error_Desc;
			Error_Desc = null;
			return errordesc;
		}
		return null;
	}

	@Override
	public boolean isApiResponseSuccessful()
	{
		if(APIresponseSuccessful == null){
			// A missing status counts as failure; otherwise FCAStatusHelper decides, and the
			// cached Boolean stops later recomputation.
			APIresponseSuccessful = this.getStatus() != null && FCAStatusHelper.isStatusSuccessful(this.getStatus());
		}
		return APIresponseSuccessful;
	}

	@Override
	public String getResponseCode()
	{
		return getErrorcode();
	}

	@Override
	public String getResponseDescMessage()
	{
		return getErrordesc();
	}
}
