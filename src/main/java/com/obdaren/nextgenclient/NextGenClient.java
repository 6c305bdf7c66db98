package com.obdaren.nextgenclient;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.obdaren.nextgenclient.data.NextGenFeatureSection;
import com.obdaren.nextgenclient.data.NextGenNetwork;
import com.obdaren.nextgenclient.data.NextGenQuickGuideSection;
import com.obdaren.nextgenclient.data.NextGenSystemsResponse;
import com.obdaren.nextgenclient.data.NextGenVehicleBrand;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.VolleyRequestQueue;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.util.Random;

/**
 * The NextGen client that connects to the Uconnect web hosted data source.
 */
public class NextGenClient
{
	/**
	 * Cancels all current network requests made with the specified tag.
	 *
	 * @param context The context of the request
	 * @param tag     The tag identifying the requests
	 */
	public static void cancelAllRequests(Context context, String tag)
	{
		// Only requests queued with exactly this tag are cancelled, so pass the same tag that was
		// given to the get methods.
		VolleyRequestQueue volleyRequestQueue = VolleyRequestQueue.getInstance(context);
		volleyRequestQueue.cancelAllRequestsWithTag(tag);
	}

	/**
	 * Helper method to create a number for the <code>_</code> HTTP GET query parameter
	 * to disable caching.
	 *
	 * @return A string representation of the random number.
	 */
	private static String getRandomNumber()
	{
		// The result lies between 0 and 100998998 and comes from a new Random on each call. It
		// only varies the URL, so repeats are possible.
		Random random = new Random();
		return String.valueOf(random.nextInt(100999999));
	}

