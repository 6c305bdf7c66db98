/*
 * Static client for the VADB backend and its OAuth service. Each public method builds a URL, a
 * request body and headers, wraps the caller's FCAAsyncCallback in a VADBCallback that parses the
 * response, and hands everything to FCAVADBHelpers.makeVADBPOSTCall; image upload is the exception
 * and posts a multipart JPEG through VolleyRESTClient. Many bodies carry a data size key: request
 * fields concatenated into a string, passed through FCAVADBHelpers.getDataSizeKey or
 * getDataSizeKey256, and stored in the request object before Gson serializes it. The OAuth methods
 * stamp UserOAuthCredentials with acquisition times, and checkRefreshUserOAuthCredentials compares
 * those times with the token expiry to either pass the credentials on or call refreshOAuthToken.
 * The static sharedMethods object exposes that check and the TLS socket factory to helper code,
 * which receives it on every post.
 */
package com.obdaren.fcaclient;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceDeserializer;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.b2c.nickname.NicknameDeserializer;
import com.obdaren.fcaclient.data.b2c.nickname.NicknameStatusData;
import com.obdaren.fcaclient.data.b2c.registeruser.RegisterUserDeserializer;
import com.obdaren.fcaclient.data.b2c.registeruser.RegisterUserStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryDeserializer;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryDeserializer;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryStatusData;
import com.obdaren.fcaclient.data.model.UpdatePasswordRequestModel;
import com.obdaren.fcaclient.data.model.UpdatePasswordResponseModel;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentialsListener;
import com.obdaren.fcaclient.data.vadb.AddVehicleRequest;
import com.obdaren.fcaclient.data.vadb.BackendUpdateRequest;
import com.obdaren.fcaclient.data.vadb.DeleteUserServiceHistoryModel;
import com.obdaren.fcaclient.data.vadb.DiscoverVehiclesRequest;
import com.obdaren.fcaclient.data.vadb.GetDealerServiceHistoryModel;
import com.obdaren.fcaclient.data.vadb.GetMDLDealerRequest;
import com.obdaren.fcaclient.data.vadb.GetProfileRequest;
import com.obdaren.fcaclient.data.vadb.GetUserServiceHistoryModel;
import com.obdaren.fcaclient.data.vadb.GetVehicleMileageModel;
import com.obdaren.fcaclient.data.vadb.ImageUpdateResponse;
import com.obdaren.fcaclient.data.vadb.JeepWaveRequestModel;
import com.obdaren.fcaclient.data.vadb.JeepWaveResponseModel;
import com.obdaren.fcaclient.data.vadb.LDAPSocialValidationRequest;
import com.obdaren.fcaclient.data.vadb.LDAPValidationRequest;
import com.obdaren.fcaclient.data.vadb.ModifyUserServiceHistoryModel;
import com.obdaren.fcaclient.data.vadb.OCBasicRegistrationRequest;
import com.obdaren.fcaclient.data.vadb.RemoveVehicleRequest;
import com.obdaren.fcaclient.data.vadb.SetMDLDealerRequest;
import com.obdaren.fcaclient.data.vadb.StoreVehicleMileageModel;
import com.obdaren.fcaclient.data.vadb.UpdateProfileRequest;
import com.obdaren.fcaclient.data.vadb.VADBProfile;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.data.vadb.VADBUserIdResponse;
import com.obdaren.fcaclient.data.vadb.VehicleImageUpdateModel;
import com.obdaren.fcaclient.data.vadb.VehicleNickNameModel;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.obdaren.fcaclient.data.vadb.social.CreatePasswordRequest;
import com.obdaren.fcaclient.data.vadb.social.LinkAccountInGigyaResponse;
import com.obdaren.fcaclient.data.vadb.social.SocialLinkGigyaRequest;
import com.obdaren.fcaclient.data.vadb.social.SocialLinkRequest;
import com.obdaren.fcaclient.data.vadb.social.SocialLinkResponse;
import com.obdaren.fcaclient.data.vadb.social.SocialRegistrationRequest;
import com.obdaren.fcaclient.data.vadb.social.SocialRegistrationResponse;
import com.obdaren.fcaclient.data.vadb.social.SocialUser;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.fcaclient.util.FCAClientTools;
import com.obdaren.fcaclient.util.FCAVADBHelpers;
import com.obdaren.fcaclient.util.FCAVADBUrls;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.VolleyRequestQueue;
import com.solbelia.networkingclient.security.TLSSocketFactory;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Client for the VADB api
 */
public class FCAVADBClient {

    /**
     * Bridges the private static methods checkRefreshUserOAuthCredentials and getTLSSocketFactory
     * to FCAVADBHelpers and other holders of the SharedMethods interface. Every makeVADBPOSTCall
     * in this class receives this one instance, so helper code can check or refresh credentials
     * and obtain a socket factory while both methods stay private.
     */
    private static SharedMethods sharedMethods = new SharedMethods() {
        @Override
        public void checkRefreshUserOAuthCredentials(int environment, Context context, String requestTag, UserOAuthCredentials userOAuthCredentials, String socialToken, FCAAsyncCallback<UserOAuthCredentials, FCAClientException> callback) {
            FCAVADBClient.checkRefreshUserOAuthCredentials(environment, context, requestTag, userOAuthCredentials, socialToken, callback);
        }

        @Override
        public SSLSocketFactory getTLSSocketFactory(VADBCallback vadbCallback) {
            return FCAVADBClient.getTLSSocketFactory(vadbCallback);
        }
    };

    private static final String TAG = FCAVADBClient.class.getName();

    /**
     * Cancels all pending requests
     *
     * @param context used to get VolleyRequestQueue
     * @param requestTag String used to identify the stopped request
     */
    public static void cancelAllRequests(Context context, String requestTag) {
        // Cancels by the per-call requestTag that each public method forwards to the helpers, not
        // by the queue tag string passed alongside it. To cancel a request, pass the same
        // requestTag that was given when it was issued.
        VolleyRequestQueue.getInstance(context).cancelAllRequestsWithTag(requestTag);
    }

