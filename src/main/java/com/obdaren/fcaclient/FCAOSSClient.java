/*
 * Sends authenticated REST calls to a dealer service-scheduling backend and returns parsed JSON
 * models through FCAAsyncCallback start, success or failure, and complete. Most public methods
 * first get a bearer token from getOSSCredentials, which reuses one statically cached token while
 * it is unexpired and tied to the same dealer and host. They then call a private Finish method
 * that builds the URL from string resources or takes it from a server-supplied OSSLink, adds the
 * header from buildOSSRequestHeaders and parses the body with Gson. The environment number and
 * pilot flag choose the host through getUrlAuthority. Dealer IDs are translated through a bundled
 * raw JSON map that is loaded once into static fields.
 */
package com.obdaren.fcaclient;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.obdaren.fcaclient.data.oss.EngineResponseModel;
import com.obdaren.fcaclient.data.oss.ManufacturerResponseModel;
import com.obdaren.fcaclient.data.oss.ModelsResponseModel;
import com.obdaren.fcaclient.data.oss.OSSAdvisorCollection;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSBookApptRequest;
import com.obdaren.fcaclient.data.oss.OSSCredentials;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreviewList;
import com.obdaren.fcaclient.data.oss.OSSDate;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSLink;
import com.obdaren.fcaclient.data.oss.OSSMatchedCustomer;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesMerged;
import com.obdaren.fcaclient.data.oss.OSSServiceCollection;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSSupportedDealer;
import com.obdaren.fcaclient.data.oss.OSSTimeSegmentCollection;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSTransportationCollection;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.data.oss.OSSVehicleModel;
import com.obdaren.fcaclient.data.oss.OSSVerifyUserRequest;
import com.obdaren.fcaclient.data.oss.OSSVerifyUserResponse;
import com.obdaren.fcaclient.data.oss.TrainResponseModel;
import com.obdaren.fcaclient.data.oss.TransmissionResponseModel;
import com.obdaren.fcaclient.data.oss.YearsResponseModel;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.CharacterSetUtils;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.VolleyRequestQueue;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * The class has no instance fields: the dealer maps, the cached token and its authority are all
 * static. State is therefore shared by every instance, including any created with the implicit
 * public constructor instead of getInstance. Each request method returns at once and reports later
 * through its callback. The exceptions are createVehicleRel, which returns its link directly, and
 * the rel checks, which throw IllegalArgumentException before any callback or request.
 */
@SuppressWarnings({"JavadocReference", "JavadocLinkAsPlainText", "WeakerAccess"})
public class FCAOSSClient {
    public static final String TAG = FCAOSSClient.class.getCanonicalName();

    // Stays null until the first getInstance call creates the shared instance.
    private static FCAOSSClient instance = null;

    // Every request method forwards its tag argument unchanged to VolleyRESTClient, so passing the
    // same tag here cancels both the token request and the follow-up request sent under it. If the
    // token request is cancelled, the follow-up is never sent, because each Finish method is
    // called only from the credential step's success.
    public void cancelAllRequests(final Context context, final String tag) {
        VolleyRequestQueue.getInstance(context).cancelAllRequestsWithTag(tag);
    }

    // Cancels everything on the queue returned by VolleyRequestQueue.getInstance for this context,
    // not only requests sent by this client, because no tag is used to filter.
    public void cancelAllRequests(final Context context) {
        VolleyRequestQueue.getInstance(context).cancelAllRequests();
    }

    // Lazy creation: the first call builds the instance and every later call returns that same
    // object.
    public static FCAOSSClient getInstance() {
        if (instance == null) {
            instance = new FCAOSSClient();
        }
        return instance;
    }

    // A flag equal to "T" in any letter case, such as "t", selects the pilot production authority
    // resource. Any other value, including "F" or an empty string, selects the normal production
    // resource. The flag must not be null, because equalsIgnoreCase is called on it.
    @StringRes private static int getProductionURLId(String dealerOssPilotFlag) {
        return (dealerOssPilotFlag.equalsIgnoreCase("T"))
                ? R.string.oss_url_authority_prod_pilot
                : R.string.oss_url_authority_prod;
    }
    // Turns the environment number into the host part of every built URL. The value 1 goes through
    // getProductionURLId, so only production looks at the pilot flag. The value 2 selects the uat
    // resource, and 3 selects the test resource. For example, environment 2 with flag "T" still
    // gives the uat authority. getOSSCredentials also uses the result as part of its cache key.
    private String getUrlAuthority(final @NonNull Context context, final int environment,
                                   String dealerOssPilotFlag) {
        final @StringRes int id;
        switch (environment) {
            case 1:
                id = getProductionURLId(dealerOssPilotFlag);
                break;
            case 2:
                id = R.string.oss_url_authority_uat;
                break;
            case 3:
                id = R.string.oss_url_authority_test;
                break;
            // Unknown environment values, such as 0 or 4, fall back to the same test authority as
            // 3 instead of failing.
            default:
                id = R.string.oss_url_authority_test;
                break;
        }
        // Reads the resource text with the given context, so the returned string is whatever that
        // resource holds for the current configuration.
        return context.getString(id);
    }

    // Builds a new map on each call, holding one entry: the authorization header name from a
    // resource, and a value made by passing the access token as the only argument to the bearer
    // format resource through String.format. Because the token is read at call time, a request
    // always carries the token that was passed in as credentials. This may be older than the
    // static cache if that cache is replaced while the request is in flight.
    private ArrayMap<String, String> buildOSSRequestHeaders(@NonNull final Context context, @NonNull final OSSCredentials credentials) {
        final ArrayMap<String, String> headers = new ArrayMap<>();
        headers.put(
                context.getResources().getString(R.string.oss_header_parameter_authorization),
                String.format(
                        context.getResources().getString(R.string.oss_header_parameter_authorization_value_bearer),
                        credentials.getAccessToken()
                        )
        );
        return headers;
    }