	/**
	 * Performs a network request to retrieve the available vehicle data set. This all static
	 * usa data (not dependent upon a brand, or anything else), so even outside the US,
	 * we use the usa hosted data set. The country selection is only taken into account
	 * when retrieving compatible device(s) for a given vehicle identifier.
	 *
	 * @param environment     An integer value representing the destination environment (PRODUCTION, QA, etc)
	 * @param context         The context making the request (needed by volley request queue).
	 * @param tag             The ID tag identifying the request sent on behalf of a caller.
	 * @param vehiclesCallback The optional callback to be invoked when the network request is satisfied.
	 */
	public static void getVehicles(int environment, final Context context, final String tag, final NextGenAsyncCallback<NextGenVehicleBrand[], Exception> vehiclesCallback)
	{
		// The environment picks only the scheme and host; path and query come from string
		// resources.
		String scheme = NextGenUtil.getScheme(context, environment);
		String authority = NextGenUtil.getAuthority(context, environment);

		Uri.Builder builder = new Uri.Builder();
		builder
				.scheme(scheme)
				.authority(authority)
				.appendPath(context.getString(R.string.endpoint_api))
				.appendPath(context.getString(R.string.endpoint_vehicles))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_country), context.getString(R.string.endpoint_parameter_country_value))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_type), context.getString(R.string.endpoint_parameter_type_value))
				.appendQueryParameter("_", getRandomNumber());
		// The "_" parameter changes on every call, so each request has a new URL and no cached
		// response is reused.
		String endpoint = builder.build().toString();

		// No extra request headers are sent, and only the body of the response is used below.
		VolleyRESTClient.getStringHeaders(tag, context, endpoint, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
		{
			@Override
			public void start()
			{
				if (vehiclesCallback != null)
				{
					vehiclesCallback.start();
				}
			}

			@Override
			public void success(StringHeadersResponse successData)
			{
				// With no callback the body is never parsed.
				if (vehiclesCallback == null)
				{
					return;
				}

				// Deserialize the success response data into a Java object
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				NextGenVehicleBrand[] vehicleCatalog = null;
				try
				{
					// Gson returns null for an empty body, which leads to neither success nor
					// failure, only complete.
					vehicleCatalog = gson.fromJson(successData.getBody(), NextGenVehicleBrand[].class);
				}
				catch (JsonParseException err)
				{
					// Notify the caller that a JSON exception occurred (eg. server returned HTML- forcing
					// the PRC to retry the server)
					vehiclesCallback.failure(err);

					vehicleCatalog = null;
				}

				// Null here means either a parse error, already reported through failure, or an
				// empty body.
				if (vehicleCatalog != null)
				{
					vehiclesCallback.success(vehicleCatalog);
				}

				// Runs after every parse outcome, so complete always ends the sequence on this
				// path.
				vehiclesCallback.complete();
			}

			// Left empty because the caller's complete is sent from success and failure, after the
			// outcome is known.
			@Override
			public void complete()
			{

			}

			@Override
			public void failure(VolleyError failureData)
			{
				// A network error gives failure followed by complete; with no callback it is
				// ignored.
				if (vehiclesCallback != null)
				{
					vehiclesCallback.failure(failureData);
					vehiclesCallback.complete();
				}
			}
		});
	}

	/**
	 * Creates the NextGen systems query parameter string.
	 * <p/>
	 * The returned string does not include the query prefix.
	 *
	 * @param context     The context making the request (needed to resolve string resource values).
	 * @param vehicleGUID The vehicle GUID to use in the brand query parameter.
	 * @param year        The vehicle year to use in the vehicle year query parameter.
	 * @param vehicleName The vehicle name to use in the vehicle name query parameter.
	 * @return The NextGen systems query parameter string values.
	 */
	private static String createSystemsString(Context context, String vehicleGUID, String year, String vehicleName)
	{
		// Only the three caller values are encoded. Parameter names and fixed values from
		// resources go in as they are and must be URL safe. Order: type, country, language, brand,
		// year, name, then "_".
		StringBuilder buf = new StringBuilder();
		buf.append(context.getString(R.string.endpoint_parameter_type));
		buf.append("=");
		buf.append(context.getString(R.string.endpoint_parameter_type_value));
		buf.append("&");
		buf.append(context.getString(R.string.endpoint_parameter_country));
		buf.append("=");
		buf.append(context.getString(R.string.endpoint_parameter_country_value));
		buf.append("&");
		buf.append(context.getString(R.string.endpoint_parameter_language));
		buf.append("=");
		buf.append(context.getString(R.string.endpoint_parameter_language_value));
		buf.append("&");
		buf.append(context.getString(R.string.endpoint_parameter_brand));
		buf.append("=");
		// Uri.encode escapes reserved characters, so "Grand Cherokee" becomes "Grand%20Cherokee".
		// A null value becomes the text "null".
		String enccodedVegicleGuid = Uri.encode(vehicleGUID);
		buf.append(enccodedVegicleGuid);
		buf.append("&");
		buf.append(context.getString(R.string.endpoint_parameter_vehicle_year));
		buf.append("=");
		String encodedYear = Uri.encode(year);
		buf.append(encodedYear);
		buf.append("&");
		buf.append(context.getString(R.string.endpoint_parameter_vehicle_name));
		buf.append("=");
		String encodedVehicleName = Uri.encode(vehicleName);
		buf.append(encodedVehicleName);
		buf.append("&_=");
		// A new random value on each call keeps the systems URL from being answered from cache.
		String generatedRandomNumber = getRandomNumber();
		buf.append(generatedRandomNumber);

		return buf.toString();
	}

	/**
	 * Performs a network request to retrieve the vehicle systems (vehicle features) for a given
	 * vehicle. If the vehicle does not support any vehicle systems, this request returns an
	 * empty array.
	 * <p/>
	 * All USA vehicle information is found in the same location. No country is involved in getting
	 * a vehicle compatible device list.
	 *
	 * @param environment     An integer value representing the destination environment (PRODUCTION, QA, etc)
	 * @param context         The context making the request (needed by volley request queue).
	 * @param tag             The ID tag identifying the request sent on behalf of a caller.
	 * @param vehicleGUID     The unique vehicle identifier (this will be the STAGE B submission value)
	 * @param year            The model year to query
	 * @param vehicleName     The name of the vehicle to query
	 * @param callback The optional callback to be invoked when the network request is satisfied.
	 */
	public static void getSystems(int environment, final Context context, final String tag, String vehicleGUID, String year, String vehicleName, final NextGenAsyncCallback<NextGenSystemsResponse, Exception> callback)
	{
		String scheme = NextGenUtil.getScheme(context, environment);
		String authority = NextGenUtil.getAuthority(context, environment);

		Uri.Builder builder = new Uri.Builder();
		builder
				.scheme(scheme)
				.authority(authority)
				.appendPath(context.getString(R.string.endpoint_api))
				.appendPath(context.getString(R.string.endpoint_systems));
		// The built path is extended by plain concatenation, so the all segment and the query are
		// not encoded again. The resulting shape is base/api/systems/all?query.
		String endpoint = builder.build().toString();
		endpoint += "/";
		endpoint += context.getString(R.string.endpoint_systems_all);
		endpoint += "?";
		endpoint += createSystemsString(context, vehicleGUID, year, vehicleName);

		VolleyRESTClient.getStringHeaders(tag, context, endpoint, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
		{
			@Override
			public void start()
			{
				if (callback != null)
				{
					callback.start();
				}
			}

			@Override
			public void success(StringHeadersResponse successData)
			{
				// As in getVehicles, the body is not parsed when there is no callback.
				if (callback == null)
				{
					return;
				}

				// Deserialize the success response data into a Java object
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				NextGenSystemsResponse systemsResponse = null;

				try
				{
					// An empty body parses to null and reaches neither success nor failure.
					systemsResponse = gson.fromJson(successData.getBody(), NextGenSystemsResponse.class);
				}
				catch (JsonParseException err)
				{
					// Notify the caller that a JSON exception occurred (eg. server returned HTML- forcing
					// the PRC to retry the server)
					callback.failure(err);

					systemsResponse = null;
				}

				if (systemsResponse != null)
				{
					callback.success(systemsResponse);
				}

				// complete follows every parse outcome, whether failure or success came first.
				callback.complete();
			}

			@Override
			public void complete()
			{

			}

			@Override
			public void failure(VolleyError failureData)
			{
				if (callback != null)
				{
					// Network errors give failure and then complete, as for the other requests.
					callback.failure(failureData);
					callback.complete();
				}
			}
		});
	}

	/**
	 * Performs a network request to retrieve the vehicle feature
	 * compatible devices for a given system ID and country.
	 *
	 * @param environment       An integer value representing the destination environment (PRODUCTION, QA, etc)
	 * @param context           The context making the request (needed by volley request queue).
	 * @param tag               The ID tag identifying the request sent on behalf of a caller.
	 * @param vehicleGUID       The unique vehicle identifier (this will be the STAGE B submission value)
	 * @param modelYear         The model year to match to the this vin's vehicle info
	 * @param model             The model value from the VIN decoding.
	 * @param salesCode         The sales code from the VIN decoding.
	 * @param devicesCallback The optional callback to be invoked when the network request is satisfied.
	 */
	public static void getDevices(int environment, final Context context, final String tag, final String vehicleGUID, final String modelYear, final String model, final String salesCode, final NextGenAsyncCallback<NextGenNetwork[], Exception> devicesCallback)
	{
		String scheme = NextGenUtil.getScheme(context, environment);
		String authority = NextGenUtil.getAuthority(context, environment);

		Uri.Builder builder = new Uri.Builder();
		// appendQueryParameter encodes each value. Unlike getVehicles and getSystems, no "_"
		// parameter is added here.
		builder
				.scheme(scheme)
				.authority(authority)
				.appendPath(context.getString(R.string.endpoint_api))
				.appendPath(context.getString(R.string.endpoint_devices))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_country), context.getString(R.string.endpoint_parameter_country_value))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_language), context.getString(R.string.endpoint_parameter_language_value))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_brand), vehicleGUID)
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_vehicle_year), modelYear)
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_vehicle_name), model)
				.appendQueryParameter(context.getString(R.string.endpoint_devices_parameter_sales_code), salesCode)
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_type), context.getString(R.string.endpoint_parameter_type_value));
		String endpoint = builder.build().toString();

		VolleyRESTClient.getStringHeaders(tag, context, endpoint, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
		{
			@Override
			public void start()
			{
				if (devicesCallback != null)
				{
					devicesCallback.start();
				}
			}

			@Override
			public void success(StringHeadersResponse successData)
			{
				if (devicesCallback == null)
				{
					return;
				}

				// Deserialize the success response data into a Java object
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				NextGenNetwork[] networkCatalog = null;

				try
				{
					// An empty body gives null, so only complete is called.
					networkCatalog = gson.fromJson(successData.getBody(), NextGenNetwork[].class);
				}
				catch (JsonParseException err)
				{
					// Notify the caller that a JSON exception occurred (eg. server returned HTML- forcing
					// the PRC to retry the server)
					devicesCallback.failure(err);

					networkCatalog = null;
				}

				if (networkCatalog != null)
				{
					devicesCallback.success(networkCatalog);
				}

				devicesCallback.complete();
			}

			@Override
			public void complete()
			{

			}

			@Override
			public void failure(VolleyError failureData)
			{
				if (devicesCallback != null)
				{
					devicesCallback.failure(failureData);
					devicesCallback.complete();
				}
			}
		});
	}

	/**
	 * Performs a network request to retrieve the vehicle feature
	 * software details for a given compatible device and country.
	 *
	 * @param environment     An integer value representing the destination environment (PRODUCTION, QA, etc)
	 * @param context         The context making the request (needed by volley request queue).
	 * @param tag             The ID tag identifying the request sent on behalf of a caller.
	 * @param nextGenGUID     The NextGen GUID used to identify a compatible device.
	 * @param callback The optional callback to be invoked when the network request is satisfied.
	 */
	public static void getSoftwareDetails(int environment, final Context context, final String tag, String nextGenGUID, final NextGenAsyncCallback<String[], Exception> callback)
	{
		String scheme = NextGenUtil.getScheme(context, environment);
		String authority = NextGenUtil.getAuthority(context, environment);

		Uri.Builder builder = new Uri.Builder();
		// Details and software details are two path segments. The body must be a JSON array of
		// strings.
		builder
				.scheme(scheme)
				.authority(authority)
				.appendPath(context.getString(R.string.endpoint_api))
				.appendPath(context.getString(R.string.endpoint_details))
				.appendPath(context.getString(R.string.endpoint_software_details))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_country), context.getString(R.string.endpoint_parameter_country_value))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_language), context.getString(R.string.endpoint_parameter_language_value))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_deviceid), nextGenGUID)
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_type), context.getString(R.string.endpoint_parameter_type_value));
		String endpoint = builder.build().toString();

		VolleyRESTClient.getStringHeaders(tag, context, endpoint, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
		{
			@Override
			public void start()
			{
				if (callback != null)
				{
					callback.start();
				}
			}

			@Override
			public void success(StringHeadersResponse successData)
			{
				if (callback == null)
				{
					return;
				}

				// Deserialize the success response data into a Java object
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				String[] softwareDetails = null;

				try
				{
					// A body that is not a JSON array of strings throws and is reported through
					// failure.
					softwareDetails = gson.fromJson(successData.getBody(), String[].class);
				}
				catch (JsonParseException err)
				{
					// Notify the caller that a JSON exception occurred (eg. server returned HTML- forcing
					// the PRC to retry the server)
					callback.failure(err);

					softwareDetails = null;
				}

				if (softwareDetails != null)
				{
					callback.success(softwareDetails);
				}

				callback.complete();
			}

			@Override
			public void complete()
			{

			}

			@Override
			public void failure(VolleyError failureData)
			{
				if (callback != null)
				{
					callback.failure(failureData);
					callback.complete();
				}
			}
		});
	}

	/**
	 * Performs a network request to retrieve the rse feature
	 * details for a given compatible device and country.
	 *
	 * @param environment     An integer value representing the destination environment (PRODUCTION, QA, etc)
	 * @param context         The context making the request (needed by volley request queue).
	 * @param tag             The ID tag identifying the request sent on behalf of a caller.
	 * @param nextGenGUID     The NextGen GUID used to identify a compatible device, or null to omit it.
	 * @param rseSystemId     The system ID to use.
	 * @param callback The optional callback to be invoked when the network request is satisfied.
	 */
	public static void getRSEFeatures(int environment, final Context context, final String tag, final String nextGenGUID, String rseSystemId, final NextGenAsyncCallback<NextGenFeatureSection[], Exception> callback)
	{
		String scheme = NextGenUtil.getScheme(context, environment);
		String authority = NextGenUtil.getAuthority(context, environment);

		Uri.Builder builder = new Uri.Builder();
		builder
				.scheme(scheme)
				.authority(authority)
				.appendPath(context.getString(R.string.endpoint_api))
				.appendPath(context.getString(R.string.endpoint_details))
				.appendPath(context.getString(R.string.endpoint_screen_mirroring_features))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_country), context.getString(R.string.endpoint_parameter_country_value))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_language), context.getString(R.string.endpoint_parameter_language_value))
				.appendQueryParameter(context.getString(R.string.endpoint_screen_mirroring_features_systemId), rseSystemId)
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_type), context.getString(R.string.endpoint_parameter_type_value));
		// When null, the device id is left out entirely rather than sent empty; otherwise it is
		// appended last.
		if (nextGenGUID != null)
		{
			builder.appendQueryParameter(context.getString(R.string.enpoint_screen_mirroring_features_deviceId), nextGenGUID);
		}

		String getRSErequest = builder.build().toString();
		// Response handling is shared with getFeatures through getFeaturesList.
		getFeaturesList(context, tag, callback, getRSErequest);
	}

	/**
	 * Performs a network request to retrieve the non-rse
	 * software details for a given compatible device and country.
	 *
	 * @param environment     An integer value representing the destination environment (PRODUCTION, QA, etc)
	 * @param context         The context making the request (needed by volley request queue).
	 * @param tag             The ID tag identifying the request sent on behalf of a caller.
	 * @param nextGenGUID     The NextGen GUID used to identify a compatible device.
	 * @param callback The optional callback to be invoked when the network request is satisfied.
	 */
	public static void getFeatures(int environment, final Context context, final String tag, String nextGenGUID, final NextGenAsyncCallback<NextGenFeatureSection[], Exception> callback)
	{
		String scheme = NextGenUtil.getScheme(context, environment);
		String authority = NextGenUtil.getAuthority(context, environment);

		Uri.Builder builder = new Uri.Builder();
		builder
				.scheme(scheme)
				.authority(authority)
				.appendPath(context.getString(R.string.endpoint_api))
				.appendPath(context.getString(R.string.endpoint_details))
				.appendPath(context.getString(R.string.endpoint_features))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_country), context.getString(R.string.endpoint_parameter_country_value))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_language), context.getString(R.string.endpoint_parameter_language_value))
				.appendQueryParameter(context.getString(R.string.endpoint_features_parameter_test_instanceid), nextGenGUID)
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_type), context.getString(R.string.endpoint_parameter_type_value));

		// Same request flow as getRSEFeatures, differing only in the path segment and the id
		// parameter.
		String featuresRequest = builder.build().toString();
		getFeaturesList(context, tag, callback, featuresRequest);
	}

	/**
	 * The shared VolleyRESTClient string get request for the available RSE and non-RSE feature list data.
	 *
	 * @param context  The context making the request (needed by volley request queue).
	 * @param tag      The tag used in building the currently pending calls.
	 * @param callback The callback to be invoked when the network request is satisfied.
	 * @param request  The request URL to use for performing the NextGen data retrieval.
	 */
	private static void getFeaturesList(Context context, final String tag, final NextGenAsyncCallback<NextGenFeatureSection[], Exception> callback, String request)
	{
		// Single handler for both feature requests: failure on a parse error, success on a
		// non-null array, then complete in both cases.
		VolleyRESTClient.getStringHeaders(tag, context, request, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
		{
			@Override
			public void start()
			{
				if (callback != null)
				{
					callback.start();
				}
			}

			@Override
			public void success(StringHeadersResponse successData)
			{
				if (callback == null)
				{
					return;
				}

				// Deserialize the success response data into a Java object
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				NextGenFeatureSection[] featureSections = null;

				try
				{
					// An empty body gives null, so the caller sees only complete.
					featureSections = gson.fromJson(successData.getBody(), NextGenFeatureSection[].class);
				}
				catch (JsonParseException err)
				{
					// Notify the caller that a JSON exception occurred (eg. server returned HTML- forcing
					// the PRC to retry the server)
					callback.failure(err);

					featureSections = null;
				}

				if (featureSections != null)
				{
					callback.success(featureSections);
				}

				callback.complete();
			}

			@Override
			public void complete()
			{

			}

			@Override
			public void failure(VolleyError failureData)
			{
				if (callback != null)
				{
					callback.failure(failureData);
					callback.complete();
				}
			}
		});
	}

	/**
	 * Performs a network request to retrieve the quick start
	 * pairing guide for a given compatible non-RSE device.
	 *
	 * @param environment     An integer value representing the destination environment (PRODUCTION, QA, etc)
	 * @param context         The context making the request (needed by volley request queue).
	 * @param tag             The ID tag identifying the request sent on behalf of a caller.
	 * @param systemId        The system ID string for a given device
	 * @param deviceId        The device identifier used to retrieve the quick pairing guide.
	 * @param callback The optional callback to be invoked when the network request is satisfied.
	 */
	public static void getQuickPairingGuide(int environment, final Context context, final String tag, String systemId, String deviceId, final NextGenAsyncCallback<NextGenQuickGuideSection[], Exception> callback)
	{
		String scheme = NextGenUtil.getScheme(context, environment);
		String authority = NextGenUtil.getAuthority(context, environment);

		Uri.Builder builder = new Uri.Builder();
		// Both systemId and deviceId are sent and encoded by appendQueryParameter. A null value
		// goes out as the text "null".
		builder
				.scheme(scheme)
				.authority(authority)
				.appendPath(context.getString(R.string.endpoint_api))
				.appendPath(context.getString(R.string.endpoint_details))
				.appendPath(context.getString(R.string.endpoint_quickguides))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_country), context.getString(R.string.endpoint_parameter_country_value))
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_language), context.getString(R.string.endpoint_parameter_language_value))
				.appendQueryParameter(context.getString(R.string.endpoint_quickguides_parameter_test_instance_systemid), systemId)
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_deviceid), deviceId)
				.appendQueryParameter(context.getString(R.string.endpoint_parameter_type), context.getString(R.string.endpoint_parameter_type_value));
		String endpoint = builder.build().toString();

		VolleyRESTClient.getStringHeaders(tag, context, endpoint, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
		{
			@Override
			public void start()
			{
				if (callback != null)
				{
					callback.start();
				}
			}

			@Override
			public void success(StringHeadersResponse successData)
			{
				if (callback == null)
				{
					return;
				}

				// Deserialize the success response data into a Java object
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				NextGenQuickGuideSection[] guideSections = null;

				try
				{
					// As with the other requests, an empty body parses to null and skips success.
					guideSections = gson.fromJson(successData.getBody(), NextGenQuickGuideSection[].class);
				}
				catch (JsonParseException err)
				{
					// Notify the caller that a JSON exception occurred (eg. server returned HTML- forcing
					// the PRC to retry the server)
					callback.failure(err);

					guideSections = null;
				}

				if (guideSections != null)
				{
					callback.success(guideSections);
				}

				// Always reached after parsing, so complete ends every outcome here.
				callback.complete();
			}

			@Override
			public void complete()
			{

			}

			@Override
			public void failure(VolleyError failureData)
			{
				if (callback != null)
				{
					callback.failure(failureData);
					callback.complete();
				}
			}
		});
	}

}
