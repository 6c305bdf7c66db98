package com.obdaren.fcaclient.data.vadb;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.obdaren.fcaclient.data.jeepwave.JeepWaveStatusResponse;

/**
 * The Jeep Wave contract status answer: {vinVerificationResponse, errorCode, errorMessage}.
 */
public class JeepWaveResponseModel extends JeepWaveStatusResponse {

	/**
	 * Returns null when jsonData is null.
	 */
	public static JeepWaveResponseModel deserialize(JsonObject jsonData) throws JsonParseException {
		return new Gson().fromJson(jsonData, JeepWaveResponseModel.class);
	}
}