    /**
     * Returns a custom TLSSocketFactory only on devices below API level 20 (KITKAT_WATCH); on
     * newer devices it returns null without touching the callback. On an older device, a null
     * result means construction failed and the failure has already been delivered to vadbCallback.
     */
    private static SSLSocketFactory getTLSSocketFactory(final VADBCallback vadbCallback) {
        SSLSocketFactory tlsSocketFactory = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                tlsSocketFactory = new TLSSocketFactory();
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // The failure path reports code 11 with the cause and then completes the
                // VADBCallback. addVehicleImageFinish returns early when the SDK is below 20 and
                // the factory is null, relying on this report having been made.
                stacktrace(e);
                if (vadbCallback != null) {
                    vadbCallback.failure(new FCAClientException(11, "Unable to acquire SocketFactory",
                            e));
                    vadbCallback.complete();
                }
            }
        }
        return tlsSocketFactory;
    }

    /**
     * Requests an OAuth token to validate the user's credentials
     *
     * @param environment
     * @param context
     * @param username
     * @param password
     * @param listener
     * @param callback
     */
    public static void pingFCAOAuthToken(int environment, Context context, String requestTag, String username, String password,
                                         final UserOAuthCredentialsListener listener, final FCAAsyncCallback<UserOAuthCredentials, FCAClientException> callback) {
        // Builds the token URL entirely from string resources: the scheme, the environment's
        // authority from FCAVADBHelpers.getFCAAuthority, two path segments, and query parameters
        // for the type, the configured client id and the configured validator id. Username and
        // password go in the form body, not the URL.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.oauth_url_scheme))
                .authority(FCAVADBHelpers.getFCAAuthority(context, environment))
                .appendPath(context.getString(R.string.endpoint_oauth))
                .appendPath(context.getString(R.string.endpoint_oauth_method_token))
                .appendQueryParameter(context.getString(R.string.endpoint_oauth_method_token_parameter_type),
                        context.getString(R.string.endpoint_oauth_method_token_parameter_type_value_new))
                .appendQueryParameter(context.getString(R.string.endpoint_oauth_method_token_parameter_client_id),
                        context.getString(R.string.configuration_oauth_client_id))
                .appendQueryParameter(context.getString(R.string.endpoint_oauth_method_token_parameter_validator_id),
                        context.getString(R.string.configuration_oauth_validator_id));

        // The finished URL string, query included, is what makeVADBPOSTCall posts to.
        String fullUri = builder.build().toString();

        // Form parameters for the makeVADBPOSTCall overload that takes a parameter map; no header
        // map is built for this call.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(context.getString(R.string.endpoint_oauth_method_token_parameter_username), username);
        params.put(context.getString(R.string.endpoint_oauth_method_token_parameter_password), password);

        // Translates the raw response into UserOAuthCredentials. start and failure are forwarded,
        // and complete is left empty because the success and failure handlers already end the
        // caller's sequence themselves.
        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                // With no callback the response is not parsed at all, so the listener is not told
                // about new credentials either.
                if (callback == null) {
                    return;
                }
                // setExpirationTime receives the server's Date response header, while the two
                // acquisition times set below use the device clock.
                String timeDate = response.getHeadersSimple().get("Date");
                Gson gson = new Gson();
                UserOAuthCredentials credentials = null;
                try {
                    // A malformed body raises JsonParseException and is reported as code 9 with
                    // the raw body as the message. A syntactically valid but empty body makes Gson
                    // return null and reaches the else branch below, which is also code 9.
                    credentials = gson.fromJson(response.getBody(), UserOAuthCredentials.class);
                } catch (JsonParseException e) {
                    stacktrace(e);
                    callback.failure(new FCAClientException(9, response.getBody(),
                            e));
                    callback.complete();
                    return;
                }
                if (credentials != null) {
                    credentials.setExpirationTime(timeDate);
                    // Both the refresh-token time and the access-token time are set to now, so
                    // checkRefreshUserOAuthCredentials measures the access token's age from this
                    // login.
                    credentials.setRefreshTokenAcquiredDateMillis(System.currentTimeMillis());
                    credentials.setAccessRefreshTokenAcquiredDateMillis(System.currentTimeMillis());
                    credentials.setListener(listener);
                    // The listener is notified before the caller's success, so stored credentials
                    // are updated first. listener is dereferenced without a null check, so callers
                    // must supply one.
                    listener.onOAuthCredentialsUpdated(credentials);
                    callback.success(credentials);
                } else {
                    callback.failure(new FCAClientException(9, response.getBody(),
                            null));
                }
                // A single complete follows either the success or the null-credentials failure.
                // The parse-failure branch above returns after its own complete, so that path does
                // not reach this one.
                callback.complete();
            }

            @Override
            public void failure(FCAClientException error) {
                // Transport failures reach the caller unchanged through basicFailureState, whereas
                // getFullUserProfile and several others rewrap them with code -1.
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        // Unlike the other OAuth calls in this class, this request uses the environment's queue tag
        // from getRequestQueueTag.
        FCAVADBHelpers.makeVADBPOSTCall(context, requestTag, fullUri, params, FCAVADBHelpers.getRequestQueueTag(environment), sharedMethods, vadbCallback);
    }

    /**
     * Obtains VADB-scoped tokens from the environment's OAuth URL with a login grant. On success
     * the credentials get the Date header as expiration time, the refresh-token time set to now,
     * and the listener attached; the listener is notified before the caller's success. As in
     * pingFCAOAuthToken, a null callback skips parsing and listener notification.
     */
    public static void getOAuthToken(int environment, Context context, String requestTag, String username, String password,
                                        final UserOAuthCredentialsListener listener, final FCAAsyncCallback<UserOAuthCredentials, FCAClientException> callback) {

        // The form body carries grant type, scope, the credentials and the environment's client id
        // from getClientId. pingFCAOAuthToken instead sends a configured client id in the query.
        String url = FCAVADBUrls.getOAuthURL(environment, context);

        // Grant type, scope and the parameter names all come from string resources; only username,
        // password and the client id vary per call.
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(context.getString(R.string.vadb_endpoint_oauth_method_token_form_parameter_grant_type),
                context.getString(R.string.vadb_endpoint_oauth_method_token_form_parameter_grant_type_value_login));
        params.put(context.getString(R.string.vadb_endpoint_oauth_method_token_form_parameter_scope),
                context.getString(R.string.vadb_endpoint_oauth_method_token_form_parameter_scope_value_vadb));
        params.put(context.getString(R.string.vadb_endpoint_oauth_method_token_form_parameter_username), username);
        params.put(context.getString(R.string.vadb_endpoint_oauth_method_token_form_parameter_password), password);
        params.put(context.getString(R.string.vadb_endpoint_oauth_method_token_form_parameter_client_id),
                FCAVADBHelpers.getClientId(context, environment));


        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                // Without a callback nothing is parsed and the listener is not notified.
                if (callback == null) {
                    return;
                }
                String timeDate = response.getHeadersSimple().get("Date");
                Gson gson = new Gson();
                UserOAuthCredentials credentials = null;
                try {
                    credentials = gson.fromJson(response.getBody(), UserOAuthCredentials.class);
                } catch (JsonParseException e) {
                    stacktrace(e);
                    callback.failure(new FCAClientException(9, response.getBody(),
                            e));
                    callback.complete();
                    return;
                }
                if (credentials != null) {
                    credentials.setExpirationTime(timeDate);
                    // Unlike pingFCAOAuthToken, only the refresh-token time is set here. The
                    // access-token time, which checkRefreshUserOAuthCredentials uses to measure
                    // age, keeps whatever value the parsed object holds.
                    credentials.setRefreshTokenAcquiredDateMillis(System.currentTimeMillis());
                    credentials.setListener(listener);
                    listener.onOAuthCredentialsUpdated(credentials);
                    callback.success(credentials);
                } else {
                    callback.failure(new FCAClientException(9, response.getBody(),
                            null));
                }
                callback.complete();
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        // Posts the form parameters on the shared VADB queue tag; no JSON body and no custom
        // headers are built.
        FCAVADBHelpers.makeVADBPOSTCall(context, requestTag, url, params,
                "fca_vadb_client_request_queue_tag", sharedMethods, vadbCallback);
    }

    /**
     * Refresh OAuth token
     *
     * @param environment
     * @param context
     * @param userOAuthCredentials
     * @param callback
     */
    public static void refreshOAuthToken(int environment, Context context, String requestTag,
                                         final UserOAuthCredentials userOAuthCredentials,
                                         final FCAAsyncCallback<UserOAuthCredentials, FCAClientException> callback) {
        // userOAuthCredentials must be non-null because it is dereferenced first. Without a
        // refresh token no request is sent: the listener gets onOAuthCredentialsRefreshFailed with
        // code 3, and the callback receives start, failure and complete synchronously, in that
        // order.
        if (TextUtils.isEmpty(userOAuthCredentials.getRefreshToken())) {
            FCAClientException clientException = new FCAClientException(3,
                    "Refresh token not found in UserOAuthCredentials", null);
            if (userOAuthCredentials.getListener() != null) {
                userOAuthCredentials.getListener().onOAuthCredentialsRefreshFailed(userOAuthCredentials, clientException);
            }
            if (callback != null) {
                callback.start();
                callback.failure(clientException);
                callback.complete();
            }
            return;
        }

        // The refresh token travels inside the URL built by FCAVADBUrls.refreshOAuthURL, which is
        // why the POST below passes null form parameters.
        String urlWithParams = FCAVADBUrls.refreshOAuthURL(environment, context,
                userOAuthCredentials.getRefreshToken());


        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                // There is no callback check before parsing here, so the listener still receives
                // refreshed credentials when the caller passed no callback, unlike the login
                // methods.
                String timeDate = response.getHeadersSimple().get("Date");

                Gson gson = new Gson();
                UserOAuthCredentials updatedUserOAuthCredentials = null;
                try {
                    // A JsonParseException notifies the listener of a failed refresh with the
                    // parse exception itself, while the caller receives code 9 with the raw body.
                    updatedUserOAuthCredentials = gson.fromJson(response.getBody(), UserOAuthCredentials.class);
                } catch (JsonParseException e) {
                    stacktrace(e);
                    if (userOAuthCredentials.getListener() != null) {
                        userOAuthCredentials.getListener().onOAuthCredentialsRefreshFailed(userOAuthCredentials, e);
                    }
                    if (callback != null) {
                        callback.failure(new FCAClientException(9, response.getBody(), e));
                        callback.complete();
                    }
                    return;
                }
                // The old refresh token is copied into the refreshed object, replacing whatever
                // the response carried, so later refreshes keep using it. Because that token was
                // checked non-empty on entry, the emptiness test below in practice fails only on
                // an empty access token.
                updatedUserOAuthCredentials.setRefreshToken(userOAuthCredentials.getRefreshToken());

                if (TextUtils.isEmpty(updatedUserOAuthCredentials.getoAuthToken()) || TextUtils.isEmpty(updatedUserOAuthCredentials.getRefreshToken())) {
                    FCAClientException clientException = new FCAClientException(
                            4,
                            context.getString(R.string.error_fcaoauth_token_expired_refresh_failed),
                            null);
                    if (userOAuthCredentials.getListener() != null) {
                        userOAuthCredentials.getListener().onOAuthCredentialsRefreshFailed(userOAuthCredentials, clientException);
                    }
                    if (callback != null) {
                        callback.failure(clientException);
                        callback.complete();
                    }
                    return;
                }
                // The expiration base comes from the refresh response's Date header.
                updatedUserOAuthCredentials.setExpirationTime(timeDate);
                //time of the real login, so we can determine when the refresh token expires
                updatedUserOAuthCredentials.setRefreshTokenAcquiredDateMillis(userOAuthCredentials.getRefreshTokenAcquiredDateMillis());
                //time when the refresh request was made against the oauth
                updatedUserOAuthCredentials.setAccessRefreshTokenAcquiredDateMillis(System.currentTimeMillis());
                // The listener carries over to the new credentials only when the old ones had one.
                // It is told before the caller's success, so persisted credentials are current
                // when the caller continues.
                if(userOAuthCredentials.getListener() != null){
                    updatedUserOAuthCredentials.setListener(userOAuthCredentials.getListener());
                    userOAuthCredentials.getListener().onOAuthCredentialsUpdated(updatedUserOAuthCredentials);
                }
                if (callback != null) {

                    callback.success(updatedUserOAuthCredentials);
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                // A 503 is passed on as is, without reporting a refresh failure to the listener.
                if (error.getApiErrorCode() != null && "503"
                        .equals(error.getApiErrorCode())) {
                    basicFailureState(error, callback);
                    return;
                }
                // Any failure other than 503 counts as a failed refresh: the listener hears the
                // original error, while the caller gets code 4 with the expired-token message and
                // the original error as cause.
                if (userOAuthCredentials.getListener() != null) {
                    userOAuthCredentials.getListener().onOAuthCredentialsRefreshFailed(userOAuthCredentials, error);
                }
                if (callback != null) {
                    callback.failure(new FCAClientException(4,
                            context.getString(R.string.error_fcaoauth_token_expired_refresh_failed), error));
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        };

        // No form parameters are needed; everything the refresh needs is already in urlWithParams.
        FCAVADBHelpers.makeVADBPOSTCall(context, requestTag, urlWithParams, null, "fca_vadb_client_request_queue_tag", sharedMethods, vadbCallback);
    }

    /**
     * Decides whether credentials can be used as they are or must be refreshed first. The checks
     * run in this order: null credentials, missing listener (code 10), missing or empty access
     * token (code 2), then token age against getTokenExpiry in seconds. An expired token without a
     * refresh token fails with code 3; otherwise refreshOAuthToken takes over and delivers the
     * outcome to the same callback.
     */
    private static void checkRefreshUserOAuthCredentials(int environment, Context context, String requestTag,
                            final UserOAuthCredentials fcaOAuthCredentials,
                            final String socialToken,
                            final FCAAsyncCallback<UserOAuthCredentials, FCAClientException> callback) {

        // null credentials are passed through as a successful null result
        if (callback != null) {
            // start is sent before any check, so every later outcome follows a start, including
            // the immediate success for null credentials.
            callback.start();
            if (fcaOAuthCredentials == null) {
                callback.success(null);
                callback.complete();
                return;
            }
        }
        // A listener is required even when no refresh turns out to be needed; without one the call
        // fails with code 10 before the token is examined.
        if (fcaOAuthCredentials.getListener() == null) {
            if (callback != null) {
                callback.failure(new FCAClientException(10,
                        context.getString(R.string.error_fcaoauth_missing_credentials_update_listener), null));
                callback.complete();
            }
            return;
        }
        if (fcaOAuthCredentials.getoAuthToken() == null || fcaOAuthCredentials.getoAuthToken().isEmpty()) {
            if (callback != null) {
                callback.failure(new FCAClientException(2,
                        context.getString(R.string.error_fcaoauth_credentials_invalid), null));
                callback.complete();
            }
            return;
        }
        // Both times are truncated to whole seconds before subtracting. Example: an access time of
        // 10,000,000 ms becomes 10,000 s; if now is 13,700 s, duration is 3,700, and with a token
        // expiry of 3,600 the token counts as expired and is refreshed. At exactly 3,600 it also
        // counts as expired, because the comparison is greater-or-equal.
        final long currentTime = System.currentTimeMillis() / 1000;

        final long refreshTimeSeconds = fcaOAuthCredentials.getAccessRefreshTokenAcquiredDateMillis() / 1000;
        final long duration = currentTime - refreshTimeSeconds;



        if (duration >= fcaOAuthCredentials.getTokenExpiry()) { // the access token has expired since the last refresh
            // A refresh needs a refresh token; without one the caller gets code 3 and no request
            // is made.
            if (fcaOAuthCredentials.getRefreshToken() == null || fcaOAuthCredentials.getRefreshToken().isEmpty()) {
                if (callback != null) {
                    callback.failure(new FCAClientException(3,
                            context.getString(R.string.error_fcaoauth_token_expired_refresh_impossible),
                            null));
                    callback.complete();
                }
                return;
            }
            // refreshOAuthToken reports to this same callback, so the caller receives the
            // refreshed credentials or the refresh failure from there.
            refreshOAuthToken(environment, context, requestTag, fcaOAuthCredentials, callback);
        } else {
            // The token is still within its expiry, so the same object is returned without any
            // network call.
            callback.success(fcaOAuthCredentials);
            callback.complete();
        }
    }

    /**
     * Retrieve user's full profile
     *
     * @param environment
     * @param context
     * @param userOAuthCredentials
     * @param userId
     * @param callback
     */
    public static void getFullUserProfile(final int environment, int appBrand, Context context, String requestTag,
            UserOAuthCredentials userOAuthCredentials, String userId, boolean isSocialUser,
                String socialToken, String socialSecret, final FCAAsyncCallback<VADBProfile, FCAClientException> callback) {

        Application application = (Application) context.getApplicationContext();

        String fullProfileUrl = FCAVADBUrls.getFullUserProfileURL(environment, context, isSocialUser);

        // GetProfileRequest is built from the Application, the brand and userId; its consumer app
        // id and result type string then feed the data size key.
        GetProfileRequest getProfileRequest = new GetProfileRequest(application, appBrand, userId);

        // Key = consumer app id + userId + result type string, concatenated with no separator. For
        // example, app id 'APP', user 'u1' and result type 'F' give 'APPu1F', which getDataSizeKey
        // then turns into the value sent.
        String key = getProfileRequest.getRequest().getData().getConsumerAppID() + userId + getProfileRequest.getRequest().getResultTypeString();
        String encryptedKey = null;
        try {
            // getDataSizeKey can throw NoSuchAlgorithmException; the catch reports code 12 to the
            // caller.
            encryptedKey = FCAVADBHelpers.getDataSizeKey(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }
        // The key must be stored before gson.toJson below, because the body is serialized once and
        // the request object is not read again afterwards.
        getProfileRequest.getRequest().getData().setDataSizeKey(encryptedKey);

        Gson gson = new Gson();

        final String body = gson.toJson(getProfileRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if(callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if(callback != null) {
                    // VADBProfile has a custom deserializer, so each response builds a Gson
                    // instance with that adapter registered instead of using a plain one.
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(VADBProfile.class, VADBProfile.getDeserializer());
                    Gson gson = builder.create();

                    VADBProfile profile = null;
                    try {
                        profile = gson.fromJson(response.getBody(),
                                VADBProfile.class);
                    } catch (JsonParseException e) {
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, response.getBody(),
                                e));
                        callback.complete();
                        return;
                    }
                    // profile is null when the body is empty, and the caller then receives
                    // success(null).
                    callback.success(profile);
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                if (callback != null) {
                    // Transport failures are rewrapped as code -1; the message is kept, and the
                    // original error, with any API error code it carries, becomes the cause.
                    callback.failure(new FCAClientException(-1,
                            error.getMessage(), error));
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        };

        // Standard VADB headers are built from the credentials and the social token and secret.
        // The credentials are also passed to makeVADBPOSTCall, together with sharedMethods.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment, userOAuthCredentials, socialToken, socialSecret);

        // This overload also receives userOAuthCredentials and socialToken, unlike the shorter
        // overload used for calls without a session, such as doRegisterUser.
        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials, fullProfileUrl, body,
                "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Update user's profile. Updates the UpdateProfileRequest.Request.UpdateUserProfile, which is a subset of
     * the full user profile
     *
     * @param environment
     * @param context
     * @param userOAuthCredentials
     * @param updateProfileRequest
     * @param callback
     */
    public static void updateProfile(int environment, int appBrand, Context context, String requestTag, UserOAuthCredentials userOAuthCredentials,
                    UpdateProfileRequest.Request.UpdateProfileVADBUser updateProfileRequest, boolean isSocialUser,
                String socialToken, String socialSecret, final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {

        // A null context is caught before getApplicationContext is called; the caller sees start,
        // failure with code 6 and complete, synchronously.
        if (context == null) {
            if (callback != null) {
                callback.start();
                callback.failure(new FCAClientException(6, "Null context", null));
                callback.complete();
            }

            return;
        }
        Application application = (Application) context.getApplicationContext();

        String updateProfileUrl = FCAVADBUrls.updateProfileURL(environment, context, isSocialUser);

        // Wraps the caller's profile subset in the full update request. The key below reads its
        // fields back out of this object, so the key reflects exactly what will be sent.
        UpdateProfileRequest updateRequest = new UpdateProfileRequest(application, appBrand, updateProfileRequest);

        // The data size key concatenates the consumer app id and seventeen profile fields in a
        // fixed order, each null field contributing an empty string. Example: app id 'A1', e-mail
        // 'x@y', first name 'Ann' and everything else null give 'A1x@yAnn'. Reordering the appends
        // changes the key.
        StringBuilder keyBuilder = new StringBuilder(updateRequest.getUsrUpdationRequest().getRequestData().getConsumerAppID());
        keyBuilder.append(updateRequest.getUsrUpdationRequest().getUserProfile().getEMail() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getEMail() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getUid() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getUid() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getPwd() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getPwd() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getConfPwd() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getConfPwd() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getFirstName() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getFirstName() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getLastName() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getLastName() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getAddressLine1() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getAddressLine1() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getCity() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getCity() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getState() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getState() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getZip() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getZip() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getZip4() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getZip4() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getWorkAreaCode() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getWorkAreaCode() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getWorkPhoneNumber() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getWorkPhoneNumber() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getHomePhoneAreaCode() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getHomePhoneAreaCode() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getHomePhoneNumber() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getHomePhoneNumber() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getMobileAreaCode() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getMobileAreaCode() : "")
                .append(updateRequest.getUsrUpdationRequest().getUserProfile().getMobilePhoneNumber() != null ? updateRequest.getUsrUpdationRequest().getUserProfile().getMobilePhoneNumber() : "");

        String key = keyBuilder.toString();

        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }
        // The key is set before serialization below, for the same reason as in getFullUserProfile.
        updateRequest.getUsrUpdationRequest().getRequestData().setDataSizeKey(encryptedKey);

        Gson gson = new Gson();

        final String body = gson.toJson(updateRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {

                    VADBUpdateResponse updateProfileResponse = null;
                    Gson gson = new Gson();
                    try {
                        // The body is first read as a generic JsonObject, and only its
                        // usrUpdationResponse member is handed to VADBUpdateResponse.deserialize.
                        JsonObject jsonObject = gson.fromJson(response.getBody(), JsonObject.class);
                        updateProfileResponse = VADBUpdateResponse.deserialize(jsonObject.getAsJsonObject(
                                "usrUpdationResponse"));
                    } catch (JsonParseException e) {
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, response.getBody(),
                                e));
                        callback.complete();
                        return;
                    }

                    // handleResponse decides between success and an API error; complete is sent
                    // here whatever it decided.
                    handleResponse(updateProfileResponse, callback);
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                if (callback != null) {
                    callback.failure(new FCAClientException(-1,
                            error.getMessage(), error));
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment, userOAuthCredentials, socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials, updateProfileUrl, body,
                "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Update User's password for the Profile Screen
     *
     * @param context
     * @param updatePasswordRequestModel
     * @param userOAuthCredentials
     * @param callback
     */
    public static void updatePasswordRequest(final int environment, UpdatePasswordRequestModel updatePasswordRequestModel,
            Context context, String requestTag, UserOAuthCredentials userOAuthCredentials, boolean social, String socialToken, String socialSecret,
                        final FCAAsyncCallback<UpdatePasswordResponseModel, FCAClientException> callback) {
        // The update-password path is appended to the base from lnrRestBaseBuilderNew, which
        // receives the social flag.
        Uri.Builder builder = FCAVADBUrls.lnrRestBaseBuilderNew(environment, context, social);
        builder.appendPath(context.getString(R.string.vadb_url_authority_path_update_password));
        String updatePasswordUrl = builder.build().toString();

        Gson gson = new Gson();

        // The caller's model is serialized as given; no data size key is computed for this call.
        final String body = gson.toJson(updatePasswordRequestModel);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {
                    UpdatePasswordResponseModel updatePasswordResponseModel = null;
                    Gson gson = new Gson();
                    try {
                        // The whole body maps onto UpdatePasswordResponseModel. Success is
                        // reported for any parsable body, including an empty one that yields null.
                        updatePasswordResponseModel = gson.fromJson(response.getBody(),
                                UpdatePasswordResponseModel.class);

                    } catch (JsonParseException e) {
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, response.getBody(),
                                e));
                        callback.complete();
                        return;
                    }

                    callback.success(updatePasswordResponseModel);
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                if (callback != null) {
                    callback.failure(new FCAClientException(-1,
                            error.getMessage(), error));
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        };

        // Headers are built with null credentials, while userOAuthCredentials still goes to
        // makeVADBPOSTCall next; only socialToken and socialSecret reach the header builder.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment, null, socialToken, socialSecret);
        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials, updatePasswordUrl, body,
                "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }


    public static void requestResetPassword(final int environment, int appBrand, Context context, String requestTag, String userId,
                        boolean isSocialUser, String socialToken, String socialSecret,
                        final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        Application application = (Application) context.getApplicationContext();

        Uri.Builder builder = FCAVADBUrls.lnrRestBaseBuilderNew(environment, context, isSocialUser);
        builder.appendPath(context.getString(R.string.vadb_url_authority_path_forgot_password));
        String url = builder.build().toString();

        // The literal '2' is passed both to the request and into the key, giving key = consumer
        // app id + userId + '2'. getUserId uses '1' in the same two places, so the request value
        // and the key value must match.
        LDAPValidationRequest ldapValidationRequest = new LDAPValidationRequest(application, appBrand, userId, "2");
        String key = ldapValidationRequest.getRequest().getData().getConsumerAppID() + userId + "2";
        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }
        ldapValidationRequest.getRequest().getData().setDataSizeKey(encryptedKey);

        Gson gson = new Gson();

        final String body = gson.toJson(ldapValidationRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {
                    VADBUpdateResponse updateResponse = null;
                    Gson gson = new Gson();
                    try {
                        JsonObject jsonObject = gson.fromJson(response.getBody(), JsonObject.class);
                        // The reset response is read from the ldapValResponse member, the same
                        // member that getUserId reads.
                        updateResponse = VADBUpdateResponse.deserialize(jsonObject.getAsJsonObject(
                                "ldapValResponse"));
                    } catch (JsonParseException e) {
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, response.getBody(),
                                e));
                        callback.complete();
                        return;
                    }

                    handleResponse(updateResponse, callback);
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                if (callback != null) {
                    callback.failure(new FCAClientException(-1,
                            error.getMessage(), error));
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        };

        // Headers get null credentials, and the overload used next takes neither credentials nor
        // socialToken.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment, null, socialToken, socialSecret);
        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, url, body, "fca_vadb_client_request_queue_tag", sharedMethods, headerItems, vadbCallback);
    }


    /**
     * Uploads a JPEG image for the given vehicle.
     *
     * @param environment
     * @param userId
     * @param VIN
     * @param jpegImage
     * @param callback
     */
    public static void addVehicleImage(final int environment, Context context, final String requestTag, final String userId, final String VIN, final File jpegImage,
            final UserOAuthCredentials credentials, boolean isSocialUser,
                String socialToken, String socialSecret, final FCAAsyncCallback<ImageUpdateResponse, FCAClientException> callback) {
        // Runs the credential check first so that the upload carries a usable token. The wrapper
        // forwards start, passes the possibly refreshed credentials to addVehicleImageFinish on
        // success, and forwards failures followed by complete.
        checkRefreshUserOAuthCredentials(environment, context, requestTag, credentials, socialToken, new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(UserOAuthCredentials credentials) {
                // The credentials parameter here shadows the outer one, so the checked or
                // refreshed object goes into the upload, not the original.
                addVehicleImageFinish(environment, context, requestTag, userId, VIN, jpegImage, credentials,
                        isSocialUser, socialToken, socialSecret, callback);
            }

            @Override
            public void failure(FCAClientException error) {
                if (callback != null) {
                    callback.failure(error);
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        });
    }

    private static void addVehicleImageFinish(int environment, Context context, String requestTag, String userId, String VIN, File jpegImage,
                        UserOAuthCredentials userOAuthCredentials, boolean isSocialUser,
                        String socialToken, String socialSecret,
                        final FCAAsyncCallback<ImageUpdateResponse, FCAClientException> callback) {

        String addImageURL = FCAVADBUrls.addVehicleImageURL(environment, context, isSocialUser);

        // The first map carries client id, user id, generic id, password, the social token and
        // secret and, for non-social users, a bearer Authorization value; its names come from
        // vadb_header_parameter resources. The second map holds the multipart form values.
        ArrayMap<String, String> params = new ArrayMap<>();

        params.put(context.getString(R.string.vadb_header_parameter_client_id),
                FCAVADBHelpers.getClientId(context, environment));
        params.put(context.getString(R.string.vadb_endpoint_upload_image_parameter_userID), userId);
        params.put(context.getString(R.string.vadb_header_parameter_generic_id),
                context.getString(R.string.configuration_vadb_generic_id));
        params.put(context.getString(R.string.vadb_header_parameter_password_capped),
                context.getString(R.string.configuration_vadb_password));
        // The social token and secret are added for every user, social or not.
        params.put(context.getString(R.string.vadb_header_parameter_gigya_token), socialToken);
        params.put(context.getString(R.string.vadb_header_parameter_gigya_secret), socialSecret);
        // Only non-social users get the Authorization value, formatted from the bearer resource
        // template with the access token. Social users rely on the token and secret added above.
        if(!isSocialUser) {
            params.put(context.getString(R.string.vadb_header_parameter_authorization),
                    String.format(context.getString(R.string.vadb_header_parameter_authorization_value_bearer), userOAuthCredentials.getoAuthToken()));
        }

        // Multipart form values: the default-flag entry takes the value resource named for the 'f'
        // delete flag, followed by the VIN, the image application id and the user id.
        ArrayMap<String, String> contentParams = new ArrayMap<>();
        contentParams.put(context.getString(R.string.vadb_endpoint_upload_image_parameter_defaultFlag),
                context.getString(R.string.vadb_endpoint_update_image_parameter_deleteFlag_value_f));
        contentParams.put(context.getString(R.string.vadb_endpoint_upload_image_parameter_vin), VIN);
        contentParams.put(context.getString(R.string.vadb_endpoint_upload_image_parameter_applicationId),
                context.getString(R.string.vadb_image_applicationId));
        contentParams.put(context.getString(R.string.vadb_endpoint_upload_parameter_image_userId), userId);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback == null) {
                    return;
                }
                // Image responses are XML, parsed with the Simple XML Persister. Any exception
                // during reading, not only a parse error, becomes code 9.
                Serializer serializer = new Persister();
                ImageUpdateResponse imageUpdateResponse = null;
                try {
                    imageUpdateResponse = serializer.read(ImageUpdateResponse.class, response.getBody());

                } catch (Exception e) {
                    stacktrace(e);
                    callback.failure(new FCAClientException(9, "Error parsing image update " +
                            "response", e));
                    callback.complete();
                    return;
                }

                // A null result produces neither success nor failure, only complete.
                if (imageUpdateResponse != null) {
                    if (imageUpdateResponse.isSuccessful()) {
                        callback.success(imageUpdateResponse);
                    } else {
                        // An unsuccessful image response becomes an API error built from its own
                        // code and message.
                        callback.failure(FCAClientException.APIError(imageUpdateResponse.getCode(),
                                imageUpdateResponse.getMessage()));

                    }

                }
                callback.complete();
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };
        // The factory is requested through sharedMethods with this callback, so a construction
        // failure is reported here before anything is uploaded.
        SSLSocketFactory socketFactory = sharedMethods.getTLSSocketFactory(vadbCallback);
        // On API 20 and above a null factory is normal, so null stops the upload only on older
        // devices, where it means the failure was already reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && socketFactory == null) {
            return; // error was called in getTLSSocketFactory
        }

        // The image upload bypasses makeVADBPOSTCall and posts a multipart request directly,
        // tagged with requestTag and the shared queue tag. The file's own name is used as the
        // part's file name.
        VolleyRESTClient.postMultiPartJPEGRequest(requestTag, "fca_vadb_client_request_queue_tag", context,
                socketFactory, addImageURL,
                params,
                contentParams,
                jpegImage.getName(), jpegImage, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override
                    public void start() {
                        vadbCallback.start();
                    }

                    @Override
                    public void success(StringHeadersResponse result) {
                        vadbCallback.success(result);
                    }

                    @Override
                    public void failure(VolleyError error) {
                        // Volley errors become code -1 with the original as cause before reaching
                        // the VADBCallback. complete from Volley is ignored because the
                        // vadbCallback handlers already end the caller's sequence.
                        vadbCallback.failure(new FCAClientException(-1, error.getMessage(), error));
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    /**
     * Delete an image of the user's vehicle by its image id.
     *
     * @param environment
     * @param userId
     * @param imageId
     * @param callback
     */
    public static void deleteVehicleImage(int environment, Context context, String requestTag, String userId,
                UserOAuthCredentials userOAuthCredentials, boolean isSocialUser, String imageId,
                String socialToken, String socialSecret,
                final FCAAsyncCallback<ImageUpdateResponse, FCAClientException> callback) {

        // The URL template contains TOKENPLACEHOLDER, which is replaced by the user id;
        // String.replace replaces every occurrence.
        String deleteImageUrl = FCAVADBUrls.deleteVehicleImageURL(environment, context, isSocialUser)
                .replace("TOKENPLACEHOLDER", userId);



        // A delete is sent as an image update: the delete flag takes the 't' resource and the
        // default flag the 'f' resource, and the image is identified by imageId under the image
        // application id.
        VehicleImageUpdateModel vehicleImageUpdateModel = new VehicleImageUpdateModel(
                context.getString(R.string.vadb_image_applicationId),
                userId,
                context.getString(R.string.vadb_endpoint_update_image_parameter_deleteFlag_value_t),
                context.getString(R.string.vadb_endpoint_upload_image_parameter_defaultFlag_value_f),
                imageId);


        Gson gson = new Gson();

        final String body = gson.toJson(vehicleImageUpdateModel);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {

                    Serializer serializer = new Persister();
                    ImageUpdateResponse imageUpdateResponse = null;
                    try {
                        imageUpdateResponse = serializer.read(ImageUpdateResponse.class, response.getBody());
                        // The response message is written to the debug log under the tag 'Delete
                        // Vehicle'.
                        Log.d("Delete Vehicle", imageUpdateResponse.getMessage());
                        // An already-deleted image counts as success, matched case-insensitively
                        // against the full message text, so repeating a delete of the same image
                        // returns success.
                        if(imageUpdateResponse.isSuccessful() || imageUpdateResponse.getMessage().equalsIgnoreCase("IMAGE WITH PROVIDED IMAGE ID IS ALREADY DELETED/ARCHIVED.")) {
                            callback.success(imageUpdateResponse);
                        } else {
                            callback.failure(
                                    FCAClientException.APIError(imageUpdateResponse.getCode(),
                                            imageUpdateResponse.getMessage()));
                        }
                    } catch (Exception e) {
                        // Any exception while reading or judging the response becomes code 9, with
                        // the raw body appended to the message.
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, "Error parsing image " +
                                "update response " + response.getBody(), e));
                        callback.complete();
                        return;
                    }

                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment,
                userOAuthCredentials, socialToken, socialSecret);

        // Posted with headers, but through the overload that takes neither credentials nor
        // socialToken.
        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, deleteImageUrl,
                body, "fca_vadb_client_request_queue_tag", sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Asks the backend to update the user's data.
     *
     * @param environment
     * @param userId
     * @param userOAuthCredentials
     * @param callback
     */
    public static void triggerUserBackendUpdate(final int environment, int appBrand, Context context, String requestTag, String userId,
                final UserOAuthCredentials userOAuthCredentials, boolean isSocialUser,
                String socialToken, String socialSecret,
                final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        // A null context returns immediately without calling any callback method, unlike
        // updateProfile, which reports code 6.
        if (context == null) {
            return;
        }

        String backendUpdateUrl = FCAVADBUrls.userBackendUpdateURL(environment, context, isSocialUser);

        Application application = (Application) context.getApplicationContext();

        BackendUpdateRequest backendUpdateRequest = new BackendUpdateRequest(application, appBrand, userId);

        // Key = consumer app id + the request's user id; the user id is read back from the request
        // object rather than taken from the parameter.
        String key = backendUpdateRequest.getRequest().getData().getConsumerAppID() + backendUpdateRequest.getRequest().getUserID();

        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }
        backendUpdateRequest.getRequest().getData().setDataSizeKey(encryptedKey);

        Gson gson = new Gson();

        // The body is serialized after the key has been stored in the request.
        final String body = gson.toJson(backendUpdateRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {

                    VADBUpdateResponse updateResponse = null;
                    Gson gson = new Gson();
                    try {
                        JsonObject jsonObject = gson.fromJson(response.getBody(), JsonObject.class);
                        // Reads the backendUpdationResponse member before handing it to
                        // VADBUpdateResponse.deserialize.
                        updateResponse = VADBUpdateResponse.deserialize(jsonObject.getAsJsonObject(
                                "backendUpdationResponse"));
                    } catch (JsonParseException e) {
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, response.getBody(),
                                e));
                        callback.complete();
                        return;
                    }

                    handleResponse(updateResponse, callback);
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                // Transport failures pass through unchanged, whereas updateProfile rewraps them as
                // -1.
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment, userOAuthCredentials, socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials, backendUpdateUrl, body,
                "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }


    /**
     * Trigger user vehicle discovery
     *
     * @param environment
     * @param context
     * @param userOAuthCredentials
     * @param userId
     * @param callback
     */
    public static void triggerUserVehicleDiscovery(final int environment, int appBrand, Context context, String requestTag,
                final UserOAuthCredentials userOAuthCredentials, String userId, boolean isSocialUser,
                String socialToken, String socialSecret,
                final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {

        Application application = (Application) context.getApplicationContext();

        String discoverVehiclesUrl = FCAVADBUrls.discoverVehiclesURL(environment, context, isSocialUser);

        DiscoverVehiclesRequest discoverVehiclesRequest = new DiscoverVehiclesRequest(application, appBrand, userId);

        // Key = consumer app id + user id, built the same way as in triggerUserBackendUpdate but
        // from DiscoverVehiclesRequest.
        String key = discoverVehiclesRequest.getRequest().getData().getConsumerAppID() + discoverVehiclesRequest.getRequest().getUserID();

        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }
        discoverVehiclesRequest.getRequest().getData().setDataSizeKey(encryptedKey);

        Gson gson = new Gson();

        final String body = gson.toJson(discoverVehiclesRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {

                    VADBUpdateResponse updateResponse = null;
                    Gson gson = new Gson();
                    try {
                        JsonObject jsonObject = gson.fromJson(response.getBody(), JsonObject.class);
                        // The discovery result sits under discoverVehiclesResponse.
                        updateResponse = VADBUpdateResponse.deserialize(jsonObject.getAsJsonObject(
                                "discoverVehiclesResponse"));
                    } catch (JsonParseException e) {
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, response.getBody(),
                                e));
                        callback.complete();
                        return;
                    }

                    handleResponse(updateResponse, callback);
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment, userOAuthCredentials, socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials, discoverVehiclesUrl, body,
                "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Turns a parsed VADBUpdateResponse into one callback result: success when isSuccessful,
     * otherwise an API error taken from the first entry of getErrors. When the response is
     * unsuccessful and has no errors, neither success nor failure is sent; the callers send
     * complete themselves afterwards. updateResponse and callback must be non-null.
     */
    private static void handleResponse(
            VADBUpdateResponse updateResponse, FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        if (updateResponse.isSuccessful()) {
            callback.success(updateResponse);
        }  else if (updateResponse.getErrors() != null && updateResponse.getErrors().size() > 0) {

            // Only the first error is reported; any later entries are dropped.
            com.obdaren.fcaclient.data.vadb.Error error = updateResponse.getErrors().get(0);
            String descriptionError = "";
            String codeError = "";
            // A null entry in the list yields an API error with an empty code and description.
            if (error != null) {
                descriptionError = error.getDesc();
                codeError = error.getCode();
            }

            String code = codeError;
            // TextUtils.isEmpty is also true for null, so a null code or description from the
            // error is sent as an empty string.
            if (TextUtils.isEmpty(codeError)) {
                code = "";
            }
            String description = descriptionError;
            if (TextUtils.isEmpty(descriptionError)) {
                description = "";
            }

            callback.failure(FCAClientException.APIError(code, description));
        }
    }

    /**
     * Add a vehicle using the VIN
     *
     * @param environment
     * @param context
     * @param userId
     * @param vin
     * @param callback
     */
    public static void addVehicleByVIN(final int environment, int appBrand, Context context, String requestTag, UserOAuthCredentials userOAuthCredentials,
                final String userId, String vin, boolean isSocialUser, String socialToken, String socialSecret,
                final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        Application application = (Application) context.getApplicationContext();

        String url = FCAVADBUrls.addVehicleURL(environment, context, isSocialUser);

        AddVehicleRequest addVehicleRequest = new AddVehicleRequest(application, appBrand, userId, vin);

        // Key = consumer app id + VIN only; the user id is in the request but not in the key.
        String key = addVehicleRequest.getRequest().getData().getConsumerAppID() + vin;

        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }
        addVehicleRequest.getRequest().getData().setDataSizeKey(encryptedKey);

        Gson gson = new Gson();

        String body = gson.toJson(addVehicleRequest);

        // Response handling is shared with addVehicleByYMM through getAddVehicleCallback.
        VADBCallback vadbCallback = getAddVehicleCallback(callback);

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment, userOAuthCredentials, socialToken, socialSecret);


        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials, url, body,
                "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Shared VADBCallback for both add-vehicle methods. It forwards start, reads the
     * addVehiclesResponse member on success and hands it to handleResponse, sends complete after
     * either outcome, and passes transport failures through unchanged.
     */
    private static VADBCallback getAddVehicleCallback(final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        return new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {
                    VADBUpdateResponse updateResponse = null;
                    Gson gson = new Gson();

                    try {
                        JsonObject jsonObject = gson.fromJson(response.getBody(), JsonObject.class);
                        updateResponse = VADBUpdateResponse.deserialize(jsonObject.getAsJsonObject(
                                "addVehiclesResponse"));
                    } catch (JsonParseException e) {
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, response.getBody(),
                                e));
                        callback.complete();
                        return;
                    }

                    handleResponse(updateResponse, callback);
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };
    }

    /**
     * add a vehicle using the YMM
     *
     * @param environment
     * @param context
     * @param userId
     * @param vin
     * @param year
     * @param model
     * @param callback
     */
    public static void addVehicleByYMM(final int environment, int appBrand, Context context, String requestTag,
                UserOAuthCredentials userOAuthCredentials, final String userId,
                String vin, int year, String model, boolean isSocialUser,
                String socialToken, String socialSecret,
                final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        Application application = (Application) context.getApplicationContext();

        String url = FCAVADBUrls.addVehicleURL(environment, context, isSocialUser);

        // This constructor adds year and model. No make parameter exists, so the make used in the
        // key comes from whatever the request object itself holds.
        AddVehicleRequest addVehicleRequest = new AddVehicleRequest(application, appBrand, userId, vin, year, model);

        // Key = consumer app id + make + model + year, with the int year appended in decimal. For
        // example, app 'A', make 'M', model 'X' and year 1999 give 'AMX1999'.
        String key = addVehicleRequest.getRequest().getData().getConsumerAppID() + addVehicleRequest.getRequest().getMake() + addVehicleRequest.getRequest().getModel() + addVehicleRequest.getRequest().getYear();

        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }
        addVehicleRequest.getRequest().getData().setDataSizeKey(encryptedKey);

        Gson gson = new Gson();

        String body = gson.toJson(addVehicleRequest);

        VADBCallback vadbCallback = getAddVehicleCallback(callback);

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment, userOAuthCredentials, socialToken, socialSecret);


        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials, url, body,
                "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Remove an added vehicle from the user's account using the VIN.
     *
     * @param environment
     * @param userId
     * @param vin
     * @param callback
     */
    public static void removeVehicle(final int environment, int appBrand, Context context, String requestTag,
                UserOAuthCredentials userOAuthCredentials, final String userId, String vin, boolean isSocialUser,
                String socialToken, String socialSecret,
                final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        Application application = (Application) context.getApplicationContext();

        String url = FCAVADBUrls.removeVehicleURL(environment, context, isSocialUser);

        RemoveVehicleRequest removeVehicleRequest = new RemoveVehicleRequest(application, appBrand, userId, vin);


        // Key = consumer app id + user id + VIN.
        String key = removeVehicleRequest.getRequest().getData().getConsumerAppID() + userId + vin;
        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }

        removeVehicleRequest.getRequest().getData().setDataSizeKey(encryptedKey);

        Gson gson = new Gson();

        String body = gson.toJson(removeVehicleRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {
                    VADBUpdateResponse updateResponse = null;
                    Gson gson = new Gson();
                    try {
                        JsonObject jsonObject = gson.fromJson(response.getBody(), JsonObject.class);
                        // Reads the removeVehiclesResponse member.
                        updateResponse = VADBUpdateResponse.deserialize(jsonObject.getAsJsonObject(
                                "removeVehiclesResponse"));
                    } catch (JsonParseException e) {
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, response.getBody(),
                                e));
                        callback.complete();
                        return;
                    }

                    handleResponse(updateResponse, callback);
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment, userOAuthCredentials, socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials, url, body,
                "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Set a user's global MDL dealer
     *
     * @param environment
     * @param userId
     * @param dealerCode
     * @param dealerNumber
     * @param callback
     */
    public static void setMDLGlobalDealer(final int environment, int appBrand,
                Context context, String requestTag, UserOAuthCredentials userOAuthCredentials,
                final String userId, final String dealerCode, final String dealerNumber, boolean isSocialUser,
                String socialToken, String socialSecret, final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        // The dealer-preference endpoint name goes into mdlGlobalDealerURL; getMDLGlobalDealer
        // passes the get-preference name to the same builder.
        String url = FCAVADBUrls.mdlGlobalDealerURL(environment, context, isSocialUser,
                context.getString(R.string.vadb_endpoint_dealer_preference));

        String code = dealerCode;
        // A null dealer code is sent as the literal string 'null', and a null dealer number as
        // '000', so the request always has both fields.
        if (code == null) {
            code = "null";
        }

        String number = dealerNumber;
        if (number == null) {
            number = "000";
        }

        // MDL requests carry no data size key; the body holds only user id, code and number.
        SetMDLDealerRequest setMDLDealerRequest = new SetMDLDealerRequest(userId, code, number);

        Gson gson = new Gson();

        String body = gson.toJson(setMDLDealerRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {
                    VADBUpdateResponse updateResponse = null;
                    Gson gson = new Gson();

                    try {
                        JsonObject jsonObject = gson.fromJson(response.getBody(), JsonObject.class);
                        // Unlike the other update calls, the whole body is deserialized, not a
                        // named member.
                        updateResponse = VADBUpdateResponse.deserialize(jsonObject);
                    } catch (JsonParseException e) {
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, response.getBody(),
                                e));
                        callback.complete();
                        return;
                    }

                    handleResponse(updateResponse, callback);
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        // MDL headers also take the app brand, which the standard header builder does not.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeadersForMDL(context, environment, userOAuthCredentials, socialToken, socialSecret,
                appBrand);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials, url, body,
                "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }


    /**
     * Registers an account for an e-mail address. It builds OCBasicRegistrationRequest with the
     * brand's API letter in upper case, keys it with consumer app id + e-mail, and posts with
     * registration headers that carry no OAuth credentials. FCAClientTools.handleApiResponse with
     * RegisterUserDeserializer then decides success or failure from the body.
     */
    public static void doRegisterUser(final int environment, Context context, String requestTag,
                        final String email, int appBrand, boolean isSocialUser,
                        String socialToken, String socialSecret,
                        final FCAAsyncCallback<RegisterUserStatusData, FCAClientException> callback) {
        Application application = (Application) context.getApplicationContext();

        String url = FCAVADBUrls.registerUserURL(environment, context, isSocialUser);

        // The brand letter is upper-cased before it enters the request; for example, 'x' becomes
        // 'X'.
        String brandLetter = FCABrandTools.getFCAAPIBrandLetter(application, appBrand);

        OCBasicRegistrationRequest registrationRequest = new OCBasicRegistrationRequest(application, appBrand, email, brandLetter.toUpperCase());

        String key = registrationRequest.getRequest().getData().getConsumerAppID() + registrationRequest.getRequest().getEmail();

        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }
        registrationRequest.getRequest().getData().setDataSizeKey(encryptedKey);

        Gson gson = new Gson();

        String body = gson.toJson(registrationRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                // The body's status decides: a refused registration (e.g. 155, e-mail in use) fails.
                FCAClientTools.handleApiResponse(response.getBody(), new RegisterUserDeserializer(), callback);
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRegisterRequestHeaders(context, environment, socialToken, socialSecret);

        // The overload used takes no credentials and no socialToken.
        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, url, body,
                "fca_vadb_client_request_queue_tag", sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Links a social identity to an account. The key = brand app id + social uid + social username
     * + logoRequestId is hashed with getDataSizeKey256 and passed into the SocialLinkRequest
     * constructor, then the request is posted with basic headers to the social link URL; the
     * parsed SocialLinkResponse is returned as is.
     */
    public static void linkSocialToPelvizo(final int environment, Context context, String requestTag,
                String socialUid, int appBrand, String socialUsername, String logoRequestId, String socialToken,
                String socialSecret, final FCAAsyncCallback<SocialLinkResponse, FCAClientException> callback) {
        Application application = (Application) context.getApplicationContext();
        final String brandAppId = FCABrandTools.getBrandAppId(application, appBrand);
        // Country and language are fixed at 'us' and 'en' for every link request.
        String country = "us";
        String langLoc = "en";

        String key = brandAppId + socialUid + socialUsername + logoRequestId;

        String encryptedKey = null;
        try {
            // The social link, registration and validation calls use getDataSizeKey256, while
            // socialCreatePassword and the VADB account calls use getDataSizeKey.
            encryptedKey = FCAVADBHelpers.getDataSizeKey256(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }

        // Here the key is computed before the request exists and handed to its constructor, so
        // there is no later setter step to keep in order.
        SocialLinkRequest socialLinkRequest = new SocialLinkRequest(brandAppId, country, langLoc, encryptedKey,
                socialUid, socialUsername, logoRequestId);

        Gson gson = new Gson();

        String body = gson.toJson(socialLinkRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                Gson gson = new Gson();
                SocialLinkResponse linkResponse = null;
                try {
                    // Only JsonSyntaxException is caught, and it becomes code 8 with the parser's
                    // message. An empty body parses to null and also ends as code 8.
                    linkResponse = gson.fromJson(response.getBody(), SocialLinkResponse.class);
                } catch (JsonSyntaxException e) {
                    stacktrace(e);
                    if (callback != null) {
                        callback.failure(new FCAClientException(8, e
                                .getMessage(), e));
                        callback.complete();
                    }
                    return;
                }
                if (callback != null) {
                    if (linkResponse != null) {
                        callback.success(linkResponse);
                    } else {
                        callback.failure(new FCAClientException(8, "Could not parse result", null));
                    }

                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        // Basic headers are built from the environment, socialToken and socialSecret only; no
        // OAuth credentials are involved.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBBasicHeaders(context, environment, socialToken,
                socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, FCAVADBUrls.getSocialLinkURL(environment, context), body,
                "fca_vadb_client_request_queue_tag", sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Registers a social user unless the e-mail already belongs to an account, then links the new
     * account in Gigya.
     */
    public static void attemptToRegisterSocialUser(final int environment, final Context context, final String requestTag, final String username,
                final String firstName, final String lastName, final int appBrand, final String gigyaUID, final String socialProviderName,
                final String logoRequestId, final String socialToken, final String socialSecret,
                final FCAAsyncCallback<String, FCAClientException> callback) {
        // The first step checks whether the e-mail already has an account. The caller's start
        // comes from this step, and the nested steps below leave start empty, so the caller sees
        // it once.
        validateSocialLogin(environment, context, requestTag, username, appBrand, socialToken, socialSecret,
                new FCAAsyncCallback<SocialUser, FCAClientException>() {
                    @Override
                    public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(SocialUser result) {
                        // A SocialUser without a user id means no account exists, so a new one is
                        // registered and then linked. Any other result stops the flow with an
                        // error.
                        if (result.getUserId() == null) {
                            registerNewSocialUser(environment, context, requestTag, username, firstName, lastName,
                                    logoRequestId, socialProviderName, appBrand, socialToken, socialSecret,
                                    new FCAAsyncCallback<SocialRegistrationResponse, FCAClientException>() {
                                        @Override
                                        public void start() {

                                        }

                                        @Override
                                        public void success(SocialRegistrationResponse result) {
                                            // The new account's uid from the registration response
                                            // is linked to the social uid; the caller finally
                                            // receives the id string returned by
                                            // linkAccountInGigya.
                                            linkAccountInGigya(environment, context, requestTag, appBrand,
                                                    result.getResponseInfo().getUserProfile().getUid(),
                                                    gigyaUID, socialToken, socialSecret,
                                                    new FCAAsyncCallback<String, FCAClientException>() {
                                                        @Override
                                                        public void start() {

                                                        }

                                                        @Override
                                                        public void success(String result) {
                                                            // linkAccountInGigya sends success only with a
                                                            // non-null id, so this branch forwards it and
                                                            // completes whenever a callback is present.
                                                            if (callback != null && result != null) {
                                                                callback.success(result);
                                                                callback.complete();
                                                            }
                                                        }

                                                        @Override
                                                        public void failure(FCAClientException error) {
                                                            if (callback != null) {
                                                                callback.failure(error);
                                                                callback.complete();
                                                            }
                                                        }

                                                        @Override
                                                        public void complete() {

                                                        }
                                                    });
                                        }

                                        @Override
                                        public void failure(FCAClientException error) {
                                            if (callback != null) {
                                                callback.failure(error);
                                                callback.complete();
                                            }
                                        }

                                        @Override
                                        public void complete() {
                                        }
                                    });
                        } else {
                            // The existing SocialUser is serialized to JSON and carried as the
                            // exception message.
                            String socialUserJson = new Gson().toJson(result);
                            // Code 14 is used when isSocialOnlyUser is true and code 13 otherwise.
                            // callback is used here and in failure below without a null check, so
                            // a non-null callback is required.
                            if (result.isSocialOnlyUser()) {
                                callback.failure(new FCAClientException(14,
                                        socialUserJson, null));
                            } else {
                                callback.failure(new FCAClientException(13,
                                        socialUserJson, null));
                            }
                            callback.complete();
                        }
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        callback.failure(error);
                        callback.complete();
                    }

                    @Override
                    public void complete() {

                    }
                });

    }

    /**
     * Link Social Accounts in Gigya
     *
     * @param context
     * @param fcaUID
     * @param socialUID
     * @param callback
     */
    public static void linkAccountInGigya(final int environment, final Context context, final String requestTag, final int appBrand,
            final String fcaUID, final String socialUID, final String socialToken, final String socialSecret,
                final FCAAsyncCallback<String, FCAClientException> callback) {
        // The link request carries the brand app id, the account uid and the social uid,
        // serialized without a data size key.
        final Application application = (Application) context.getApplicationContext();
        final String brandAppId = FCABrandTools.getBrandAppId(application, appBrand);
        SocialLinkGigyaRequest request = new SocialLinkGigyaRequest(brandAppId, fcaUID, socialUID);
        final String body = new Gson().toJson(request);

        VADBCallback vadbCallback = new VADBCallback() {
            // start is empty, so a direct caller of linkAccountInGigya never receives start;
            // attemptToRegisterSocialUser has already sent it by this point.
            @Override
            public void start() {

            }

            @Override
            public void success(StringHeadersResponse response) {
                Gson gson = new Gson();
                LinkAccountInGigyaResponse gigyaResponse = null;
                try {
                    // Every exception here, not only parse errors, becomes code 7 with its
                    // message.
                    gigyaResponse = gson.fromJson(response.getBody(), LinkAccountInGigyaResponse.class);
                } catch (Exception e) {
                    stacktrace(e);
                    if (callback != null) {
                        callback.failure(new FCAClientException(7, e.getMessage(), e));
                        callback.complete();
                    }
                    return;
                }
                if (callback != null) {
                    // Success needs a non-null getPelvizoUserId; without one the caller gets code
                    // 7 with 'ID not found'.
                    if (gigyaResponse.getPelvizoUserId() != null) {
                        callback.success(gigyaResponse.getPelvizoUserId());
                    } else {
                        callback.failure(new FCAClientException(7, "ID not found", null));
                    }
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        // Link headers come from a dedicated builder that takes only the environment and the
        // social values.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildLinkGigyaHeaders(context, environment, socialToken,
                socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, FCAVADBUrls.linkGigyaURL(environment, context), body,
                "fca_vadb_client_request_queue_tag", sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Private registration step of attemptToRegisterSocialUser. It uses the brand's
     * registration-specific app id from getBrandRegisterSocialAppId, hashes it together with the
     * user's fields using getDataSizeKey256, and returns the parsed SocialRegistrationResponse.
     */
    private static void registerNewSocialUser(int environment, Context context, String requestTag, String username, String firstName,
                String lastName, String logoRequestId, String socialProviderName, int appBrand, String socialToken,
                String socialSecret, FCAAsyncCallback<SocialRegistrationResponse, FCAClientException> callback) {
        String brandAppId = FCABrandTools.getBrandRegisterSocialAppId((Application) context.getApplicationContext(), appBrand);

        // Key order: brand app id, username, first name, last name, logoRequestId, provider name.
        // The request constructor takes the same values in its own order, with the hashed key
        // last.
        String key = brandAppId + username + firstName + lastName + logoRequestId + socialProviderName;
        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey256(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }

        SocialRegistrationRequest request = new SocialRegistrationRequest(username, firstName, lastName, logoRequestId,
                socialProviderName, brandAppId, encryptedKey);

        final String body = new Gson().toJson(request);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                Gson gson = new Gson();
                SocialRegistrationResponse registrationResponse = null;
                try {
                    registrationResponse = gson.fromJson(response.getBody(), SocialRegistrationResponse.class);
                } catch (JsonSyntaxException e) {
                    // A syntax error goes straight to basicFailureState as code 8, skipping
                    // stacktrace.
                    basicFailureState(new FCAClientException(8, e.getMessage(), e),
                            callback);
                    return;
                }
                // An empty body parses to null and becomes code 8 with its own message.
                if (registrationResponse != null) {
                    if (callback != null) {
                        callback.success(registrationResponse);
                        callback.complete();
                    }
                } else {
                    if (callback != null) {
                        callback.failure(new FCAClientException(8,
                                "Unable to parse registration response", null));
                        callback.complete();
                    }
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {}
        };

        // The registration header builder takes the environment as its last argument, unlike the
        // other builders in this class.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBSocialRegistrationheaders(context, socialToken,
                socialSecret, environment);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, FCAVADBUrls.getSocialRegistrationURL(environment, context),
                body, "fca_vadb_client_request_queue_tag", sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Validate that a user created using a social account already exists.
     *
     * @param context
     * @param email
     * @param callback
     */
    public static void validateSocialLogin(int environment, Context context, String requestTag, String email, int appBrand,
                String socialToken, String socialSecret, final FCAAsyncCallback<SocialUser, FCAClientException> callback) {
        Application application = (Application) context.getApplicationContext();
        String brandAppId = FCABrandTools.getBrandAppId(application, appBrand);

        // Key = brand app id + e-mail, hashed with the 256 variant below.
        String key = brandAppId + email;

        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey256(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }
        // The hashed key is a constructor argument, placed between the brand app id and the
        // e-mail.
        LDAPSocialValidationRequest ldapSocialValidationRequest = new LDAPSocialValidationRequest(brandAppId,
                encryptedKey, email);

        String body = new Gson().toJson(ldapSocialValidationRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                Gson gson = new Gson();
                SocialUser user = null;
                try {
                    // Only JsonSyntaxException is caught; null from an empty body becomes code 8
                    // with 'Could not parse user'.
                    user = gson.fromJson(response.getBody(), SocialUser.class);
                } catch (JsonSyntaxException e) {
                    stacktrace(e);
                    if (callback != null) {
                        callback.failure(new FCAClientException(8, e.getMessage(), e));
                        callback.complete();
                    }
                    return;
                }
                if (callback != null) {
                    // A parsed user is returned even when it has no user id;
                    // attemptToRegisterSocialUser reads that case as no existing account.
                    if (user != null) {
                        callback.success(user);
                    } else {
                        callback.failure(new FCAClientException(8, "Could not parse user", null));
                    }

                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBBasicHeaders(context, environment, socialToken,
                socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, FCAVADBUrls.getSocialValidationURL(environment, context),
                body, "fca_vadb_client_request_queue_tag", sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Get a user's id
     *
     * @param environment
     * @param userId
     * @param userOAuthCredentials
     * @param callback
     */
    public static void getUserId(int environment, Context context, String requestTag, UserOAuthCredentials userOAuthCredentials,
                final String userId, int appBrand, boolean isSocialUser, String socialToken,
                String socialSecret, final FCAAsyncCallback<String, FCAClientException> callback) {

        Application application = (Application) context.getApplicationContext();

        // The literal '1' goes into both the request and the key below; requestResetPassword uses
        // '2' in the same way.
        LDAPValidationRequest ldapValidationRequest = new LDAPValidationRequest(application, appBrand, userId,
                "1");

        String key = ldapValidationRequest.getRequest().getData().getConsumerAppID() + userId + "1";

        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }

        ldapValidationRequest.getRequest().getData().setDataSizeKey(encryptedKey);

        Gson gson = new Gson();

        // The body is serialized only after setDataSizeKey has run.
        final String body = gson.toJson(ldapValidationRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {
                    Gson gson = new Gson();
                    try {
                        JsonObject jsonObject = gson.fromJson(response.getBody(), JsonObject.class);
                        // The uid is read from the ldapValResponse member; a missing uid becomes
                        // code 8 with the raw body.
                        VADBUserIdResponse userIdResponse = VADBUserIdResponse.deserialize(
                                jsonObject.getAsJsonObject("ldapValResponse"));
                        String receivedId = userIdResponse.getUid();
                        if (receivedId != null) {
                            callback.success(receivedId);
                        } else {
                            callback.failure(new FCAClientException(8, response.getBody(), null));
                        }
                    } catch (JsonParseException e) {
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, response.getBody(),
                                e));
                        callback.complete();
                        return;
                    }

                    // Reached after success or the missing-uid failure, so each non-exception path
                    // ends with one complete.
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment,
                userOAuthCredentials, socialToken, socialSecret);


        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials,
                FCAVADBUrls.getUserIDURL(environment, context, isSocialUser), body,
                "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Forwards an error and then complete, and does nothing for a null callback. The raw
     * FCAAsyncCallback type lets one helper serve callbacks of every result type.
     */
    private static void basicFailureState(FCAClientException error,
            FCAAsyncCallback callback) {
        if (callback != null) {
            callback.failure(error);
            callback.complete();
        }
    }

    /**
     * Get service history for a chrysler vehicle. Callback containing ChryslerHistoryStatusData is
     * only returned if successful.
     *
     * @param environment
     * @param VIN
     * @param userID
     * @param userOAuthCredentials
     * @param callback
     */
    public static void getChryslerVehicleServiceHistory(int environment, Context context, String requestTag,
            String VIN, String userID, UserOAuthCredentials userOAuthCredentials, boolean isSocialUser,
                String socialToken, String socialSecret, final FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException> callback) {
        // The dealer history request uses the JSON response type and the history info type from
        // resources, plus VIN and user id; no data size key is added.
        GetDealerServiceHistoryModel getDealerServiceHistoryModel = new GetDealerServiceHistoryModel(
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_type_value_json),
                VIN,
                context.getString(R.string.endpoint_chryslerhistory_parameter_info_type_value_history),
                userID);
        Gson gson = new Gson();
        final String body = gson.toJson(getDealerServiceHistoryModel);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                // FCAClientTools.handleApiResponse with ChryslerHistoryDeserializer decides
                // success or failure from the body; this method sends nothing to the caller after
                // that call.
                FCAClientTools.handleApiResponse(response.getBody(), new
                        ChryslerHistoryDeserializer(), callback);
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        // Dealer history uses the standard VADB headers; the user-entered history calls below use
        // the NCS header builder instead.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeaders(context, environment, userOAuthCredentials, socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials,
                FCAVADBUrls.getDealerServiceHistoryURL(environment, context, isSocialUser),
                body, "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Get service history for a non-Chrysler vehicle. Callback containing
     * NonChryslerHistoryStatusData is only returned if successful.
     *
     * @param environment
     * @param VIN
     * @param userID
     * @param userOAuthCredentials
     * @param callback
     */
    public static void getNonChryslerVehicleServiceHistory(int environment, Context context, String requestTag,
                String VIN, String userID, UserOAuthCredentials userOAuthCredentials, boolean isSocialUser,
                String socialToken, String socialSecret,
                final FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException> callback) {
        // User-entered history is requested with the JSON response type and the 's' response-mode
        // resource.
        GetUserServiceHistoryModel getUserServiceHistoryModel = new GetUserServiceHistoryModel(
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_type_value_json),
                VIN,
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_mode_value_s),
                userID);
        Gson gson = new Gson();
        final String body = gson.toJson(getUserServiceHistoryModel);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                FCAClientTools.handleApiResponse(response.getBody(), new
                        NonChryslerHistoryDeserializer(), callback);
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBNCSRequestHeaders(context, environment, userOAuthCredentials, socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials,
                FCAVADBUrls.getUserServiceHistoryURL(environment, context, isSocialUser),
                body, "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Update a service history entry using a history item. Callback containing
     * NonChryslerHistoryStatusData is only returned if successful.
     *
     * @param environment
     * @param VIN
     * @param userID
     * @param historyItem
     * @param userOAuthCredentials
     * @param callback
     */
    public static void updateNonChryslerVehicleServiceHistoryItem(
                final int environment, Context context, String requestTag, String VIN, String userID, NonChryslerHistoryItem historyItem,
                UserOAuthCredentials userOAuthCredentials, boolean isSocialUser,
                String socialToken, String socialSecret, final FCAAsyncCallback<NonChryslerHistoryStatusData,
                        FCAClientException> callback) {
        // Update and add both route to checkServiceAndModify and behave identically; whether the
        // request inserts or updates depends only on the item's service id.
        checkServiceAndModify(environment, context, requestTag, VIN, userID, historyItem, userOAuthCredentials, isSocialUser, socialToken, socialSecret, callback);
    }

    /**
     * Validates a history item before calling modifyNonChryslerVehicleServiceHistory: the service
     * date must be non-null, the category list non-empty and the odometer reading zero or more.
     * Otherwise the caller gets code 6 with the missing-fields message and complete, without a
     * start.
     */
    private static void checkServiceAndModify(int environment, Context context, String requestTag, String VIN, String userID,
                NonChryslerHistoryItem historyItem, UserOAuthCredentials userOAuthCredentials, boolean isSocialUser,
                String socialToken, String socialSecret, final FCAAsyncCallback<NonChryslerHistoryStatusData,
                        FCAClientException> callback) {
        if (historyItem.getService_date() != null && historyItem.getServiceCategoryList() != null
                && historyItem.getServiceCategoryList().size() != 0 &&
                historyItem.getOdometer_reading() >= 0) {
            modifyNonChryslerVehicleServiceHistory(environment, context, requestTag, VIN, userID, historyItem, userOAuthCredentials, isSocialUser, socialToken, socialSecret, callback);
        } else if (callback != null) {
            callback.failure(new FCAClientException(6, context.getString(R
                    .string.error_fcab2c_request_missing_fields), null));
            callback.complete();
        }
    }

    /**
     * Add a new service history item using a history item object. Callback containing
     * NonChryslerHistoryStatusData is only returned if successful.
     *
     * @param environment
     * @param VIN
     * @param userID
     * @param historyItem
     * @param userOAuthCredentials
     * @param callback
     */
    public static void addNonChryslerVehicleServiceHistoryItem(int environment,
            Context context, String requestTag, String VIN, String userID, NonChryslerHistoryItem historyItem,
            UserOAuthCredentials userOAuthCredentials, boolean isSocialUser,
                String socialToken, String socialSecret,
            final FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException> callback) {
        // Identical to updateNonChryslerVehicleServiceHistoryItem; an item that has a service id
        // is sent as an update even through this method.
        checkServiceAndModify(environment, context, requestTag, VIN, userID, historyItem, userOAuthCredentials, isSocialUser, socialToken, socialSecret, callback);
    }

    private static void modifyNonChryslerVehicleServiceHistory(int environment, Context context, String requestTag, String VIN, String userID,
            NonChryslerHistoryItem historyItem, UserOAuthCredentials userOAuthCredentials,
                boolean isSocialUser, String socialToken, String socialSecret,
            final FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException> callback) {
        // A null or empty service id selects the 'i' mode resource; any other service id selects
        // the 'u' mode resource.
        String modType = TextUtils.isEmpty(historyItem.getService_id()) ?
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_mode_value_i) :
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_mode_value_u);
        // Joins the categories with commas and no spaces; for example, ['oil', 'tires', 'brakes']
        // becomes 'oil,tires,brakes', and a single entry stays as it is.
        StringBuilder categories = new StringBuilder();
        ArrayList<String> serviceCategories = historyItem.getServiceCategoryList();
        if (serviceCategories != null && !serviceCategories.isEmpty()) {
            categories.append(serviceCategories.get(0));
            if (serviceCategories.size() > 1) {
                for (int i = 1; i < serviceCategories.size(); i ++) {
                    categories.append(',');
                    categories.append(serviceCategories.get(i));
                }
            }
        }
        // Null or empty location and provider become empty strings. The service date is formatted
        // with FCAClientTools.getMDYdashesFormat, and the odometer with Locale.US so its digits
        // are ASCII whatever the device locale; for example, 45000 becomes '45000'.
        ModifyUserServiceHistoryModel modifyUserServiceHistoryModel = new ModifyUserServiceHistoryModel(
                modType,
                historyItem.getService_desc(),
                categories.toString(),
                TextUtils.isEmpty(historyItem.getLocation()) ? "" : historyItem.getLocation(),
                TextUtils.isEmpty(historyItem.getService_provider()) ? "" : historyItem.getService_provider(),
                FCAClientTools.getDateString(FCAClientTools.getMDYdashesFormat(), historyItem.getService_date()),
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_type_value_json),
                VIN,
                userID,
                String.format(Locale.US, "%d", historyItem.getOdometer_reading()),
                historyItem.getService_id());
        Gson gson = new Gson();
        final String body = gson.toJson(modifyUserServiceHistoryModel);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                FCAClientTools.handleApiResponse(response.getBody(), new
                        NonChryslerHistoryDeserializer(), callback);
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        // Uses the same NCS headers as getNonChryslerVehicleServiceHistory.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBNCSRequestHeaders(context, environment, userOAuthCredentials,
                socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials,
                FCAVADBUrls.modifyUserServiceHistoryURL(environment, context, isSocialUser),
                body, "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Delete a service history item as identified by the VIN and serviceID. Callback containing
     * NonChryslerHistoryStatusData is only returned if successful.
     *
     * @param environment
     * @param VIN
     * @param userID
     * @param serviceID
     * @param userOAuthCredentials
     * @param callback
     */
    public static void deleteNonChryslerServiceHistoryItem(int environment,
            Context context, String requestTag, String VIN, String userID, String serviceID,
            UserOAuthCredentials userOAuthCredentials, boolean isSocialUser,
                String socialToken, String socialSecret,
            final FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException> callback) {
        // The deletion is identified by VIN, user id and service id with the 'd' mode resource,
        // and no item validation runs before it.
        DeleteUserServiceHistoryModel deleteUserServiceHistoryModel = new
                DeleteUserServiceHistoryModel(
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_mode_value_d),
                serviceID,
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_type_value_json),
                VIN,
                userID);
        Gson gson = new Gson();
        final String body = gson.toJson(deleteUserServiceHistoryModel);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                FCAClientTools.handleApiResponse(response.getBody(), new
                        NonChryslerHistoryDeserializer(), callback);
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBNCSRequestHeaders(context, environment, userOAuthCredentials, socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials,
                FCAVADBUrls.deleteUserServiceHistoryURL(environment, context, isSocialUser),
                body, "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Get optional warranty/coverage info for the given vehicle, based on its odometer reading
     *
     * @param environment
     * @param context
     * @param userOAuthCredentials
     * @param vin
     * @param userId
     * @param odometer
     * @param callback
     */
    public static void getWarrantyInfo(final int environment, Context context, String requestTag,
                final UserOAuthCredentials userOAuthCredentials, String vin, String userId, int odometer,
                boolean isSocialUser, String socialToken, String socialSecret,
                final FCAAsyncCallback<WarrantyResponse, FCAClientException> callback) {
        // One Gson instance serves both building the request JSON below and parsing the response
        // in the callback.
        final Gson gson = new Gson();
        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                WarrantyResponse warrantyResponse = null;
                try {
                    // Any exception becomes code 8; an empty body parses to null and is also
                    // reported as code 8.
                    warrantyResponse = gson.fromJson(response.getBody(), WarrantyResponse.class);
                } catch (Exception e) {
                    stacktrace(e);
                    if (callback != null) {
                        callback.failure(new FCAClientException(8, e.getMessage(), e));
                        callback.complete();
                    }
                    return;
                }
                if (callback != null) {
                    if (warrantyResponse != null) {
                        callback.success(warrantyResponse);
                    } else {
                        callback.failure(new FCAClientException(8, "Problem getting coverage info", null));
                    }

                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        // SimpleDateFormat without a Locale uses the device's default locale to format today's
        // request date as year-month-day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        JsonObject json = new JsonObject();
        json.addProperty("vin", vin);
        // The source, coverage types, flags and odometer type are fixed literals; only VIN,
        // odometer, request date and user id vary between calls.
        json.addProperty("source", "MOPCOM");
        json.addProperty("coverageTypes", "BAS,POW");
        json.addProperty("coverageFlag", "Y");
        json.addProperty("wccFlag", "Y");
        json.addProperty("odometerType", "M");
        // addProperty with an int stores a JSON number, so the odometer is sent unquoted, for
        // example 12000 rather than '12000'.
        json.addProperty("odometer", odometer);
        json.addProperty("requestDate", format.format(new Date()));
        json.addProperty("userID", userId);
        String body = gson.toJson(json);

        // Uses the company-car header builder and URL, with the credentials also passed to
        // makeVADBPOSTCall.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBCompanyCarRequestHeaders(context, environment, userOAuthCredentials,
                socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials,
                FCAVADBUrls.getCompanyCarUrl(environment, context, isSocialUser), body,
                "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Creates a password for a social user
     *
     * @param context
     * @param username
     * @param logoRequestId
     * @param appBrand
     * @param callback
     */
    public static void socialCreatePassword(int environment, Context context, String requestTag, final int appBrand, String username,
            String logoRequestId, String socialToken, String socialSecret,
            final FCAAsyncCallback<String, FCAClientException> callback) {
        Application application = (Application) context.getApplicationContext();
        String brandAppId = FCABrandTools.getBrandAppId(application, appBrand);

        // Key = brand app id + username + logoRequestId, hashed with getDataSizeKey rather than
        // the 256 variant used by the other social calls.
        String key = brandAppId + username + logoRequestId;

        String encryptedKey = null;
        try {
            encryptedKey = FCAVADBHelpers.getDataSizeKey(key);
        } catch (NoSuchAlgorithmException e) {
            stacktrace(e);
            if (callback != null) {
                callback.failure(new FCAClientException(12, "Unable to create data size key", e));
                callback.complete();
                return;
            }
        }


        // Three of the request's fields are sent as empty strings; the hashed key is the last
        // constructor argument.
        CreatePasswordRequest request = new CreatePasswordRequest(username,
                logoRequestId,
                "",
                brandAppId,
                "",
                "",
                encryptedKey);

        String body = new Gson().toJson(request);
        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {
                    // The raw response body is the result; no parsing is done, and success does
                    // not send complete itself.
                    callback.success(response.getBody());
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {
                // This is the only VADBCallback in this class whose complete forwards to the
                // caller, which pairs with the success above that does not complete.
                if (callback != null) {
                    callback.complete();
                }
            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBCreatePasswordHeaders(context, environment, socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, FCAVADBUrls.createPasswordURL(environment, context), body,
                "fca_vadb_client_request_queue_tag", sharedMethods, headerItems, vadbCallback);
    }


    /**
     * Set the nickname for a user's vehicle.
     *
     * @param environment
     * @param VIN
     * @param nickname
     * @param userID
     */
    public static void setVehicleNickname(final int environment, Context context,
            String requestTag, String VIN, String nickname, String userID,
            UserOAuthCredentials credentials, final boolean isSocialUser, String socialToken, String socialSecret,
            final FCAAsyncCallback<NicknameStatusData, FCAClientException> callback) {
        // The nickname update uses the 'u' mode and JSON response type resources.
        VehicleNickNameModel vehicleNickNameModel = new VehicleNickNameModel(
                VIN,
                userID,
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_mode_value_u),
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_type_value_json),
                nickname);
        Gson gson = new Gson();
        final String body = gson.toJson(vehicleNickNameModel);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                FCAClientTools.handleApiResponse(response.getBody(), new
                        NicknameDeserializer(), callback);
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        // Nickname calls use the OWNSWS header builder.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBOWNSWSRequestHeaders(context, environment, credentials, socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, credentials,
                FCAVADBUrls.setVehicleNicknameURL(environment, context, isSocialUser),
                body, "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Manually store vehicle mileage (UEM).
     *
     * @param environment
     * @param VIN
     * @param userID
     * @param mileage
     * @param callback
     */
    public static void setVehicleMileage(int environment, Context context, String requestTag, String VIN,
                String userID, int mileage, UserOAuthCredentials credentials, boolean isSocialUser, String socialToken,
                String socialSecret,
                final FCAAsyncCallback<MaintenanceStatusData, FCAClientException> callback) {
        // Storing and fetching maintenance data share getUEMCallback, so both return
        // MaintenanceStatusData.
        final VADBCallback vadbCallback = getUEMCallback(callback);

        // Mileage is sent as a decimal string; for example, 32500 becomes '32500' through
        // String.valueOf, which does not depend on locale.
        StoreVehicleMileageModel storeVehicleMileageModel = new StoreVehicleMileageModel(
                VIN,
                String.valueOf(mileage),
                userID,
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_mode_value_u),
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_type_value_json));
        Gson gson = new Gson();
        final String body = gson.toJson(storeVehicleMileageModel);

        // Both UEM calls use the SVCMNT header builder.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildSVCMNTRequestHeaders(context, environment,
                credentials, socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, credentials,
                FCAVADBUrls.storeUEMURL(environment, context, isSocialUser),
                body, "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Requests maintenance recommendations (based on UEM requests)
     *
     * @param environment
     * @param VIN
     * @param userID
     * @param callback
     */
    public static void getRecommendedMaintenance(int environment, Context context, String requestTag, String VIN,
            String userID, UserOAuthCredentials credentials, boolean isSocialUser,
                String socialToken, String socialSecret,
            final FCAAsyncCallback<MaintenanceStatusData, FCAClientException> callback) {

        final VADBCallback vadbCallback = getUEMCallback(callback);

        // The fetch request uses the 's' mode, the JSON response type and the detail-schedule 'n'
        // resource, with a fixed '0' as its second argument.
        GetVehicleMileageModel getVehicleMileageModel = new GetVehicleMileageModel(
                VIN,
                "0",
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_mode_value_s),
                context.getString(R.string.endpoint_chryslerhistory_parameter_response_type_value_json),
                context.getString(R.string.endpoint_uem_parameter_detail_schedule_n),
                userID);
        Gson gson = new Gson();
        final String body = gson.toJson(getVehicleMileageModel);

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildSVCMNTRequestHeaders(context, environment, credentials, socialToken, socialSecret);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, credentials,
                FCAVADBUrls.getUEMUrl(environment, context, isSocialUser),
                body, "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Generic callback builder for UEM calls
     *
     * @param callback
     * @return
     */
    private static VADBCallback getUEMCallback(final FCAAsyncCallback<MaintenanceStatusData, FCAClientException> callback) {
        // Logs the raw body at debug level, then lets FCAClientTools.handleApiResponse with
        // MaintenanceDeserializer produce the result; transport failures pass through unchanged.
        return new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                Log.d("Success", response.getBody().toString());
                FCAClientTools.handleApiResponse(response.getBody(), new
                        MaintenanceDeserializer(), callback);
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };
    }

    /**
     * Request a global mdl dealer entry for the user
     *
     * @param environment
     * @param userId
     * @param userOAuthCredentials
     * @param callback
     */
    public static void getMDLGlobalDealer(final int environment, int appBrand, Context context, String requestTag,
                final UserOAuthCredentials userOAuthCredentials, final String userId,
                boolean isSocialUser, String socialToken, String socialSecret,
                final FCAAsyncCallback<VADBUpdateResponse, FCAClientException> callback) {
        String url = FCAVADBUrls.mdlGlobalDealerURL(environment, context, isSocialUser,
                context.getString(R.string.vadb_endpoint_dealer_get_preference));

        // Only the user id is needed; no data size key is computed.
        GetMDLDealerRequest getMDLDealerRequest = new GetMDLDealerRequest(userId);

        Gson gson = new Gson();

        String body = gson.toJson(getMDLDealerRequest);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {
                    VADBUpdateResponse updateResponse = null;
                    Gson gson = new Gson();

                    try {
                        JsonObject jsonObject = gson.fromJson(response.getBody(), JsonObject.class);
                        // The whole body is deserialized, as in setMDLGlobalDealer.
                        updateResponse = VADBUpdateResponse.deserialize(jsonObject);
                    } catch (JsonParseException e) {
                        stacktrace(e);
                        callback.failure(new FCAClientException(9, response.getBody(),
                                e));
                        callback.complete();
                        return;
                    }

                    handleResponse(updateResponse, callback);
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                basicFailureState(error, callback);
            }

            @Override
            public void complete() {

            }
        };

        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildVADBRequestHeadersForMDL(context,
                environment, userOAuthCredentials, socialToken, socialSecret, appBrand);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, userOAuthCredentials, url,
                body, "fca_vadb_client_request_queue_tag", socialToken, sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Checks if the vehicle is Jeep Wave active
     *
     * @param environment
     * @param VIN
     * @param userID
     * @param callback
     */
    public static void getJeepWaveContractStatus(int environment, Context context, String requestTag, String VIN,
            String userID, String dealerID,
                final FCAAsyncCallback<JeepWaveResponseModel, FCAClientException> callback) {
        // The request carries VIN, user id, dealer id and the fixed 'MOC' literal.
        JeepWaveRequestModel jeepWaveRequestModel= new JeepWaveRequestModel(
                VIN,
                userID,
                dealerID,
                "MOC");

        Gson gson = new Gson();
        final String body = gson.toJson(jeepWaveRequestModel);

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                // callback is used without a null check in every handler here, so callers must
                // pass one.
                callback.start();
            }

            @Override
            public void success(StringHeadersResponse response) {
                Log.d("Success", response.getBody().toString());
                JeepWaveResponseModel jeepWaveResponseModel;
                Gson gson = new Gson();
                try {
                    // The whole body is read as a JsonObject and handed to
                    // JeepWaveResponseModel.deserialize; only a JsonParseException is reported, as
                    // code 9.
                    jeepWaveResponseModel = JeepWaveResponseModel.deserialize(gson.fromJson(response.getBody(),
                            JsonObject.class));
                } catch (JsonParseException e) {
                    stacktrace(e);
                    callback.failure(new FCAClientException(9, response.getBody(),
                            e));
                    callback.complete();
                    return;
                }
                callback.success(jeepWaveResponseModel);
                callback.complete();
            }

            @Override
            public void failure(FCAClientException error) {
                // Transport failures pass through unchanged.
                callback.failure(error);
                callback.complete();
            }

            @Override
            public void complete() {

            }
        };

        // Headers are built from environment alone; no user credentials or social values are sent.
        ArrayMap<String, String> headerItems = FCAVADBHelpers.buildJeepWaveRequestHeadersForMDL(context, environment);

        FCAVADBHelpers.makeVADBPOSTCall(environment, context, requestTag, FCAVADBUrls.getJeepWaveUrl(environment, context),
                body, "fca_vadb_client_request_queue_tag", sharedMethods, headerItems, vadbCallback);
    }

    /**
     * Revoke the user's refresh token
     *
     * @param environment
     * @param userOAuthCredentials
     * @param callback
     */
    public static void revokeRefreshToken(final int environment, Context context, final String requestTag,
                final UserOAuthCredentials userOAuthCredentials,
                final FCAAsyncCallback<String, FCAClientException> callback) {

        String url = FCAVADBUrls.revokeRefreshTokenURL(environment, context);

        // Form parameters: the configured OAuth client id, the refresh token and a token type hint
        // from resources. userOAuthCredentials must be non-null.
        ArrayMap<String, String> params = new ArrayMap<>();

        params.put(context.getString(R.string.endpoint_oauth_method_token_parameter_client_id),
                context.getString(R.string.configuration_oauth_client_id));

        params.put(context.getString(R.string.endpoint_oss_oauth_method_token),
                userOAuthCredentials.getRefreshToken());

        params.put(context.getString(R.string.endpoint_oauth_method_token_parameter_token_type_hint),
                context.getString(R.string.endpoint_oauth_method_token_parameter_revoke_refresh_token));

        VADBCallback vadbCallback = new VADBCallback() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                if (callback != null) {
                    // A successful revoke sends only complete; the caller's success is never
                    // called, so the String result type goes unused.
                    callback.complete();
                }
            }

            @Override
            public void failure(FCAClientException error) {
                if (callback != null) {
                    // Failures are rewrapped as code -1, with the original error as cause.
                    callback.failure(new FCAClientException(-1,
                            error.getMessage(), error));
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        };

        // Posted as form parameters without custom headers, through the same overload the login
        // methods use.
        FCAVADBHelpers.makeVADBPOSTCall(context, requestTag, url, params, "fca_vadb_client_request_queue_tag",
                sharedMethods, vadbCallback);
    }



    /**
     * Has an empty body, so caught exceptions are not logged here; where a callback exists, they
     * reach it only as the cause of the FCAClientException it receives.
     */
    private static void stacktrace(Exception e) {}



    /**
     * Internal four-step contract between this class and the request helpers. Each public method
     * adapts it to its caller's FCAAsyncCallback, and most implementations leave complete empty
     * because their success and failure handlers already finish the caller's sequence.
     */
    public interface VADBCallback {
        void start();
        void success(StringHeadersResponse response);
        void failure(FCAClientException error);
        void complete();
    }

    /**
     * Lets code outside this class call the private checkRefreshUserOAuthCredentials and
     * getTLSSocketFactory through the sharedMethods instance.
     */
    public interface SharedMethods {
        void checkRefreshUserOAuthCredentials(int environment, Context context, String requestTag,
                UserOAuthCredentials userOAuthCredentials,
                String socialToken,
                final FCAAsyncCallback<UserOAuthCredentials, FCAClientException> callback);

        /**
         * Returns null on API 20 and above; on older devices, null means a failure has already
         * been reported to vadbCallback.
         */
        SSLSocketFactory getTLSSocketFactory(VADBCallback vadbCallback);
    }
}
