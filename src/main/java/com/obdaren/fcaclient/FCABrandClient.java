/*
 * Builds GET URLs for the brand dealer, vehicle and recall services from string resources, hands
 * them to VolleyRESTClient, and turns each outcome into calls on an FCAAsyncCallback. The two
 * dealer lookups share getDealersData, which parses the body with Gson itself. The two VIN lookups
 * share getApiResponse, which passes the body and a per-call deserializer to
 * FCAClientTools.handleApiResponse. The recall PDF is fetched as raw bytes. getAuthority picks the
 * host for an environment number, except in the recall URL, whose authority comes from
 * FCAVADBHelpers and is fixed to production. In every branch this class handles itself, a null
 * callback is skipped, and a non-null one gets start, then one success or failure, then complete.
 */
package com.obdaren.fcaclient;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractDeserializer;
import com.obdaren.fcaclient.data.brand.servicecontract.ServiceContractStatusData;
import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentDeserializer;
import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAApiRequestStatus;
import com.obdaren.fcaclient.util.FCAApiResponseDeserializer;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.fcaclient.util.FCAClientTools;
import com.obdaren.fcaclient.util.FCAVADB;
import com.obdaren.fcaclient.util.FCAVADBHelpers;
import com.google.gson.Gson;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.VolleyRequestQueue;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Client for the brand dealer service (dealer search, dealer info), the vehicle services (a VIN's
 * equipment and service contracts) and the recall PDF service. Every error reaches the callback
 * as an FCAClientException: -1 for network errors, 9 for a body that does not parse; the vehicle
 * services also report their own error code and description (FCAClientTools.handleApiResponse).
 */
public class FCABrandClient
{
    /**
     * 1 = production, 2 = UAT, 3 = test; any other value resolves to production.
     */
    private static String getAuthority(Context context, int environment)
    {
        // The switch only picks a resource id, and the string is read once after it. The values
        // line up with FCAVADB: UAT (2) reads brand_url_authority_uat and TEST (3) reads
        // brand_url_authority_test. PRODUCTION (1) has no case of its own and reaches production
        // through default, as do 0, 7 or any other number.
        final int resourceId;
        switch (environment)
        {
            case 2:
                resourceId = R.string.brand_url_authority_uat;
                break;
            case 3:
                resourceId = R.string.brand_url_authority_test;
                break;
            default:
                resourceId = R.string.brand_url_authority_production;
                break;
        }
        return context.getString(resourceId);
    }

    /**
     * Cancels all pending requests started with requestTag.
     */
    public static void cancelAllRequests(Context context, String requestTag)
    {
        // Looks up the VolleyRequestQueue instance for context and cancels by tag there; the
        // request methods below take their tag as tagId and pass it to VolleyRESTClient.
        VolleyRequestQueue.getInstance(context).cancelAllRequestsWithTag(requestTag);
    }

    /**
     * Searches the dealers of a brand within radius miles of a zip code or city.
     *
     * @param brand brand index; sent as the brand's dealer API letter
     */
    public static void getDealers(final int environment, Context context, final String tagId, String searchInput,
                                  int radius, int brand, final FCAAsyncCallback<GetDealersData, FCAClientException> callback)
    {
        Resources resources = context.getResources();
        // The cast throws ClassCastException if the application context is not an Application;
        // FCABrandTools.getDealerAPIBrandLetter needs an Application to turn the brand index into
        // its letter.
        Application application = (Application) context.getApplicationContext();

        Uri.Builder uriBuilder = new Uri.Builder();
        // Path segments and parameter names all come from string resources. appendQueryParameter
        // percent-encodes names and values, so a search of "New York" goes out as New%20York and
        // the caller does no escaping. Parameters appear in the order appended (brand, search,
        // radius), and a radius of 25 is sent as the text "25".
        uriBuilder.scheme(resources.getString(R.string.brand_url_scheme))
                .authority(getAuthority(context, environment))
                .appendPath(resources.getString(R.string.brand_url_path_dealers))
                .appendPath(resources.getString(R.string.brand_url_path_search))
                .appendQueryParameter(resources.getString(R.string.brand_url_parameter_brand), FCABrandTools.getDealerAPIBrandLetter(application, brand))
                .appendQueryParameter(resources.getString(R.string.brand_url_parameter_search), searchInput)
                .appendQueryParameter(resources.getString(R.string.brand_url_parameter_radius), String.valueOf(radius));

        // Both dealer lookups end here, so search and info results share one Gson parse, one error
        // path and the GetDealersData result type.
        getDealersData(context, tagId, uriBuilder.build().toString(), callback);
    }

