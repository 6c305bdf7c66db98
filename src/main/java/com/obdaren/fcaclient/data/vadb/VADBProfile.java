/*
 * Holds one user's profile response: user data, vehicles, notifications, blocked users, status and
 * errors. The nested GsonDeserializer builds it by hand from a JsonObject, parsing each part with
 * a plain Gson instance, and accepts the "vehicles" key either as an array or as a single object,
 * which it wraps in a one-element list. Callers get that deserializer from getDeserializer and
 * register it for VADBProfile.
 */
package com.obdaren.fcaclient.data.vadb;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class VADBProfile {

	private ArrayList<VADBNotification> notifications;
	/**
	 * Filled from the JSON key "vehicles", not "userVehicles"; stays null when that key is absent.
	 */
	private ArrayList<VADBVehicle> userVehicles;
	private VADBUser userProfile;
	private Error errors;
	private String status;
	private ArrayList<String> blockedUsers;

	public VADBProfile() {
		super();
	}

	public VADBUser getUserData() {
		return userProfile;
	}

	public void setUserData(VADBUser userData) {
		this.userProfile = userData;
	}

	public Error getErrors() {
		return errors;
	}

	public void setErrors(Error errors) {
		this.errors = errors;
	}

	/**
	 * Needs userProfile to be set; with a null profile this call throws NullPointerException.
	 */
	public String getEmail() {
		return userProfile.getEMail();
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ArrayList<VADBNotification> getNotifications() {
		return notifications;
	}

	public void setNotifications(ArrayList<VADBNotification> notifications) {
		this.notifications = notifications;
	}

	public ArrayList<VADBVehicle> getVehicles() {
		return userVehicles;
	}

	public void setVehicles(ArrayList<VADBVehicle> vehicleList) {
		this.userVehicles = vehicleList;
	}

	public ArrayList<String> getBlockedUsers() {
		return blockedUsers;
	}

	public void setBlockedUsers(ArrayList<String> blockedUsers) {
		this.blockedUsers = blockedUsers;
	}

	/**
	 * Each call returns a new deserializer; Gson uses it only when it is registered for
	 * VADBProfile.
	 */
	public static JsonDeserializer<VADBProfile> getDeserializer() {
		return new GsonDeserializer();
	}

	@Override
	public String toString() {
		// A missing vehicle list is reported as size 0 rather than failing.
		int vSize = (userVehicles == null) ? 0 : userVehicles.size();
		return "Profile{" + "userProfile=" + userProfile
				+ ", userVehicles size=" + Integer.toString(vSize) + '}';
	}

	private static class GsonDeserializer implements
			JsonDeserializer<VADBProfile> {

		GsonDeserializer() {
		}

		@Override
		public VADBProfile deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {

			JsonObject jsonObj = json.getAsJsonObject();
			VADBProfile profile = new VADBProfile();
			Type blockedUsersType = new TypeToken<ArrayList<String>>() {
			}.getType();
			Type noificationType = new TypeToken<ArrayList<VADBNotification>>() {
			}.getType();
			// A plain Gson with no adapters registered, so nested types are mapped by their field
			// names and a missing key gives null for that part.
			Gson gson = new Gson();
			profile.userProfile = gson.fromJson(
					jsonObj.getAsJsonObject("userProfile"), VADBUser.class);
			profile.errors = gson.fromJson(jsonObj.getAsJsonObject("errors"),
					Error.class);
			profile.status = gson.fromJson(jsonObj.get("status"), String.class);

			profile.notifications = gson.fromJson(
					jsonObj.get("notifications"), noificationType);

			profile.blockedUsers = gson.fromJson(
					jsonObj.get("blockedUsers"), blockedUsersType);

			// "vehicles" may come either as an array or as a single object
			JsonArray vehiclesArr = null;
			JsonObject vehicleObj = null;
			try {
				// getAsJsonArray casts the member: an absent key yields null, while an object
				// value throws ClassCastException and moves on to the single-object branch.
				vehiclesArr = jsonObj.getAsJsonArray("vehicles");
			} catch (ClassCastException e) {
				try {
					vehicleObj = jsonObj.getAsJsonObject("vehicles");
				} catch (JsonParseException e1) {
				}
			}

			if (vehiclesArr != null) {
				profile.userVehicles = gson.fromJson(
						vehiclesArr,
						new TypeToken<ArrayList<VADBVehicle>>() {
						}.getType());
			} else if (vehicleObj != null) {
				// A single vehicle object becomes a one-element list, so callers handle both
				// shapes the same way.
				profile.userVehicles = new ArrayList<VADBVehicle>();
				profile.userVehicles.add(gson.fromJson(vehicleObj,
						VADBVehicle.class));
			}
			return profile;
		}
	}

}