    // <editor-fold desc="Dealer ID methods">
    // Saving the mapping in a map so we don't try to lookup dealer IDs every time we need it.
    private static ArrayMap<String, OSSSupportedDealer> dealerMap = null;
    // Reverse index of the same dealer objects, keyed by OSS ID instead of the app's dealer ID. It
    // is rebuilt only in the same pass that loads dealerMap. If two dealers share an OSS ID, the
    // one iterated later overwrites the earlier, because ArrayMap.put replaces an existing key.
    private static ArrayMap<String, OSSSupportedDealer> dealerByOSSId = null;
    /**
     * Retrieves the OSS dealer ID from the supplied dealer ID.
     *
     * @param context the context to use in the request
     * @param tag the request tag to allow for request cancellation
     * @param dealerId the dealer ID to look up
     * @param callback the callback to handle the request result
     */
    public void getOSSDealerId(
                               final int environment,
                               final @NonNull Context context,
                               final @NonNull String tag,
                               final @NonNull String dealerId,
                               final @NonNull FCAAsyncCallback<String, FCAClientException> callback) {
        // start runs before any work, and each path below ends with a single complete call. All
        // callbacks run on the calling thread before this method returns, because the lookup reads
        // only a bundled file and never goes to the network. The environment and tag arguments are
        // not used by this method.
        callback.start();

        // The file is read only while dealerMap is null. If reading or parsing throws before
        // dealerMap is assigned, it stays null and the next call tries the load again.
        if (dealerMap == null) {
            InputStream inputStream;
            BufferedReader bufferedReader;
            String line;
            StringBuilder incomingJSON = new StringBuilder();
            try {
                // The dealer list is a raw resource packaged with the app, so its content is fixed
                // at build time.
                inputStream = context.getResources().openRawResource(R.raw.oss_dealer_list);
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream,
                        CharacterSetUtils.UTF8));
                // readLine strips line terminators, so each line is followed by one '\n'. The JSON
                // text keeps its line breaks, with any "\r\n" endings normalised to '\n'.
                while ((line = bufferedReader.readLine()) != null) {
                    incomingJSON.append(line);
                    incomingJSON.append('\n');
                }
                // Close the file after we are done.
                bufferedReader.close();
                // Now that the buffer is closed, use gson to parse into an ArrayMap
                Gson gson = new Gson();
                // The anonymous TypeToken subclass captures the full generic type, so Gson is told
                // to build an ArrayMap of String to OSSSupportedDealer instead of a raw map of
                // untyped values. The JSON must therefore be a single object whose keys are dealer
                // IDs and whose values are dealer objects.
                dealerMap =
                        gson.fromJson(
                                incomingJSON.toString(),
                                new TypeToken<ArrayMap<String, OSSSupportedDealer>>(){}.getType()
                        );
                // Now initialize the other map for reverse lookups
                dealerByOSSId = new ArrayMap<>();
                // Fills the reverse map from the freshly parsed values. Both maps then hold the
                // same dealer objects, not copies.
                for (OSSSupportedDealer osSupportedDealer : dealerMap.values()) {
                    dealerByOSSId.put(osSupportedDealer.getOSSId(), osSupportedDealer);
                }
            } catch (IOException | JsonSyntaxException ex) {
                stacktrace(ex);
                // Reports code 9 with the exception as cause, then completes and returns. Without
                // the early return, the lookup below would run against a map that was never
                // loaded.
                callback.failure(new FCAClientException(
                        9,
                        "Unable to read dealer map JSON file",
                        ex
                ));
                callback.complete();
                return;
            }
        }
        // We now have the map, so let's get the OSS dealer ID
        if (dealerMap.containsKey(dealerId)) {
            // A hit returns only the OSS ID of the stored dealer. For example, a map entry "12345"
            // whose dealer has OSS ID "A1" gives success("A1") for dealerId "12345". The key match
            // is exact and case-sensitive, because ArrayMap compares String keys with equals.
            String ossDealerId = dealerMap.get(dealerId).getOSSId();
            callback.success(ossDealerId);
        } else {
            // A miss reports code 7, with the requested dealer ID placed in the message so the
            // failing ID can be seen in logs or the UI.
            callback.failure(
                new FCAClientException(
                    7,
                    "Dealer " + dealerId + " not an OSS supported dealer",
                    null
                )
            );
        }
        callback.complete();
    }
    // </editor-fold>


    // <editor-fold desc="Oauth methods">
    @SuppressWarnings("FieldCanBeLocal")
    private static OSSCredentials credentials = null;
    // Authority of the token endpoint that issued the cached credentials.
    private static String credentialsAuthority = null;

    // Gives the caller a token for the dealer and host. It reuses the static cache when three
    // conditions hold: the token has not expired, it was issued for the same dealer OSS ID, and it
    // came from the same authority. Otherwise it posts to the token endpoint and replaces the
    // cache. The callback is not marked @NonNull and is null-checked on every path, so passing
    // null only fills the cache. Every other public request method calls this first, so a cache
    // hit sends their real request with no extra round trip.
    public void getOSSCredentials(
                                  final int environment,
                                  final @NonNull Context context,
                                  final @NonNull String tag,
                                  final @NonNull String dealerOSSId,
                                  final @NonNull String dealerOssPilotFlag,
                                  final FCAAsyncCallback<OSSCredentials, FCAClientException> callback) {

        // The authority is computed before the cache check because it is part of the cache key. A
        // token fetched from the pilot or test host is never reused for production, even for the
        // same dealer.
        final String authority = getUrlAuthority(context, environment, dealerOssPilotFlag);
        // First check if we have credentials that are still valid
        if (credentials != null
                && credentials.getTimeAcquired().getTime() + credentials.getExpiresIn() * 1000L >= System.currentTimeMillis()
                && credentials.getDealerOSSId().equals(dealerOSSId)
                && authority.equals(credentialsAuthority)) {
            // Reached only while acquisition time plus expiresIn seconds, counted in milliseconds,
            // is at least the current time. For example, a token acquired at 1,000,000 ms with
            // expiresIn 3600 is reused up to 4,600,000 ms inclusive and refetched from 4,600,001
            // ms. The long literal 1000L makes the product long arithmetic. On this path start,
            // success and complete fire synchronously, before this method returns.
            if (callback != null) {
                callback.start();
                callback.success(FCAOSSClient.credentials);
                callback.complete();
            }
            // Skips the network request entirely when the cached token qualifies.
            return;
        }

        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_oauth))
                .appendPath(resources.getString(R.string.endpoint_oss_oauth_method_token))
                .appendQueryParameter(
                        resources.getString(R.string.endpoint_oss_oauth_method_token_parameter_dealer),
                        dealerOSSId)
                .appendQueryParameter(
                        resources.getString(R.string.endpoint_oss_oauth_method_token_parameter_theme),
                        resources.getString(R.string.endpoint_oss_oauth_method_token_parameter_theme_value_fca))
                .appendQueryParameter(
                    resources.getString(R.string.endpoint_oss_oauth_method_token_parameter_culture),
                        resources.getString(R.string.endpoint_oss_oauth_method_token_parameter_culture_value_en_use));
        // The request body is a fixed resource string, the same for every dealer. The dealer's
        // identity travels only in the query string.
        final String body = resources.getString(R.string.endpoint_oss_oauth_method_token_body);
        final String url = builder.build().toString();
        // The timestamp is taken before the request is sent, so the stored acquisition time is
        // never later than when the token actually arrived. This means the expiry check above
        // counts the token's lifetime from a point no later than its real arrival.
        final Date date = new Date();
        // Sent with null headers, because this request obtains the bearer token that other calls
        // attach. The final null argument is passed the same way by every POST in this class.
        VolleyRESTClient.postStringHeaders(
                tag,
                context,
                url,
                null,
                body,
                null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    // This start is the only place the caller's start fires on the network path.
                    // The wrapper callbacks in the public methods pass it through, and the Finish
                    // methods leave their own start empty.
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        final Gson gson = new Gson();
                        OSSCredentials oss_credentials = null;
                        try {
                            // Gson maps the token JSON onto OSSCredentials. Malformed JSON throws
                            // JsonParseException, which is handled below instead of reaching the
                            // networking library.
                            oss_credentials = gson.fromJson(clientResponse.getBody(), OSSCredentials.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            if (callback != null) {
                                // A parse failure reports code 9 with the raw response body as the
                                // message, so the server's text can be seen when the body is not
                                // token JSON.
                                callback.failure(new FCAClientException(
                                        9,
                                        clientResponse.getBody(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        // Gson returns null for an empty body instead of throwing, so a null
                        // result is reported as a failure further down.
                        if (oss_credentials != null) {
                            // The acquisition time and dealer ID are set here because the cache
                            // check reads both, and the dealer ID is the value sent in the query
                            // string.
                            oss_credentials.setTimeAcquired(date);
                            oss_credentials.setDealerOSSId(dealerOSSId);
                            // The authority is stored before the token, and both statics are
                            // replaced together. This evicts any token cached for another dealer
                            // or host, because only one token is held at a time.
                            FCAOSSClient.credentialsAuthority = authority;
                            FCAOSSClient.credentials = oss_credentials;
                            if (callback != null) {
                                // Passes the static field, which at this point is the same object
                                // as oss_credentials.
                                callback.success(credentials);
                                callback.complete();
                            }
                        } else if (callback != null) {
                            // An empty or null-parsing body reports code 9 with that body as the
                            // message, and nothing is cached. The next call tries the token
                            // endpoint again.
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    null
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            // Transport and HTTP errors from Volley report code -1 with Volley's
                            // message, which may be null, and keep the VolleyError as cause.
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    // Left empty because the caller's complete is already called inside success
                    // and failure.
                    @Override public void complete() {

                    }
                }
        );
    }
    // </editor-fold>

    // <editor-fold desc="Catalog methods">

    /**
     * Retrieves a collection of customers based on search criteria such as last name, first name, or phone number.
     * @param context The Android Context used to load resources.
     * @param tag The tag for this method used for canceling requests, or determining responses.
     * @param dealerOSSId
     * @param query This is any string that represents something we are searching for that could match a customer,
     *            such as a phone number with or without a country code, or a customers first or last name.
     * @param callback
     */
    public void getCustomerListByQuery(final int environment,
                                       final @NonNull Context context,
                                       final @NonNull String tag,
                                       final @NonNull String dealerOSSId,
                                       final @NonNull String dealerOssPilotFlag,
                                       final @NonNull String query,
                                       final @NonNull FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException> callback) {
        // Fetches or reuses the token first. The search request is built only after a token is
        // available, through the success branch below.
        getOSSCredentials(environment, context, tag, dealerOSSId, dealerOssPilotFlag, new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
            // Forwards the credential step's start as the caller's only start. The Finish method's
            // network start is empty so that start is not reported twice.
            @Override public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            // Continues with the token. The caller's success or failure and complete come from the
            // search request, not from this step.
            @Override public void success(final OSSCredentials credentials) {
                getCustomerListByQueryFinish(environment,
                                             context,
                                             tag,
                                             query,
                                             credentials,
                                             dealerOSSId,
                                             dealerOssPilotFlag,
                                             callback);
            }

            // When the token cannot be obtained, the failure is passed on unchanged. complete is
            // also called here, because the Finish method that would normally call it never runs.
            @Override public void failure(FCAClientException clientException) {
                if (callback != null) {
                    callback.failure(clientException);
                    callback.complete();
                }
            }

            // Empty on purpose: getOSSCredentials calls this complete right after success.
            // Forwarding it would finish the caller before the search response arrives.
            @Override public void complete() {

            }
        });
    }

    private void getCustomerListByQueryFinish(final int environment,
                                       final @NonNull Context context,
                                       final @NonNull String tag,
                                       final @NonNull String query,
                                       final @NonNull OSSCredentials credentials,
                                       final @NonNull String dealerOSSId,
                                       final @NonNull String dealerOssPilotFlag,
                                       final @NonNull FCAAsyncCallback<OSSCustomerPreviewList, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_search))
                .appendQueryParameter(
                        resources.getString(R.string.endpoint_oss_catalog_method_search_parameter_query),
                        query);

        final String url = builder.build().toString();
        // A GET that carries the bearer header from buildOSSRequestHeaders, and the given tag so
        // cancelAllRequests can cancel it.
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    // Empty because the caller's start was already sent by the credential step.
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        // With no callback to report to, the response is simply dropped without
                        // being parsed.
                        if (callback == null) {
                            return;
                        }
                        final Gson gson = new Gson();
                        OSSCustomerPreviewList list = null;
                        try {
                            // A body that is empty parses to null and is passed to success as
                            // null, not reported as a failure.
                            list = gson.fromJson(clientResponse.getBody(), OSSCustomerPreviewList.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            // Reports code 9 with the raw body as the message when the response is
                            // not valid JSON for OSSCustomerPreviewList.
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(list);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            // A network error reports code -1. This is the same mapping used by
                            // most Finish methods, but not by getMatchedCustomerFinish.
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }
    // </editor-fold>

    // <editor-fold desc="Verification methods">

    public void verifyUserByPhoneAndLastNameFromOSSLink(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull String lastName,
            final @NonNull String phone,
            final @NonNull OSSLink verificationLink,
            final @NonNull FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException> callback) {
        // Requires the link's rel to be exactly the customer-verify rel string. A null or
        // different rel throws IllegalArgumentException synchronously, before the token is fetched
        // and before the caller's start fires, so callers must be ready to catch it.
        if (verificationLink.getRel() == null
                || !verificationLink.getRel().equals("http://api.dealer-fx.com/docs/rels/customer-verify")) {
            throw new IllegalArgumentException("Not the correct OSS Link! rel must equal http://api.dealer-fx.com/docs/rels/customer-verify");
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        // This variant sends the phone and last name as two typed pairs: each
                        // value is followed by the type string the request uses ("byPhone" and
                        // "byLastName").
                        OSSVerifyUserRequest verifyUserRequest = new OSSVerifyUserRequest(phone, "byPhone", lastName, "byLastName");
                        final String jsonBody = new Gson().toJson(verifyUserRequest);
                        // Only the request JSON differs between the four verify methods. They all
                        // post through verifyUserByJsonAndOSSLink using the same link and token.
                        verifyUserByJsonAndOSSLink(context, tag, jsonBody, verificationLink, credentials, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Verifies a user by VIN and phone number. It uses the same rel check, token step and callback
    // forwarding as the other verify methods.
    public void verifyUserByPhoneFromOSSLink(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull String vin,
            final @NonNull String phone,
            final @NonNull OSSLink verificationLink,
            final @NonNull FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException> callback) {
        // Rejects a null rel or any rel other than customer-verify with IllegalArgumentException.
        // No callback is invoked in that case.
        if (verificationLink.getRel() == null
                || !verificationLink.getRel().equals("http://api.dealer-fx.com/docs/rels/customer-verify")) {
            throw new IllegalArgumentException("Not the correct OSS Link! rel must equal http://api.dealer-fx.com/docs/rels/customer-verify");
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        // VIN comes first with "byVin", then phone with "byPhone". The pair order
                        // matches the OSSVerifyUserRequest constructor arguments as called here.
                        OSSVerifyUserRequest request = new OSSVerifyUserRequest(vin, "byVin", phone, "byPhone");
                        final String jsonBody = new Gson().toJson(request);
                        verifyUserByJsonAndOSSLink(context, tag, jsonBody, verificationLink, credentials, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Verifies a user by e-mail and last name. It uses the same flow as the phone and last-name
    // variant, differing only in the two values sent.
    public void verifyUserByEmailAndLastNameFromOSSLink(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull String lastName,
            final @NonNull String userEmail,
            final @NonNull OSSLink verificationLink,
            final @NonNull FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException> callback) {
        // The same customer-verify rel requirement applies here. A wrong link fails fast by
        // throwing, not through the callback.
        if (verificationLink.getRel() == null
                || !verificationLink.getRel().equals("http://api.dealer-fx.com/docs/rels/customer-verify")) {
            throw new IllegalArgumentException("Not the correct OSS Link! rel must equal http://api.dealer-fx.com/docs/rels/customer-verify");
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        // The e-mail goes first with "byEmail", then the last name with
                        // "byLastName".
                        OSSVerifyUserRequest verifyUserRequest = new OSSVerifyUserRequest(userEmail, "byEmail", lastName, "byLastName");
                        final String jsonBody = new Gson().toJson(verifyUserRequest);
                        verifyUserByJsonAndOSSLink(context, tag, jsonBody, verificationLink, credentials, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Verifies a user by VIN and e-mail. It uses the same validation and credential flow as the
    // other three verify methods.
    public void verifyUserByEmailFromOSSLink(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull String vin,
            final @NonNull String userEmail,
            final @NonNull OSSLink verificationLink,
            final @NonNull FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException> callback) {
        // Throws IllegalArgumentException for a null or different rel, before any network
        // activity.
        if (verificationLink.getRel() == null
                || !verificationLink.getRel().equals("http://api.dealer-fx.com/docs/rels/customer-verify")) {
            throw new IllegalArgumentException("Not the correct OSS Link! rel must equal http://api.dealer-fx.com/docs/rels/customer-verify");
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        // VIN with "byVin" comes first, followed by the e-mail with "byEmail".
                        OSSVerifyUserRequest request = new OSSVerifyUserRequest(vin, "byVin", userEmail, "byEmail");
                        final String jsonBody = new Gson().toJson(request);
                        verifyUserByJsonAndOSSLink(context, tag, jsonBody, verificationLink, credentials, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Posts the prepared JSON to the link's href exactly as the server supplied it. For link-based
    // calls like this, the host comes from the href, and the environment and pilot flag only
    // affect which token endpoint was used. The response is parsed into OSSVerifyUserResponse. A
    // parse error maps to code 9 and a network error to code -1.
    private void verifyUserByJsonAndOSSLink(final @NonNull Context context,
                                            final @NonNull String tag,
                                            final @NonNull String jsonBody,
                                            final @NonNull OSSLink verificationLink,
                                            final @NonNull OSSCredentials credentials,
                                            final @NonNull FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException> callback) {
        final String url = verificationLink.getHref();
        VolleyRESTClient.postStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                jsonBody,
                null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        final Gson gson = new Gson();
                        OSSVerifyUserResponse verifyUserResponse = null;

                        try {
                            // An empty body gives null, which is passed to success unchanged.
                            verifyUserResponse = gson.fromJson(clientResponse.getBody(), OSSVerifyUserResponse.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(verifyUserResponse);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }
    // </editor-fold>

    // <editor-fold desc="Vehicle methods">

    /**
     * Retrieves a single vehicle record found by vehicle identification number.
     * @param context The Android Context used to load resources.
     * @param tag The tag for this method used for canceling requests, or determining responses.
     * @param dealerOSSId
     * @param vin The vehicle identification number for the OSSVehicle.
     */
    public void getVehicleInfoByVIN(
                                    final int environment,
                                    final @NonNull Context context,
                                    final @NonNull String tag,
                                    final @NonNull String dealerOSSId,
                                    final @NonNull String dealerOssPilotFlag,
                                    final @NonNull String vin,
                                    final @NonNull FCAAsyncCallback<OSSVehicle,FCAClientException> callback) {
        // Gets the token, then looks up one vehicle by VIN in the catalog. The caller's start
        // comes from the credential step, and success, failure and complete come from the vehicle
        // request.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    // The VIN, environment and pilot flag are passed on so the Finish method can
                    // build the catalog URL on the matching host.
                    @Override public void success(final OSSCredentials credentials) {
                        getVehicleInfoByVINFinish(
                                environment,
                                context,
                                tag,
                                vin,
                                credentials,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                callback
                        );
                    }

                    // A token failure ends the call here with failure and complete, and no vehicle
                    // request is sent.
                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    private void getVehicleInfoByVINFinish(
                                           final int environment,
                                           final @NonNull Context context,
                                           final @NonNull String tag,
                                           final @NonNull String vin,
                                           final @NonNull OSSCredentials credentials,
                                           final @NonNull String dealerOSSId,
                                           final @NonNull String dealerOssPilotFlag,
                                           final @NonNull FCAAsyncCallback<OSSVehicle,FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_vehicles))
                .appendPath(vin);

        final String url = builder.build().toString();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        OSSVehicle vehicle = null;
                        try {
                            // Uses OSSVehicle's own deserialize method instead of a plain Gson
                            // mapping. getSpecificCarModelInformationFinish uses plain Gson for
                            // the same type, so the two lookups may fill the object differently.
                            vehicle = OSSVehicle.deserialize(clientResponse.getBody());
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        // Success receives whatever deserialize returned.
                        callback.success(vehicle);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    /**
     * Get a car model by using the OSSLink object.
     *
     * @param context
     * @param tag
     * @param modelLink
     * @param callback
     */
    public void getVehicleModelInfoFromOSSLink(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSLink modelLink,
            final @NonNull FCAAsyncCallback<OSSVehicleModel, FCAClientException> callback) {

        // Only a link whose rel is exactly the car-model rel is accepted. Anything else throws
        // IllegalArgumentException synchronously, before the token step.
        if (modelLink.getRel() == null
                || !modelLink.getRel().equals("http://api.dealer-fx.com/docs/rels/car-model")) {
            throw new IllegalArgumentException("Not the correct OSS Link! rel must equal http://api.dealer-fx.com/docs/rels/car-model");
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    // Fetches the model from the link after the token is ready. The link's href
                    // decides the host.
                    @Override public void success(final OSSCredentials credentials) {
                        getVehicleModelInfoFromOSSLinkFinish(context, tag, modelLink, credentials, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // GETs the model link's href as given, with the bearer header, and maps the JSON to
    // OSSVehicleModel with a default Gson. Parse errors become code 9 carrying the raw body, and
    // network errors become code -1.
    private void getVehicleModelInfoFromOSSLinkFinish(final @NonNull Context context,
                                                      final @NonNull String tag,
                                                      final @NonNull OSSLink modelLink,
                                                      final @NonNull OSSCredentials credentials,
                                                      final @NonNull FCAAsyncCallback<OSSVehicleModel, FCAClientException> callback) {
        final String url = modelLink.getHref();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        final Gson gson = new Gson();
                        OSSVehicleModel model = null;

                        try {
                            // Unknown JSON fields are ignored by default Gson, and missing ones
                            // keep the model's default values.
                            model = gson.fromJson(clientResponse.getBody(), OSSVehicleModel.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(model);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }
    // </editor-fold>

    // <editor-fold desc="Service methods">

    /**
     * Retrieves the service collection behind the supplied OSS link.
     * @param context
     * @param tag
     * @param servicesLink
     * @param mileage
     */
    public void getVehicleServicesCollectionFromOSSLink(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSLink servicesLink,
            final int mileage,
            final @NonNull FCAAsyncCallback<OSSServiceCollection,FCAClientException> callback) {

        // Accepts any one of three collection rels: repair, required or recommended services. A
        // null rel or any other rel throws IllegalArgumentException synchronously, so one method
        // serves all three service lists.
        if (servicesLink.getRel() == null || (
                !servicesLink.getRel().equals("http://api.dealer-fx.com/docs/rels/repair-service-collection") &&
                !servicesLink.getRel().equals("http://api.dealer-fx.com/docs/rels/required-service-collection") &&
                !servicesLink.getRel().equals("http://api.dealer-fx.com/docs/rels/recommended-service-collection"))) {
            // The message lists all three accepted rel values, to show which links the method can
            // follow.
            throw new IllegalArgumentException("Not the correct OSS Link! rel must equal one of" +
                    "http://api.dealer-fx.com/docs/rels/repair-service-collection, " +
                    "http://api.dealer-fx.com/docs/rels/required-service-collection, or " +
                    "http://api.dealer-fx.com/docs/rels/recommended-service-collection");
        }
        // The token is fetched before the mileage is inserted into the link. Inserting the mileage
        // needs only string resources, so it is done in the Finish method.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(final OSSCredentials credentials) {
                        getVehicleServicesCollectionFromOSSLinkFinish(
                                context,
                                tag,
                                servicesLink,
                                mileage,
                                credentials,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Fetches a service collection from the link's href. Before sending, it fills in a mileage
    // placeholder if the href contains one. The parsed collection is built by a custom
    // deserializer that is given the original link.
    private void getVehicleServicesCollectionFromOSSLinkFinish(
                                                               final @NonNull Context context,
                                                               final @NonNull String tag,
                                                               final @NonNull OSSLink servicesLink,
                                                               final int mileage,
                                                               final @NonNull OSSCredentials credentials,
                                                               final @NonNull FCAAsyncCallback<OSSServiceCollection,FCAClientException> callback) {

        final Resources resources = context.getResources();
        // The href is copied into a local variable so the placeholder replacement below does not
        // change the caller's OSSLink.
        String href = servicesLink.getHref();
        // The search text comes from a resource. If the href does not contain it, the mileage
        // argument is ignored and the href is requested unchanged.
        final String searchMileage = resources.getString(R.string.oss_service_collection_mileage_search);
        // Put the vehicle mileage into the link when it has a mileage placeholder
        if (href.contains(searchMileage)) {
            // US locale is so that we DO NOT need to worry about locale-based number formatting
            final String formattedMileage = String.format(Locale.US, "%d", mileage);
            // The formatted mileage goes into the format resource's placeholder. For example, a
            // mileage of 45000 becomes "45000": %d adds no grouping separators, so it is never
            // "45,000". Negative values keep their minus sign.
            final String replace = String.format(resources.getString(R.string.oss_service_collection_mileage_format), formattedMileage);
            // String.replace substitutes every occurrence of the search text, not just the first.
            href = href.replace(searchMileage, replace);
        }
        final String url = href;
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        final GsonBuilder builder = new GsonBuilder();

                        // The deserializer is given the link the collection was requested from.
                        final OSSServiceCollection.Deserializer deserializer = new OSSServiceCollection.Deserializer(servicesLink);
                        // The deserializer is registered only for OSSServiceCollection, so every
                        // other type in the response uses default Gson mapping.
                        builder.registerTypeAdapter(OSSServiceCollection.class, deserializer);

                        final Gson gson = builder.create();
                        OSSServiceCollection serviceCollection = null;

                        try {
                            // The deserializer object is built with servicesLink in this response
                            // handler, so each response gets its own deserializer for the link it
                            // came from.
                            serviceCollection = gson.fromJson(clientResponse.getBody(), OSSServiceCollection.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(serviceCollection);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Asks the server to price a set of selected services. It fetches the token first, then posts
    // the whole OSSSelectedServicesMerged object to the catalog's appointment-summary path.
    // Callback forwarding is the same as in the other public methods: start from the credential
    // step, and the rest from the POST.
    public void getAppointmentServicesPriceSummary(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSSelectedServicesMerged services,
            final @NonNull FCAAsyncCallback<OSSServicesPriceSummary, FCAClientException> callback) {
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    // The environment and pilot flag are passed on, because this URL is built from
                    // resources and is not taken from a server link.
                    @Override public void success(OSSCredentials credentials) {
                        getAppointmentServicesPriceSummaryFinish(
                                environment,
                                context,
                                tag,
                                services,
                                credentials,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    private void getAppointmentServicesPriceSummaryFinish(
                                                          final int environment,
                                                          final @NonNull Context context,
                                                          final @NonNull String tag,
                                                          final @NonNull OSSSelectedServicesMerged services,
                                                          final @NonNull OSSCredentials credentials,
                                                          final @NonNull String dealerOSSId,
                                                          final @NonNull String dealerOssPilotFlag,
                                                          final @NonNull FCAAsyncCallback<OSSServicesPriceSummary, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_appointment_summary));
        final String url = builder.build().toString();
        final Gson gson = new Gson();
        // Unlike the department lookup, the entire merged object is serialized here, not just its
        // services list.
        final String body = gson.toJson(services);
        // A POST with the bearer header. The response is parsed with its own Gson instance in the
        // success handler.
        VolleyRESTClient.postStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                body,
                null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        final Gson gson = new Gson();
                        OSSServicesPriceSummary summary = null;

                        try {
                            summary = gson.fromJson(clientResponse.getBody(), OSSServicesPriceSummary.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(summary);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // </editor-fold>

    // <editor-fold desc="Department methods">

    public void getDealerDepartmentForServices(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSSelectedServicesMerged services,
            final @NonNull FCAAsyncCallback<OSSDealerDepartment, FCAClientException> callback) {
        // Finds the dealer department that handles the selected services. It fetches the token,
        // then posts the services list to the current dealer's departments path.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(final OSSCredentials credentials) {
                        getDealerDepartmentForServicesFinish(
                                environment,
                                context,
                                tag,
                                services,
                                credentials,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    private void getDealerDepartmentForServicesFinish(
                                                      final int environment,
                                                      final @NonNull Context context,
                                                      final @NonNull String tag,
                                                      final @NonNull OSSSelectedServicesMerged services,
                                                      final @NonNull OSSCredentials credentials,
                                                      final @NonNull String dealerOSSId,
                                                      final @NonNull String dealerOssPilotFlag,
                                                      final @NonNull FCAAsyncCallback<OSSDealerDepartment, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_path_dealers))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_path_current))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_departments));

        final String url = builder.build().toString();

        // This Gson instance is created once here and is used both to serialize the request and,
        // inside the response handler, to parse the department.
        final Gson gson = new Gson();

        final String body;
        // Only the inner services list is sent. If the object or its list is null, the body is
        // "[]", the Gson form of an empty ArrayList, so the request always carries a JSON array.
        if (services != null && services.getServices() != null) {
            body = gson.toJson(services.getServices());
        } else {
            body = gson.toJson(new ArrayList<Object>());
        }

        VolleyRESTClient.postStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                body,
                null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        OSSDealerDepartment department = null;

                        try {
                            // Parses with the same captured Gson. A parse error reports code 9
                            // with the raw body.
                            department = gson.fromJson(clientResponse.getBody(), OSSDealerDepartment.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(department);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }
    // </editor-fold>

    // <editor-fold desc="Transportation, Advisor, and Time Segment methods">

    public void getDealerTransportationOptionsFromOSSLink(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSLink transportationLink,
            final @NonNull FCAAsyncCallback<OSSTransportationCollection, FCAClientException> callback) {
        // Needs the department transportation-option collection rel exactly. Any other rel, or
        // null, throws IllegalArgumentException before the token step and before the caller's
        // start.
        if (transportationLink.getRel() == null
                || !transportationLink.getRel().equals("http://api.dealer-fx.com/docs/rels/department-transportation-option-collection")) {
            throw new IllegalArgumentException("Not the correct OSS Link! rel must equal http://api.dealer-fx.com/docs/rels/department-transportation-option-collection");
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    // After the token is ready, fetches the transportation options from the link.
                    // The environment is only needed for the token endpoint.
                    @Override public void success(OSSCredentials credentials) {
                        getDealerTransportationOptionsFromOSSLinkFinish(context, tag, transportationLink, credentials, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // GETs the transportation link's href unchanged, with the bearer header, and maps the body to
    // OSSTransportationCollection. A parse failure becomes code 9 with the raw body, and a network
    // failure becomes code -1.
    private void getDealerTransportationOptionsFromOSSLinkFinish(
                                                                 final @NonNull Context context,
                                                                 final @NonNull String tag,
                                                                 final @NonNull OSSLink transportationLink,
                                                                 final @NonNull OSSCredentials credentials,
                                                                 final @NonNull FCAAsyncCallback<OSSTransportationCollection, FCAClientException> callback) {
        final String url = transportationLink.getHref();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        final Gson gson = new Gson();
                        OSSTransportationCollection collection = null;

                        try {
                            // An empty body gives null from Gson, which is then passed to success.
                            collection = gson.fromJson(clientResponse.getBody(), OSSTransportationCollection.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(collection);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }


    // Lists a department's service advisors from a server-supplied link. It has the same shape as
    // the transportation lookup: rel check, token, then a GET of the href.
    public void getDealerAdvisorsFromOSSLink(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSLink advisorsLink,
            final @NonNull FCAAsyncCallback<OSSAdvisorCollection, FCAClientException> callback) {
        // Only the service-advisor collection rel is accepted. A wrong or null rel throws
        // synchronously instead of reaching the callback.
        if (advisorsLink.getRel() == null
                || !advisorsLink.getRel().equals("http://api.dealer-fx.com/docs/rels/service-advisor-collection")) {
            throw new IllegalArgumentException("Not the correct OSS Link! rel must equal http://api.dealer-fx.com/docs/rels/service-advisor-collection");
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        getDealerAdvisorsFromOSSLinkFinish(context, tag, advisorsLink, credentials, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // GETs the advisor link's href with the bearer header and maps the response to
    // OSSAdvisorCollection with default Gson settings.
    private void getDealerAdvisorsFromOSSLinkFinish(
                                                    final @NonNull Context context,
                                                    final @NonNull String tag,
                                                    final @NonNull OSSLink advisorsLink,
                                                    final @NonNull OSSCredentials credentials,
                                                    final @NonNull FCAAsyncCallback<OSSAdvisorCollection, FCAClientException> callback) {
        final String url = advisorsLink.getHref();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        final Gson gson = new Gson();
                        OSSAdvisorCollection collection = null;

                        try {
                            // Parse errors become code 9 carrying the raw body, and an empty body
                            // becomes a null success value.
                            collection = gson.fromJson(clientResponse.getBody(), OSSAdvisorCollection.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(collection);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }


    // Fetches the open time segments for a service department. An optional start and end date
    // narrow the range. Both dates are marked @Nullable: a range is applied only when both are
    // given.
    public void getDealerTimeSegmentsFromOSSLink(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSLink timeLink,
            final @Nullable Date startDate,
            final @Nullable Date endDate,
            final @NonNull FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException> callback) {
        // Requires the department time-segment collection rel. This is a different rel from the
        // advisor time-segment rel that getAdvisorTimeSegmentsFromOSSLink checks.
        if (timeLink.getRel() == null
                || !timeLink.getRel().equals("http://api.dealer-fx.com/docs/rels/service-department-time-segment-collection")) {
            throw new IllegalArgumentException("Not the correct OSS Link! rel must equal http://api.dealer-fx.com/docs/rels/service-department-time-segment-collection");
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    // The dates are passed on unchanged, and the Finish method decides whether to
                    // put them into the URL.
                    @Override public void success(OSSCredentials credentials) {
                        getDealerTimeSegmentsFromOSSLinkFinish(context, tag, timeLink, startDate, endDate, credentials, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Rewrites the link's href with the date range, when one is given, and GETs the result.
    // Response dates are parsed with OSSDate.DeserializerFull.
    private void getDealerTimeSegmentsFromOSSLinkFinish(
                                                        final @NonNull Context context,
                                                        final @NonNull String tag,
                                                        final @NonNull OSSLink timeLink,
                                                        final @Nullable Date startDate,
                                                        final @Nullable Date endDate,
                                                        final @NonNull OSSCredentials credentials,
                                                        final @NonNull FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException> callback) {
        final Resources resources = context.getResources();
        String url = timeLink.getHref();
        // Both dates must be non-null for any rewriting. If either is null, the href is sent as
        // received, with its placeholders left in place.
        if (startDate != null && endDate != null) {
            // Both dates are formatted with OSSDate's simple format, so the URL uses that date
            // text and not the full date-time form used in response parsing.
            final String start = OSSDate.getFormatSimple().format(startDate);
            final String end = OSSDate.getFormatSimple().format(endDate);
            final String startDateSearch = resources.getString(R.string.oss_time_segment_start_date_search);
            final String endDateSearch = resources.getString(R.string.oss_time_segment_end_date_search);
            final String opscodeSearch = resources.getString(R.string.oss_time_segment_opscode_search);
            final String codeSearch = resources.getString(R.string.oss_time_segment_code_search);
            final String startDateReplace = String.format(resources.getString(R.string.oss_time_segment_start_date_format), start);
            final String endDateReplace = String.format(resources.getString(R.string.oss_time_segment_end_date_format), end);
            // The replacements run in order. The start and end placeholders receive their
            // formatted dates, and the opscode and code placeholders are removed by replacing them
            // with empty strings. Each replace covers every occurrence of its search text.
            url = url.replace(startDateSearch, startDateReplace)
                    .replace(endDateSearch, endDateReplace)
                    .replace(opscodeSearch, "")
                    .replace(codeSearch, "");
        }
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(final StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        final GsonBuilder builder = new GsonBuilder();
                        // The Date adapter is needed because the segment JSON carries date-times
                        // in OSSDate's full format, which default Gson would not parse into Date
                        // fields.
                        builder.registerTypeAdapter(Date.class, new OSSDate.DeserializerFull());
                        final Gson gson = builder.create();
                        OSSTimeSegmentCollection collection = null;

                        try {
                            collection = gson.fromJson(clientResponse.getBody(), OSSTimeSegmentCollection.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(collection);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }


    // Fetches time segments for one department member (advisor) instead of the whole department.
    // Apart from the rel it accepts, its flow is the same as getDealerTimeSegmentsFromOSSLink.
    public void getAdvisorTimeSegmentsFromOSSLink(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSLink timeLink,
            final @Nullable Date startDate,
            final @Nullable Date endDate,
            final @NonNull FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException> callback) {
        // Needs the member time-segment collection rel. Passing a department-level time link here
        // throws IllegalArgumentException.
        if (timeLink.getRel() == null
                || !timeLink.getRel().equals("http://api.dealer-fx.com/docs/rels/service-department-member-time-segment-collection")) {
            throw new IllegalArgumentException("Not the correct OSS Link! rel must equal http://api.dealer-fx.com/docs/rels/service-department-member-time-segment-collection");
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        // The dates are passed on, and the Finish method fills them into the link
                        // when both are present.
                        getAdvisorTimeSegmentsFromOSSLinkFinish(context, tag, timeLink, startDate, endDate, credentials, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Uses the same placeholder rewriting and the same full-date parsing as the department
    // version, so any change to the date format or placeholders must be made in both methods.
    private void getAdvisorTimeSegmentsFromOSSLinkFinish(
                                                         final @NonNull Context context,
                                                         final @NonNull String tag,
                                                         final @NonNull OSSLink timeLink,
                                                         final @Nullable Date startDate,
                                                         final @Nullable Date endDate,
                                                         final @NonNull OSSCredentials credentials,
                                                         final @NonNull FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException> callback) {
        final Resources resources = context.getResources();
        String url = timeLink.getHref();
        // When only one date is given, no rewriting happens at all, and the link is requested with
        // its placeholders as the server wrote them.
        if (startDate != null && endDate != null) {
            final String start = OSSDate.getFormatSimple().format(startDate);
            final String end = OSSDate.getFormatSimple().format(endDate);
            final String startDateSearch = resources.getString(R.string.oss_time_segment_start_date_search);
            final String endDateSearch = resources.getString(R.string.oss_time_segment_end_date_search);
            final String opscodeSearch = resources.getString(R.string.oss_time_segment_opscode_search);
            final String codeSearch = resources.getString(R.string.oss_time_segment_code_search);
            final String startDateReplace = String.format(resources.getString(R.string.oss_time_segment_start_date_format), start);
            final String endDateReplace = String.format(resources.getString(R.string.oss_time_segment_end_date_format), end);
            url = url.replace(startDateSearch, startDateReplace)
                    .replace(endDateSearch, endDateReplace)
                    .replace(opscodeSearch, "")
                    .replace(codeSearch, "");
        }
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(final StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        final GsonBuilder builder = new GsonBuilder();
                        // Date fields in the collection are read through OSSDate.DeserializerFull,
                        // and everything else uses default mapping.
                        builder.registerTypeAdapter(Date.class, new OSSDate.DeserializerFull());
                        final Gson gson = builder.create();
                        OSSTimeSegmentCollection collection = null;

                        try {
                            collection = gson.fromJson(clientResponse.getBody(), OSSTimeSegmentCollection.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(collection);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // </editor-fold>

    // <editor-fold desc="Appointment methods">

    // PUT
    public void updateAppointment(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull String departmentId,
            final @NonNull OSSBookApptRequest appointment,
            final @NonNull String appointmentId,
            final @NonNull FCAAsyncCallback<OSSApptInfo, FCAClientException> callback) {
        // Replaces an existing appointment with a PUT. It fetches the token, then sends the full
        // request object to the appointment's URL under the given department.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        // The Finish method takes the appointment, department ID and appointment
                        // ID in that order, which differs from this method's parameter order. Keep
                        // the arguments matched by name when editing.
                        updateAppointmentFinish(
                                environment,
                                context,
                                tag,
                                credentials,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                appointment,
                                departmentId,
                                appointmentId,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // PUTs to the catalog's dealers/current/departments/departmentId/appointments/appointmentId
    // path and parses the reply with OSSApptInfo.deserialize. Both IDs are appended as single
    // encoded path segments.
    private void updateAppointmentFinish(
             final int environment,
             final @NonNull Context context,
             final @NonNull String tag,
             final @NonNull OSSCredentials credentials,
             final @NonNull String dealerOSSId,
             final @NonNull String dealerOssPilotFlag,
             final @NonNull OSSBookApptRequest appointment,
             final @NonNull String departmentId,
             final @NonNull String appointmentId,
             final @NonNull FCAAsyncCallback<OSSApptInfo, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_path_dealers))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_path_current))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_departments))
                .appendPath(departmentId)
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_appointments))
                .appendPath(appointmentId);

        final String url = builder.build().toString();
        // Dates are written in OSSDate's full format, and vehicles go through
        // OSSVehicle.Serializer. The booking path uses the same two adapters, so updates and
        // bookings send the same JSON shape.
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new OSSDate.SerializerFull());
        gsonBuilder.registerTypeAdapter(OSSVehicle.class, new OSSVehicle.Serializer());
        final Gson gson = gsonBuilder.create();
        final String body = gson.toJson(appointment);
        // A PUT with the bearer header. The last null argument is passed the same way as in every
        // POST here.
        VolleyRESTClient.putStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                body,
                null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        // Unlike most handlers, this one parses the response even when callback is
                        // null, and only checks callback before reporting.
                        OSSApptInfo apptInfo = null;
                        try {
                            apptInfo = OSSApptInfo.deserialize(clientResponse.getBody());
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            if (callback != null) {
                                callback.failure(new FCAClientException(
                                        9,
                                        clientResponse.getBody(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.success(apptInfo);
                            callback.complete();
                        }
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    /**
     * request params match OSSBookApptRequest model
     * if no transportation option is set, an empty OSSTransportation model is sent
     *
     * @param context
     * @param tag - the request tag to allow for request cancellation
     * @param editApptLink - the appointment link
     * @param callback
     */
    public void bookAppointmentFromOSSLink(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull OSSLink editApptLink,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSBookApptRequest apptRequest,
            final @NonNull FCAAsyncCallback<OSSApptInfo, FCAClientException> callback) {
        // Requires the appointment-collection rel. A wrong or null rel throws synchronously, and
        // none of the request object's fields are changed in that case.
        if (editApptLink.getRel() == null
                || !editApptLink.getRel().equals("http://api.dealer-fx.com/docs/rels/appointment-collection")) {
            throw new IllegalArgumentException("Not the correct OSS Link! rel must equal http://api.dealer-fx.com/docs/rels/appointment-collection");
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        // The original request object is passed on, so the transportation default
                        // set in the Finish method changes the caller's object.
                        bookAppointmentFromOSSLinkFinish(context, tag, editApptLink, credentials, apptRequest, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Posts a new appointment to the collection link's href. The request is serialized with the
    // full date format and the vehicle serializer, and the reply is parsed with
    // OSSApptInfo.deserialize.
    private void bookAppointmentFromOSSLinkFinish(
                                                  final @NonNull Context context,
                                                  final @NonNull String tag,
                                                  final @NonNull OSSLink editApptLink,
                                                  final @NonNull OSSCredentials credentials,
                                                  final @NonNull OSSBookApptRequest apptRequest,
                                                  final @NonNull FCAAsyncCallback<OSSApptInfo, FCAClientException> callback) {
        // When no transportation option is set, an empty OSSTransportation is put on the caller's
        // own request object before serializing. The caller sees the change after this call.
        if (apptRequest.getTransportationOption() == null) {
            apptRequest.setTransportation(new OSSTransportation());
        }
        // The adapters are registered before create, so the Gson built here writes dates and
        // vehicles in the forms the appointment endpoints receive on update.
        final GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new OSSDate.SerializerFull());
        builder.registerTypeAdapter(OSSVehicle.class, new OSSVehicle.Serializer());
        final Gson gson = builder.create();
        final String body = gson.toJson(apptRequest);

        // The URL is the link's href exactly as the server supplied it, so the host does not
        // depend on the environment argument.
        final String url = editApptLink.getHref();
        ArrayMap<String, String> headers = buildOSSRequestHeaders(context, credentials);
        // The headers are built into a local first and then passed the same way as in every other
        // call.
        VolleyRESTClient.postStringHeaders(
                tag,
                context,
                url,
                headers,
                body,
                null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        OSSApptInfo apptInfo = null;
                        try {
                            // A parse failure reports code 9 with the raw body.
                            apptInfo = OSSApptInfo.deserialize(clientResponse.getBody());
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(apptInfo);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    public void getAllAppointmentsForVIN(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull String vin,
            final @NonNull FCAAsyncCallback<ArrayList<OSSApptInfo>, FCAClientException> callback) {
        // Lists all appointments for a VIN. It fetches the token, then sends a GET under the
        // catalog vehicle path. The results come back sorted by scheduled time.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        // The VIN, environment and pilot flag are passed on so the Finish method
                        // can build the host and path.
                        getAllAppointmentsForVinFinish(
                                environment,
                                context,
                                tag,
                                vin,
                                credentials,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // This Finish method is public, unlike the others. A caller that already holds a token can
    // call it directly and skip the token step, but then the caller's start is never triggered.
    public void getAllAppointmentsForVinFinish(
                                               final int environment,
                                               final @NonNull Context context,
                                               final @NonNull String tag,
                                               final @NonNull String vin,
                                               final @NonNull OSSCredentials credentials,
                                               final @NonNull String dealerOSSId,
                                               final @NonNull String dealerOssPilotFlag,
                                               final @NonNull FCAAsyncCallback<ArrayList<OSSApptInfo>, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        // Path: catalog-segment/vehicles-segment/VIN/appointments-segment. It reuses the
        // single-vehicle URL and adds the appointments segment after it.
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_vehicles))
                .appendPath(vin)
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_appointments));

        final String url = builder.build().toString();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        ArrayList<OSSApptInfo> list = null;
                        try {
                            // OSSApptInfo.deserializeList turns the body into an ArrayList.
                            // Malformed JSON is reported as code 9 with the raw body.
                            list = OSSApptInfo.deserializeList(clientResponse.getBody());
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            if (callback != null) {
                                callback.failure(new FCAClientException(
                                        9,
                                        clientResponse.getBody(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        if (callback != null) {
                            // Sorts the list in place, in ascending order of scheduled time, by
                            // the natural compareTo of the value getScheduledTime returns. For
                            // example, appointments at 10:00, 08:30 and 14:00 come back as 08:30,
                            // 10:00, 14:00. The sort is stable, so equal times keep their server
                            // order.
                            Collections.sort(list, new Comparator<OSSApptInfo>() {
                                @Override public int compare(OSSApptInfo o1, OSSApptInfo o2) {
                                    return o1.getScheduledTime().compareTo(o2.getScheduledTime());
                                }
                            });
                            callback.success(list);
                            callback.complete();
                        }
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    public void getAppointmentInfo(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSLink appointmentLink,
            final @NonNull FCAAsyncCallback<OSSApptInfo, FCAClientException> callback) {
        // A null link is reported through the callback, not thrown: start, a code 6 failure and
        // complete fire synchronously, and no token is requested.
        if (appointmentLink == null) {
            if (callback != null) {
                callback.start();
                callback.failure(new FCAClientException(
                        6,
                        "Invalid appointment link",
                        null
                ));
                callback.complete();
            }
            return;
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        // After the token is ready, fetches the appointment from the link's href.
                        getAppointmentInfoFinish(context, tag, appointmentLink, credentials, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // GETs the appointment link's href with the bearer header and parses the reply with
    // OSSApptInfo.deserialize. Both the parse and the reporting are guarded separately for a null
    // callback.
    private void getAppointmentInfoFinish(
                                          final @NonNull Context context,
                                          final @NonNull String tag,
                                          final @NonNull OSSLink appointmentLink,
                                          final @NonNull OSSCredentials credentials,
                                          final @NonNull FCAAsyncCallback<OSSApptInfo, FCAClientException> callback) {
        final String url = appointmentLink.getHref();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        OSSApptInfo apptInfo = null;
                        try {
                            // Parsing happens before the null-callback check, so a malformed body
                            // is detected even when no one is listening.
                            apptInfo = OSSApptInfo.deserialize(clientResponse.getBody());
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            if (callback != null) {
                                callback.failure(new FCAClientException(
                                        9,
                                        clientResponse.getBody(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.success(apptInfo);
                            callback.complete();
                        }
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    public void deleteAppointment(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSApptInfo ossApptInfo,
            final @NonNull FCAAsyncCallback<OSSApptInfo, FCAClientException> callback) {
        // An appointment without its own link cannot be addressed. start, a code 6 failure and
        // complete then fire synchronously, and no token or delete request is made.
        if (ossApptInfo.getAppointmentLink() == null) {
            if (callback != null) {
                callback.start();
                callback.failure(new FCAClientException(
                        6,
                        "OSSApptInfo object missing self link",
                        null
                ));
                callback.complete();
            }
            return;
        }
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        // The whole OSSApptInfo is passed on, and the Finish method reads the URL
                        // from its appointment link.
                        deleteAppointmentFinish(context, tag, ossApptInfo, credentials, callback);
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Sends a DELETE to the appointment's own link with the bearer header, then parses the
    // response as an OSSApptInfo describing the deleted appointment.
    private void deleteAppointmentFinish(
                                         final @NonNull Context context,
                                         final @NonNull String tag,
                                         final @NonNull OSSApptInfo ossApptInfo,
                                         final @NonNull OSSCredentials credentials,
                                         final @NonNull FCAAsyncCallback<OSSApptInfo, FCAClientException> callback) {
        // The link was checked for null in deleteAppointment, so reaching here needs that check to
        // have passed.
        String href = ossApptInfo.getAppointmentLink().getHref();
        VolleyRESTClient.deleteStringHeaders(
                tag,
                context,
                href,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        if (callback == null) {
                            return;
                        }
                        OSSApptInfo deletedOSSApptInfo = null;
                        try {
                            // The delete response is parsed like a normal appointment. A body that
                            // is not appointment JSON is reported as code 9 with the raw body.
                            deletedOSSApptInfo = OSSApptInfo.deserialize(clientResponse.getBody());
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            callback.failure(new FCAClientException(
                                    9,
                                    clientResponse.getBody(),
                                    ex
                            ));
                            callback.complete();
                            return;
                        }
                        callback.success(deletedOSSApptInfo);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }

        );
    }
    // </editor-fold>

    // <editor-fold desc="Customer methods">

    public void getMatchedCustomer(
            final int environment,
            final @NonNull Context context,
            final @NonNull String tag,
            final @NonNull String dealerOSSId,
            final @NonNull String dealerOssPilotFlag,
            final @NonNull OSSMatchedCustomer matchedCustomer,
            final @NonNull FCAAsyncCallback<OSSCustomer, FCAClientException> callback) {
        // Matches customer details against the dealer's records. It fetches the token, then posts
        // the OSSMatchedCustomer and returns the customer the server found.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(OSSCredentials credentials) {
                        // This Finish method takes context before environment, the reverse of the
                        // other Finish methods, so the arguments here follow that order.
                        getMatchedCustomerFinish(
                                context,
                                environment,
                                tag,
                                credentials,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                matchedCustomer,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Posts the match request to the catalog's match path and pulls the OSSCustomer out of the
    // "customer" field of the response. Unlike the other handlers, any exception during this
    // extraction is caught, and a network error uses code 8 instead of -1.
    private void getMatchedCustomerFinish(
                                          final @NonNull Context context,
                                          final int environment,
                                          final @NonNull String tag,
                                          final @NonNull OSSCredentials credentials,
                                          final @NonNull String dealerOSSId,
                                          final @NonNull String dealerOssPilotFlag,
                                          final @NonNull OSSMatchedCustomer matchedCustomer,
                                          final @NonNull FCAAsyncCallback<OSSCustomer, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_match));
        final String url = builder.build().toString();
        final Gson gson = new Gson();
        // The same Gson instance serializes the request here and parses the response in the
        // success handler.
        final String matchedCustomerJSON = gson.toJson(matchedCustomer);
        VolleyRESTClient.postStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                matchedCustomerJSON,
                null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        OSSCustomer customer = null;
                        try {
                            // The response is read as a generic JsonObject first. The customer is
                            // then parsed from its "customer" member only. For example, from
                            // {"customer":{...},"score":1} only the inner object becomes the
                            // OSSCustomer, and other members are ignored.
                            final JsonObject root = gson.fromJson(clientResponse.getBody(), JsonObject.class);
                            final JsonElement customerElement = root.get("customer");
                            String customerElementJSON = gson.toJson(customerElement);
                            customer = gson.fromJson(customerElementJSON, OSSCustomer.class);
                        } catch (Exception ex) {
                            // Every exception type is caught here, not just JsonParseException.
                            // The code 9 failure carries the exception's own message, not the
                            // response body.
                            if (callback != null) {
                                callback.failure(new FCAClientException(
                                        9,
                                        ex.getMessage(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        callback.success(customer);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            // Network errors from the match request report code 8. Code that
                            // branches on error codes must treat this method differently from the
                            // -1 used elsewhere.
                            callback.failure(new FCAClientException(
                                    8,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }
    // </editor-fold>

    //region vehicle selection methods

    /**
     * Create the proper rel to access an OSS vehicle.
     *
     * @param vin - VIN of car to use, used when vehicleType is 1 or 2
     * @param context - Context to load strings
     * @param dealerOSSId - Dealer ID to use
     * @param vehicleType - Type of vehicle to create the link for; 1 and 2 build the link from the VIN,
     *                      any other value builds it from year and the remaining parts.
     * @param year - Year to use when the link is not built from the VIN
     * @return the link that the server can use to get the proper object.
     */
    public OSSLink createVehicleRel(final String vin,
                                    final @NonNull Context context,
                                    final int environment,
                                    final @NonNull String dealerOSSId,
                                    final @NonNull String dealerOssPilotFlag,
                                    final int vehicleType,
                                    final int year,
                                    final @NonNull String make,
                                    final @NonNull String model,
                                    final @NonNull String transmission,
                                    final @NonNull String train,
                                    final @NonNull String cylinder) {

        // Builds a vehicle link locally, with no network call and no token. The link points at the
        // catalog vehicle path on the host chosen by environment and pilot flag. The result can be
        // passed to methods that follow a vehicle href.
        OSSLink rel = new OSSLink();
        // Each returned link carries the vehicle rel, whichever URL form is chosen below.
        rel.setRel("http://api.dealer-fx.com/docs/rels/vehicle");

        final Resources resources = context.getResources();
        Uri.Builder builder = new Uri.Builder();
        // Any vehicleType other than 1 or 2 builds the descriptive form. For example, vehicleType
        // 3 with year 2019 gives
        // catalog-segment/vehicles-segment/2019/make/model/transmission/train/cylinder, and the
        // vin argument is not used.
        if (vehicleType != 1 && vehicleType != 2) {
            // Each descriptive value becomes its own percent-encoded path segment, in the order
            // year, make, model, transmission, train, cylinder. A value containing a space, such
            // as "Two Door", is sent as "Two%20Door".
            builder.scheme(resources.getString(R.string.oss_url_scheme))
                    .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                    .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                    .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_vehicles))
                    .appendPath(String.valueOf(year))
                    .appendPath(make)
                    .appendPath(model)
                    .appendPath(transmission)
                    .appendPath(train)
                    .appendPath(cylinder);

            rel.setHref(builder.build().toString());
        } else { // VIN
            // Types 1 and 2 build catalog-segment/vehicles-segment/VIN, the same path that
            // getVehicleInfoByVINFinish requests. The descriptive arguments are then ignored.
            builder.scheme(resources.getString(R.string.oss_url_scheme))
                    .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                    .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                    .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_vehicles))
                    .appendPath(vin);

            rel.setHref(builder.build().toString());
        }
        // The link is returned directly. Nothing is cached, so each call builds a new OSSLink.
        return rel;
    }

    //endregion

    //region ymmt picker model network calls

    // get manufacturer i.e. "Ford Motor Company"
    public void getManufacturer(final int environment,
                                final @NonNull Context context,
                                final @NonNull String tag,
                                final @NonNull String dealerOSSId,
                                final @NonNull String dealerOssPilotFlag,
                                final @NonNull FCAAsyncCallback<ManufacturerResponseModel, FCAClientException> callback) {
        // The first step of the year/make/model picker: fetches the list of manufacturers after
        // getting a token. Each later picker method extends this path with the selections made so
        // far.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(final OSSCredentials credentials) {
                        getManufacturerFinish(
                                environment,
                                context,
                                tag,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                credentials,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    private void getManufacturerFinish(final int environment,
                                       final @NonNull Context context,
                                       final @NonNull String tag,
                                       final @NonNull String dealerOSSId,
                                       final @NonNull String dealerOssPilotFlag,
                                       final @NonNull OSSCredentials credentials,
                                       final @NonNull FCAAsyncCallback<ManufacturerResponseModel, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_manufacturers));

        final String url = builder.build().toString();

        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        final Gson gson = new Gson();
                        ManufacturerResponseModel model = null;
                        try {
                            // A parse error is reported as code 9 with the raw body. An empty body
                            // gives null, which is passed to success.
                            model = gson.fromJson(clientResponse.getBody(), ManufacturerResponseModel.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            if (callback != null) {
                                callback.failure(new FCAClientException(
                                        9,
                                        clientResponse.getBody(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        // This handler does not check callback for null before reporting success,
                        // unlike the parse-failure branch above it.
                        callback.success(model);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // get years available for the manufacturer that is selected
    public void getYears(final int environment,
                         final @NonNull Context context,
                         final @NonNull String tag,
                         final @NonNull String dealerOSSId,
                         final @NonNull String dealerOssPilotFlag,
                         final int mMAKEId,
                         final @NonNull FCAAsyncCallback<YearsResponseModel, FCAClientException> callback) {
        // The second picker step: lists the years available for a manufacturer ID, which normally
        // comes from the getManufacturer result.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(final OSSCredentials credentials) {
                        // The make ID is passed on as an int and appended to the path as its
                        // decimal string.
                        getYearsFinish(
                                environment,
                                context,
                                tag,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                mMAKEId,
                                credentials,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // GETs catalog-segment/manufacturers-segment/makeId/years-segment. For example, make ID 5
    // gives the path .../manufacturers-segment/5/years-segment.
    private void getYearsFinish(final int environment,
                                final @NonNull Context context,
                                final @NonNull String tag,
                                final @NonNull String dealerOSSId,
                                final @NonNull String dealerOssPilotFlag,
                                final int mMAKEId,
                                final @NonNull OSSCredentials credentials,
                                final FCAAsyncCallback<YearsResponseModel, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_manufacturers))
                .appendPath(String.valueOf(mMAKEId))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_years));

        final String url = builder.build().toString();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        final Gson gson = new Gson();
                        YearsResponseModel model = null;
                        try {
                            // Maps the body to YearsResponseModel. A parse error reports code 9
                            // with the body.
                            model = gson.fromJson(clientResponse.getBody(), YearsResponseModel.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            if (callback != null) {
                                callback.failure(new FCAClientException(
                                        9,
                                        clientResponse.getBody(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        callback.success(model);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // get the model i.e. Ranger
    public void getYMMModels(final int environment,
                             final @NonNull Context context,
                             final @NonNull String tag,
                             final @NonNull String dealerOSSId,
                             final @NonNull String dealerOssPilotFlag,
                             final int mMAKEID,
                             final int mYEARID,
                             final @NonNull FCAAsyncCallback<ModelsResponseModel, FCAClientException> callback) {
        // The third picker step: lists models for a chosen manufacturer and year ID.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(final OSSCredentials credentials) {
                        // Both IDs are passed on, since the models path nests the year under the
                        // manufacturer.
                        getYMMModelsFinish(
                                environment,
                                context,
                                tag,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                mMAKEID,
                                mYEARID,
                                credentials,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // GETs .../manufacturers-segment/makeId/years-segment/yearId/models-segment. For example, make
    // 5 and year 12 give .../manufacturers-segment/5/years-segment/12/models-segment. The year is
    // the ID passed in, not necessarily a calendar year.
    private void getYMMModelsFinish(final int environment,
                                    final @NonNull Context context,
                                    final @NonNull String tag,
                                    final @NonNull String dealerOSSId,
                                    final @NonNull String dealerOssPilotFlag,
                                    final int mMAKEID,
                                    final int mYEARID,
                                    final @NonNull OSSCredentials credentials,
                                    final @NonNull FCAAsyncCallback<ModelsResponseModel, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_manufacturers))
                .appendPath(String.valueOf(mMAKEID))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_years))
                .appendPath(String.valueOf(mYEARID))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_models));

        final String url = builder.build().toString();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        final Gson gson = new Gson();
                        ModelsResponseModel model = null;
                        try {
                            // Maps the body to ModelsResponseModel. A parse error reports code 9
                            // with the body.
                            model = gson.fromJson(clientResponse.getBody(), ModelsResponseModel.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            if (callback != null) {
                                callback.failure(new FCAClientException(
                                        9,
                                        clientResponse.getBody(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        callback.success(model);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // get Transmission
    public void getYMMTransmission(final int environment,
                                   final @NonNull Context context,
                                   final @NonNull String tag,
                                   final @NonNull String dealerOSSId,
                                   final @NonNull String dealerOssPilotFlag,
                                   final int mMAKEID,
                                   final int mYEARID,
                                   final @NonNull String model,
                                   final @NonNull FCAAsyncCallback<TransmissionResponseModel, FCAClientException> callback) {
        // The fourth picker step: lists transmissions for a chosen manufacturer, year and model.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(final OSSCredentials credentials) {
                        // The model name is passed on as text and becomes a single encoded path
                        // segment.
                        getYMMTransmissionFinish(
                                environment,
                                context,
                                tag,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                mMAKEID,
                                mYEARID,
                                model,
                                credentials,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Extends the models path with the model name and the transmission segment:
    // .../models-segment/model/transmission-segment. A model name with spaces or a slash is
    // percent-encoded by appendPath.
    private void getYMMTransmissionFinish(final int environment,
                                          final @NonNull Context context,
                                          final @NonNull String tag,
                                          final @NonNull String dealerOSSId,
                                          final @NonNull String dealerOssPilotFlag,
                                          final int mMAKEID,
                                          final int mYEARID,
                                          final @NonNull String model,
                                          final @NonNull OSSCredentials credentials,
                                          final @NonNull FCAAsyncCallback<TransmissionResponseModel, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_manufacturers))
                .appendPath(String.valueOf(mMAKEID))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_years))
                .appendPath(String.valueOf(mYEARID))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_models))
                .appendPath(model)
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_transmission));

        final String url = builder.build().toString();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        final Gson gson = new Gson();
                        TransmissionResponseModel model = null;
                        try {
                            // Maps the body to TransmissionResponseModel. A parse error reports
                            // code 9 with the body.
                            model = gson.fromJson(clientResponse.getBody(), TransmissionResponseModel.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            if (callback != null) {
                                callback.failure(new FCAClientException(
                                        9,
                                        clientResponse.getBody(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        callback.success(model);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // get Engine
    public void getYMMEngine(final int environment,
                             final @NonNull Context context,
                             final @NonNull String tag,
                             final @NonNull String dealerOSSId,
                             final @NonNull String dealerOssPilotFlag,
                             final int mMAKEID,
                             final int mYEARID,
                             final @NonNull String model,
                             final @NonNull String transmission,
                             final @NonNull FCAAsyncCallback<EngineResponseModel, FCAClientException> callback) {
        // The fifth picker step: lists engines for the chosen manufacturer, year, model and
        // transmission.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(final OSSCredentials credentials) {
                        // The transmission is passed after the model, matching the order in which
                        // the Finish method appends them.
                        getYMMEngineFinish(
                                environment,
                                context,
                                tag,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                mMAKEID,
                                mYEARID,
                                model,
                                transmission, credentials,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Extends the transmission path with the transmission value and the cylinders segment:
    // .../transmission-segment/transmission/cylinders-segment. The response is read as
    // EngineResponseModel.
    private void getYMMEngineFinish(final int environment,
                                    final @NonNull Context context,
                                    final @NonNull String tag,
                                    final @NonNull String dealerOSSId,
                                    final @NonNull String dealerOssPilotFlag,
                                    final int mMAKEID,
                                    final int mYEARID,
                                    final @NonNull String model,
                                    final @NonNull String transmission, final @NonNull OSSCredentials credentials,
                                    final @NonNull FCAAsyncCallback<EngineResponseModel, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_manufacturers))
                .appendPath(String.valueOf(mMAKEID))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_years))
                .appendPath(String.valueOf(mYEARID))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_models))
                .appendPath(model)
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_transmission))
                .appendPath(transmission)
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_cylinders));

        final String url = builder.build().toString();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        final Gson gson = new Gson();
                        EngineResponseModel model = null;
                        try {
                            // A parse error reports code 9 with the raw body. An empty body
                            // becomes a null success value.
                            model = gson.fromJson(clientResponse.getBody(), EngineResponseModel.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            if (callback != null) {
                                callback.failure(new FCAClientException(
                                        9,
                                        clientResponse.getBody(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        callback.success(model);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // The last picker step: lists drive trains for the chosen manufacturer, year, model,
    // transmission and engine.
    public void getYMMTrain(final int environment,
                            final @NonNull Context context,
                            final @NonNull String tag,
                            final @NonNull String dealerOSSId,
                            final @NonNull String dealerOssPilotFlag,
                            final int mMAKEID,
                            final int mYEARID,
                            final @NonNull String model,
                            final @NonNull String transmission,
                            final @NonNull String engine,
                            final @NonNull FCAAsyncCallback<TrainResponseModel, FCAClientException> callback) {
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(final OSSCredentials credentials) {
                        // All five selections are passed on, since the drives path nests under
                        // every earlier choice.
                        getYMMTrainFinish(
                                environment,
                                context,
                                tag,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                mMAKEID,
                                mYEARID,
                                model,
                                transmission,
                                engine,
                                credentials,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // Extends the engine path with the engine value and the drives segment:
    // .../cylinders-segment/engine/drives-segment. The response is read as TrainResponseModel.
    private void getYMMTrainFinish(final int environment,
                                   final @NonNull Context context,
                                   final @NonNull String tag,
                                   final @NonNull String dealerOSSId,
                                   final @NonNull String dealerOssPilotFlag,
                                   final int mMAKEID,
                                   final int mYEARID,
                                   final @NonNull String model,
                                   final @NonNull String transmission,
                                   final @NonNull String engine,
                                   final @NonNull OSSCredentials credentials,
                                   final @NonNull FCAAsyncCallback<TrainResponseModel, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_manufacturers))
                .appendPath(String.valueOf(mMAKEID))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_years))
                .appendPath(String.valueOf(mYEARID))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_models))
                .appendPath(model)
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_transmission))
                .appendPath(transmission)
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_cylinders))
                .appendPath(engine)
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_drives));

        final String url = builder.build().toString();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        final Gson gson = new Gson();
                        TrainResponseModel model = null;
                        try {
                            // A parse error reports code 9 with the raw body.
                            model = gson.fromJson(clientResponse.getBody(), TrainResponseModel.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            if (callback != null) {
                                callback.failure(new FCAClientException(
                                        9,
                                        clientResponse.getBody(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        callback.success(model);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }
    //endregion

    public void getSpecificCarModelInformation(final int environment,
                                               final @NonNull Context context,
                                               final @NonNull String tag,
                                               final @NonNull String dealerOSSId,
                                               final @NonNull String dealerOssPilotFlag,
                                               final int manufacturerId,
                                               final int yearId,
                                               final @NonNull String modelName,
                                               final @NonNull String transmission,
                                               final @NonNull String engine,
                                               final @NonNull String train,
                                               final @NonNull FCAAsyncCallback<OSSVehicle, FCAClientException> callback) {
        // Resolves one vehicle from the full picker selection. It fetches the token, then GETs a
        // vehicle path built from the make ID, year ID and the four chosen text values.
        getOSSCredentials(
                environment,
                context,
                tag,
                dealerOSSId,
                dealerOssPilotFlag,
                new FCAAsyncCallback<OSSCredentials, FCAClientException>() {
                    @Override public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override public void success(final OSSCredentials credentials) {
                        getSpecificCarModelInformationFinish(
                                environment,
                                context,
                                tag,
                                dealerOSSId,
                                dealerOssPilotFlag,
                                manufacturerId,
                                yearId,
                                modelName,
                                transmission,
                                engine,
                                train,
                                credentials,
                                callback
                        );
                    }

                    @Override public void failure(FCAClientException clientException) {
                        if (callback != null) {
                            callback.failure(clientException);
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }

    // GETs catalog-segment/vehicles-segment/makeId/yearId/model/transmission/engine/train. The
    // segments are in that order, with each value encoded separately. This differs from
    // createVehicleRel's descriptive form, which uses year, make, model, transmission, train,
    // cylinder.
    private void getSpecificCarModelInformationFinish(final int environment,
                                                      final @NonNull Context context,
                                                      final @NonNull String tag,
                                                      final @NonNull String dealerOSSId,
                                                      final @NonNull String dealerOssPilotFlag,
                                                      final int mMAKEID,
                                                      final int mYEARID,
                                                      final @NonNull String modelName,
                                                      final @NonNull String transmission,
                                                      final @NonNull String engine,
                                                      final @NonNull String train,
                                                      final @NonNull OSSCredentials credentials,
                                                      final @NonNull FCAAsyncCallback<OSSVehicle, FCAClientException> callback) {
        final Resources resources = context.getResources();
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(resources.getString(R.string.oss_url_scheme))
                .authority(getUrlAuthority(context, environment, dealerOssPilotFlag))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog))
                .appendPath(resources.getString(R.string.endpoint_oss_catalog_method_vehicles))
                .appendPath(String.valueOf(mMAKEID))
                .appendPath(String.valueOf(mYEARID))
                .appendPath(modelName)
                .appendPath(transmission)
                .appendPath(engine)
                .appendPath(train);

        final String url = builder.build().toString();
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                url,
                buildOSSRequestHeaders(context, credentials),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override public void start() {

                    }

                    @Override public void success(StringHeadersResponse clientResponse) {
                        final Gson gson = new Gson();
                        OSSVehicle model = null;
                        try {
                            // Uses a plain Gson mapping to OSSVehicle, not OSSVehicle.deserialize
                            // as in the VIN lookup. A parse error reports code 9 with the body.
                            model = gson.fromJson(clientResponse.getBody(), OSSVehicle.class);
                        } catch (JsonParseException ex) {
                            stacktrace(ex);
                            if (callback != null) {
                                callback.failure(new FCAClientException(
                                        9,
                                        clientResponse.getBody(),
                                        ex
                                ));
                                callback.complete();
                            }
                            return;
                        }
                        callback.success(model);
                        callback.complete();
                    }

                    @Override public void failure(VolleyError volleyError) {
                        if (callback != null) {
                            callback.failure(new FCAClientException(
                                    -1,
                                    volleyError.getMessage(),
                                    volleyError
                            ));
                            callback.complete();
                        }
                    }

                    @Override public void complete() {

                    }
                }
        );
    }


    //region Utility methods
    private void stacktrace(Exception e) {
    }
    //endregion
}