    /**
     * Looks up one dealer location by dealer code and location sequence.
     */
    public static void getDealerInfo(final int environment, Context context, final String tagId, String dealerCode,
                                     String locationSeq, final FCAAsyncCallback<GetDealersData, FCAClientException> callback)
    {
        // Same URL building as getDealers without the brand parameter, so no Application is needed
        // here.
        Resources resources = context.getResources();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(resources.getString(R.string.brand_url_scheme))
                .authority(getAuthority(context, environment))
                .appendPath(resources.getString(R.string.brand_url_path_dealers))
                .appendPath(resources.getString(R.string.brand_url_path_info))
                .appendQueryParameter(resources.getString(R.string.brand_url_parameter_dealer_code), dealerCode)
                .appendQueryParameter(resources.getString(R.string.brand_url_parameter_location_seq), locationSeq);

        // dealerCode and locationSeq are encoded and sent as given; this method makes no null or
        // empty check on them.
        getDealersData(context, tagId, uriBuilder.build().toString(), callback);
    }

    /**
     * Looks up the equipment a vehicle was built with (standard, optional, special and dealer
     * installed), by VIN.
     */
    public static void getVehicleEquipment(final int environment, Context context, final String tagId, String vin,
                                           final FCAAsyncCallback<VehicleClassEquipmentStatusData, FCAClientException> callback)
    {
        Resources resources = context.getResources();

        Uri.Builder uriBuilder = new Uri.Builder();
        // The VIN goes out as given, with no length or format check in this method.
        uriBuilder.scheme(resources.getString(R.string.brand_url_scheme))
                .authority(getAuthority(context, environment))
                .appendPath(resources.getString(R.string.brand_url_path_vehicle))
                .appendPath(resources.getString(R.string.brand_url_path_equipment))
                .appendQueryParameter(resources.getString(R.string.brand_url_parameter_vin), vin);

        // A new deserializer is made for each call. Its type fixes T to
        // VehicleClassEquipmentStatusData, so the parsed result and the callback's type must agree
        // at compile time.
        getApiResponse(context, tagId, uriBuilder.build().toString(), new VehicleClassEquipmentDeserializer(), callback);
    }

    /**
     * Looks up the service contracts (vehicle protection plans) sold for a VIN.
     */
    public static void getServiceContracts(final int environment, Context context, final String tagId, String vin,
                                           final FCAAsyncCallback<ServiceContractStatusData, FCAClientException> callback)
    {
        Resources resources = context.getResources();

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(resources.getString(R.string.brand_url_scheme))
                .authority(getAuthority(context, environment))
                .appendPath(resources.getString(R.string.brand_url_path_vehicle))
                .appendPath(resources.getString(R.string.brand_url_path_service_contracts))
                .appendQueryParameter(resources.getString(R.string.brand_url_parameter_vin), vin);

        // Same flow as getVehicleEquipment; only the path segment and the deserializer differ. The
        // bound on getApiResponse means ServiceContractStatusData must extend FCAApiRequestStatus.
        getApiResponse(context, tagId, uriBuilder.build().toString(), new ServiceContractDeserializer(), callback);
    }

    /**
     * GETs url and leaves the body to the deserializer and handleApiResponse, which send success
     * or failure, then complete.
     */
    private static <T extends FCAApiRequestStatus> void getApiResponse(Context context, final String tagId, String url,
                                                                       final FCAApiResponseDeserializer<T> deserializer,
                                                                       final FCAAsyncCallback<T, FCAClientException> callback)
    {
        // The anonymous NetworkAsyncCallback adapts Volley outcomes to the FCA callback. start
        // passes straight through, a received body goes to handleApiResponse, and a VolleyError
        // becomes an FCAClientException.
        VolleyRESTClient.getStringHeaders(
                tagId,
                context,
                url,
                null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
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
                    public void success(StringHeadersResponse response)
                    {
                        // The body is not parsed here. handleApiResponse runs the deserializer,
                        // reports the service's own error code or a parse failure, and sends
                        // complete, so nothing follows this call.
                        FCAClientTools.handleApiResponse(response.getBody(), deserializer, callback);
                    }

                    @Override
                    public void failure(VolleyError e)
                    {
                        if (callback != null)
                        {
                            callback.failure(new FCAClientException(-1, e.getMessage(), e));
                            // complete is sent here rather than from the empty complete() below,
                            // so the caller always gets failure first and complete second.
                            callback.complete();
                        }
                    }

                    // success and failure already send complete().
                    @Override
                    public void complete()
                    {

                    }
                }
        );
    }

    /**
     * GETs url and delivers the body parsed as GetDealersData. An empty body is a failure, since
     * callers read the result without a null check.
     */
    private static void getDealersData(Context context, final String tagId, String url,
                                       final FCAAsyncCallback<GetDealersData, FCAClientException> callback)
    {
        VolleyRESTClient.getStringHeaders(
                tagId,
                context,
                url,
                null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
                {
                    // start is forwarded only when a callback was given; the request itself runs
                    // either way.
                    @Override
                    public void start()
                    {
                        if (callback != null)
                        {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(StringHeadersResponse response)
                    {
                        GetDealersData dealersData;
                        try
                        {
                            // Gson returns null instead of throwing when the body is empty, which
                            // is why there is a null check below. Malformed JSON throws instead
                            // and lands in the catch. Each response gets a fresh Gson, so nothing
                            // carries over between calls.
                            dealersData = new Gson().fromJson(response.getBody(), GetDealersData.class);
                        }
                        catch (Exception e)
                        {
                            // On a parse error the raw body becomes the exception message, so the
                            // caller can see what the server sent. The return keeps the success
                            // branch below from running.
                            if (callback != null)
                            {
                                callback.failure(new FCAClientException(9, response.getBody(), e));
                                callback.complete();
                            }
                            return;
                        }

                        // success is called outside the try, so an exception thrown by the
                        // caller's own success handler propagates instead of being reported as a
                        // code 9 parse failure.
                        if (callback != null)
                        {
                            if (dealersData == null)
                            {
                                // For example, an empty body parses to null and ends here as code
                                // 9, with that empty body as the message and no cause.
                                callback.failure(new FCAClientException(9, response.getBody(), null));
                            }
                            else
                            {
                                callback.success(dealersData);
                            }
                            // complete follows either branch exactly once, after the outcome call.
                            callback.complete();
                        }
                    }

                    @Override
                    public void failure(VolleyError e)
                    {
                        if (callback != null)
                        {
                            // Same mapping as in getApiResponse: code -1 with Volley's message,
                            // and e passed on as the cause argument.
                            callback.failure(new FCAClientException(-1, e.getMessage(), e));
                            callback.complete();
                        }
                    }

                    // success and failure already send complete().
                    @Override
                    public void complete()
                    {

                    }
                }
        );
    }

    /**
     * Fetches the PDF of a recall from the production recall service and delivers its bytes as
     * a stream.
     */
    public static void getRecallPdfInputStream(Context context, final String tagId, String recallNumber,
                                               final FCAAsyncCallback<InputStream, FCAClientException> callback)
    {
        Resources resources = context.getResources();

        Uri.Builder uriBuilder = new Uri.Builder();
        // Unlike the other requests, the authority comes from FCAVADBHelpers.getRecallUrlAuthority
        // with FCAVADB.PRODUCTION. That is why this method takes no environment, while its scheme
        // and path still come from the brand resources.
        uriBuilder.scheme(resources.getString(R.string.brand_url_scheme))
                .authority(FCAVADBHelpers.getRecallUrlAuthority(context, FCAVADB.PRODUCTION))
                .appendPath(resources.getString(R.string.brand_url_path_recall))
                .appendPath(resources.getString(R.string.brand_url_path_pdf))
                .appendQueryParameter(resources.getString(R.string.brand_url_parameter_recall_number), recallNumber);

        // getByteArray is used instead of getStringHeaders because the body is a binary PDF and
        // must not be decoded as text.
        VolleyRESTClient.getByteArray(
                tagId,
                context,
                uriBuilder.build().toString(),
                null,
                new NetworkAsyncCallback<byte[], VolleyError>()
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
                    public void success(byte[] data)
                    {
                        if (callback != null)
                        {
                            // A null or zero-length array becomes a failure with code 9 and a
                            // fixed message, so success only ever carries bytes. A 0-byte
                            // response, for example, ends in failure rather than an empty stream.
                            if (data == null || data.length == 0)
                            {
                                callback.failure(new FCAClientException(9, "Empty recall PDF", null));
                            }
                            else
                            {
                                // ByteArrayInputStream reads the array in place without copying
                                // it, and closing it has no effect, so the caller is not required
                                // to close it.
                                callback.success(new ByteArrayInputStream(data));
                            }
                            callback.complete();
                        }
                    }

                    @Override
                    public void failure(VolleyError e)
                    {
                        if (callback != null)
                        {
                            callback.failure(new FCAClientException(-1, e.getMessage(), e));
                            callback.complete();
                        }
                    }

                    // Left empty because success and failure above each end with
                    // callback.complete() themselves.
                    @Override
                    public void complete()
                    {

                    }
                }
        );
    }
}
