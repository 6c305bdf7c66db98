/*
 * Maps an integer environment to per-environment string resources (service hosts, client ids and
 * secrets, passwords), builds the header maps sent with each kind of request, and issues POST
 * requests through VolleyRESTClient, turning failures into client exceptions with numeric codes.
 * All the environment lookups except the OAuth authority one go through one private resolver. The
 * header builders call those lookups and read header key names and fixed values from the passed
 * Context's resources. The POST helpers take a prepared header map, obtain a socket factory from
 * the shared methods object and report through a VADBCallback. The credential-aware overload first
 * refreshes the user's OAuth credentials and rewrites the Authorization header before posting.
 */
package com.obdaren.fcaclient.util;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.R;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holds only static members and no fields, so every call works solely from its arguments and the
 * Context's resources.
 */
public class FCAVADBHelpers {

    //! Environment values: 1 = production, 2 = UAT, 3 = test.

    public static String getUrlAuthority(Context context, int environment) {
        // Any value outside the three known constants, such as 0 or 4, falls back to the
        // production host resource; a null context yields null through getStringFromContext rather
        // than an exception.
        int id;
        switch(environment) {
            case FCAVADB.PRODUCTION:
                id = R.string.vadb_url_authority_production;
                break;
            case FCAVADB.UAT:
                id = R.string.vadb_url_authority_uat;
                break;
            case FCAVADB.TEST:
                id = R.string.vadb_url_authority_test;
                break;
            default:
                id = R.string.vadb_url_authority_production;
        }
        return getStringFromContext(context, id);
    }

    /**
     * Same pattern as getUrlAuthority but over the recall resources, where UAT maps to the stage
     * entry and TEST to the development entry; unknown values fall back to production, and a null
     * context yields null.
     */
    public static String getRecallUrlAuthority(Context context, int environment) {
        int id;
        switch(environment) {
            case FCAVADB.PRODUCTION:
                id = R.string.vinrecall_url_authority_production;
                break;
            case FCAVADB.UAT:
                id = R.string.vinrecall_url_authority_stage;
                break;
            case FCAVADB.TEST:
                id = R.string.vinrecall_url_authority_development;
                break;
            default:
                id = R.string.vinrecall_url_authority_production;
        }
        return getStringFromContext(context, id);
    }

    /**
     * Takes the environment first and the context second, the reverse of the host lookups. The
     * value is the one placed under the caps password header by buildVADBNCSRequestHeaders;
     * unknown environments use the production value.
     */
    public static String getNCSPassword(int environment, Context context) {
        int id;
        switch(environment) {
            case FCAVADB.PRODUCTION:
                id = R.string.vadb_header_parameter_PASSWORD_value_prod;
                break;
            case FCAVADB.UAT:
                id = R.string.vadb_header_parameter_PASSWORD_value_uat;
                break;
            case FCAVADB.TEST:
                id = R.string.vadb_header_parameter_PASSWORD_value_test;
                break;
            default:
                id = R.string.vadb_header_parameter_PASSWORD_value_prod;
                break;
        }

        return getStringFromContext(context, id);
    }

    /**
     * id starts at the production resource and there is no default branch, so an unrecognised
     * environment keeps it. Unlike the other lookups this calls context.getString directly instead
     * of getStringFromContext, so context must be non-null.
     */
    public static String getFCAAuthority(Context context, int environment) {
        int id = R.string.oauth_authority_production;
        switch (environment) {
            case FCAVADB.PRODUCTION:
                id = R.string.oauth_authority_production;
                break;
            case FCAVADB.UAT:
                id = R.string.oauth_authority_uat;
                break;
            case FCAVADB.TEST:
                id = R.string.oauth_authority_test;
                break;
        }

        return context.getString(id);
    }

    /**
     * Supplies the caps password header for buildSVCMNTRequestHeaders; unknown environments use
     * the production value and a null context yields null.
     */
    public static String getSVCPassword(int environment, Context context) {
        int id;
        switch(environment) {
            case FCAVADB.PRODUCTION:
                id = R.string.vadb_header_parameter_svc_PASSWORD_value_prod;
                break;
            case FCAVADB.UAT:
                id = R.string.vadb_header_parameter_svc_PASSWORD_value_uat;
                break;
            case FCAVADB.TEST:
                id = R.string.vadb_header_parameter_svc_PASSWORD_value_test;
                break;
            default:
                id = R.string.vadb_header_parameter_svc_PASSWORD_value_prod;
                break;
        }

        return getStringFromContext(context, id);
    }

    /**
     * Supplies the caps password header for buildVADBOWNSWSRequestHeaders, with the same
     * production fallback and null-context behaviour as the other password lookups.
     */
    public static String getOWNSWSPassword(int environment, Context context) {
        int id;
        switch(environment) {
            case FCAVADB.PRODUCTION:
                id = R.string.vadb_header_parameter_owns_PASSWORD_value_prod;
                break;
            case FCAVADB.UAT:
                id = R.string.vadb_header_parameter_owns_PASSWORD_value_uat;
                break;
            case FCAVADB.TEST:
                id = R.string.vadb_header_parameter_owns_PASSWORD_value_test;
                break;
            default:
                id = R.string.vadb_header_parameter_owns_PASSWORD_value_prod;
                break;
        }

        return getStringFromContext(context, id);
    }

    /**
     * Returns the path resource for the environment; unknown values fall back to production, and a
     * null context gives null.
     */
    public static String getUrlAuthorityB2CPath(Context context, int environment) {
        int id;
        switch(environment) {
            case FCAVADB.PRODUCTION:
                id = R.string.vadb_url_authority_path_b2c_production;
                break;
            case FCAVADB.UAT:
                id = R.string.vadb_url_authority_path_b2c_uat;
                break;
            case FCAVADB.TEST:
                id = R.string.vadb_url_authority_path_b2c_test;
                break;
            default:
                id = R.string.vadb_url_authority_path_b2c_production;
        }
        return getStringFromContext(context, id);
    }

    /**
     * Unlike the host and password lookups, an unknown environment falls back to the UAT id, so
     * getClientId(ctx, 4) returns the same string as getClientId(ctx, 2). Almost every header
     * builder in this class calls this for its client id entry.
     */
    public static String getClientId(Context context, int environment) {
        int id;
        switch(environment) {
            case FCAVADB.PRODUCTION:
                id = R.string.vadb_header_parameter_client_id_value_production;
                break;
            case FCAVADB.UAT:
                id = R.string.vadb_header_parameter_client_id_value_uat;
                break;
            case FCAVADB.TEST:
                id = R.string.vadb_header_parameter_client_id_value_test;
                break;
            default:
                id = R.string.vadb_header_parameter_client_id_value_uat;
        }
        return getStringFromContext(context, id);
    }

    /**
     * Also falls back to UAT for unknown environments. buildVADBRegisterRequestHeaders always
     * sends it, while buildVADBRequestHeaders and buildVADBRequestHeadersForMDL send it only when
     * no credentials are given.
     */
    public static String getClientSecret(Context context, int environment) {
        int id;
        switch(environment) {
            case FCAVADB.PRODUCTION:
                id = R.string.vadb_header_parameter_client_secret_value_production;
                break;
            case FCAVADB.UAT:
                id = R.string.vadb_header_parameter_client_secret_value_uat;
                break;
            case FCAVADB.TEST:
                id = R.string.vadb_header_parameter_client_secret_value_test;
                break;
            default:
                id = R.string.vadb_header_parameter_client_secret_value_uat;
        }
        return getStringFromContext(context, id);
    }

    /**
     * Reads the separate _new set of client ids, used in this class only by the header builder
     * that also adds the JSON content type; unknown environments fall back to the UAT entry.
     */
    public static String getClientIdNew(Context context, int environment) {
        int id;
        switch(environment) {
            case FCAVADB.PRODUCTION:
                id = R.string.vadb_header_parameter_client_id_value_production_new;
                break;
            case FCAVADB.UAT:
                id = R.string.vadb_header_parameter_client_id_value_uat_new;
                break;
            case FCAVADB.TEST:
                id = R.string.vadb_header_parameter_client_id_value_test_new;
                break;
            default:
                id = R.string.vadb_header_parameter_client_id_value_uat_new;
        }
        return getStringFromContext(context, id);
    }

    /**
     * Companion to getClientIdNew over the _new secret resources, with the same UAT fallback, used
     * by the same content-type header builder.
     */
    public static String getClientSecretNew(Context context, int environment) {
        int id;
        switch(environment) {
            case FCAVADB.PRODUCTION:
                id = R.string.vadb_header_parameter_client_secret_value_production_new;
                break;
            case FCAVADB.UAT:
                id = R.string.vadb_header_parameter_client_secret_value_uat_new;
                break;
            case FCAVADB.TEST:
                id = R.string.vadb_header_parameter_client_secret_value_test_new;
                break;
            default:
                id = R.string.vadb_header_parameter_client_secret_value_uat_new;
        }
        return getStringFromContext(context, id);
    }

    /**
     * Shared resolver for the lookups above: a null context returns null instead of throwing, so
     * such a caller gets a null value it would then carry into a header map.
     */
    private static String getStringFromContext(Context context, int id) {
        if (context != null) {
            return context.getString(id);
        }
        return null;
    }

    //!--------------------------------------------------------------------------------------------
    //!  Headers for Requests
    //!--------------------------------------------------------------------------------------------

    public static ArrayMap<String, String> buildVADBBasicHeaders(Context context, int environment,
                                                                 String b2cToken, String b2cUid) {
        // Token and uid headers are added only when non-empty; TextUtils.isEmpty treats null and
        // "" alike, so both leave the key out rather than sending a blank value.
        ArrayMap<String, String> vadb_headers = new ArrayMap<>();
        if (!TextUtils.isEmpty(b2cToken)) {
            vadb_headers.put(context.getString(R.string.vadb_header_parameter_gigya_token), b2cToken);
        }
        if (!TextUtils.isEmpty(b2cUid)) {
            vadb_headers.put(context.getString(R.string.vadb_header_parameter_gigya_secret), b2cUid);
        }
        // The client id entry is always present, so the map holds one to three entries depending
        // on which optional values were given.
        vadb_headers.put(context.getString(R.string.vadb_header_parameter_client_id), FCAVADBHelpers.getClientId(context, environment));

        return vadb_headers;
    }

    /**
     * Same token, secret and client id entries as buildVADBBasicHeaders, plus a fixed generic id
     * and password read from configuration resources.
     */
    public static ArrayMap<String, String> buildVADBCreatePasswordHeaders(Context context, int environment,
                                                                          String gigyaToken, String gigyaSecret) {
        ArrayMap<String, String> vadbHeaders = new ArrayMap<>();

        if (!TextUtils.isEmpty(gigyaToken)) {
            vadbHeaders.put(context.getString(R.string.vadb_header_parameter_gigya_token), gigyaToken);
        }
        if (!TextUtils.isEmpty(gigyaSecret)) {
            vadbHeaders.put(context.getString(R.string.vadb_header_parameter_gigya_secret), gigyaSecret);
        }

        vadbHeaders.put(context.getString(R.string.vadb_header_parameter_client_id), FCAVADBHelpers.getClientId(context, environment));

        //!!! Generic id and password headers for the VADB call.

        vadbHeaders.put(context.getString(R.string.vadb_header_parameter_generic_id),
                context.getString(R.string.configuration_vadb_generic_id));

        // This password goes under the capped key, not the plain password key used by
        // buildVADBRequestHeaders, so the two maps are not interchangeable even though they share
        // the same configuration values.
        vadbHeaders.put(context.getString(R.string.vadb_header_parameter_password_capped),
                context.getString(R.string.configuration_vadb_password));

        return vadbHeaders;
    }

    /**
     * Entries match buildVADBBasicHeaders for the same arguments; each builder has its own code,
     * so an edit to one leaves the other unchanged.
     */
    public static ArrayMap<String, String> buildLinkGigyaHeaders(Context context, int environment,
                                                                 String gigyaToken, String gigyaSecret) {
        ArrayMap<String, String> vadb_headers = new ArrayMap<>();
        if (!TextUtils.isEmpty(gigyaToken)) {
            vadb_headers.put(context.getString(R.string.vadb_header_parameter_gigya_token), gigyaToken);
        }
        if (!TextUtils.isEmpty(gigyaSecret)) {
            vadb_headers.put(context.getString(R.string.vadb_header_parameter_gigya_secret), gigyaSecret);
        }

        vadb_headers.put(context.getString(R.string.vadb_header_parameter_client_id), FCAVADBHelpers.getClientId(context, environment));

        return vadb_headers;
    }

    /**
     * The environment comes last in this builder's parameters, unlike the others.
     */
    public static ArrayMap<String, String> buildVADBSocialRegistrationheaders(Context context,
                                                                              String gigyaToken, String gigyaSecret, int environment) {
        ArrayMap<String, String> headers = new ArrayMap<>();
        if (!TextUtils.isEmpty(gigyaToken)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_token), gigyaToken);
        }
        if (!TextUtils.isEmpty(gigyaSecret)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_secret), gigyaSecret);
        }
        // Client id goes under the capped client id key here, and the generic id and password come
        // from the social resources rather than the configuration ones.
        headers.put(context.getString(R.string.vadb_header_parameter_client_id_capped),
                FCAVADBHelpers.getClientId(context, environment));
        headers.put(context.getString(R.string.vadb_header_parameter_generic_id),
                context.getString(R.string.vadb_social_generic_id));
        headers.put(context.getString(R.string.vadb_header_parameter_password_capped),
                context.getString(R.string.vadb_social_password));
        return headers;
    }

    /**
     * Both client id and client secret are always sent here, with the register generic id and
     * password under the plain password key.
     */
    public static ArrayMap<String, String> buildVADBRegisterRequestHeaders(Context context,
                                                                           int environment, String vadbToken, String gigyaSecret) {

        ArrayMap<String, String> headers = new ArrayMap<>();

        // vadbToken is stored under the same token key the other builders use for their token
        // argument.
        if (!TextUtils.isEmpty(vadbToken)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_token), vadbToken);
        }
        if (!TextUtils.isEmpty(gigyaSecret)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_secret), gigyaSecret);
        }
        headers.put(context.getString(R.string.vadb_header_parameter_generic_id),
                context.getString(R.string.configuration_vadb_register_generic_id));
        headers.put(context.getString(R.string.vadb_header_parameter_password),
                context.getString(R.string.configuration_vadb_register_password));
        headers.put(context.getString(R.string.vadb_header_parameter_client_id), FCAVADBHelpers.getClientId(context, environment));
        headers.put(context.getString(R.string.vadb_header_parameter_client_secret), FCAVADBHelpers.getClientSecret(context, environment));
        return headers;

    }

    //!--------------------------------------------------------------------------------------------
    //! Requests
    //!--------------------------------------------------------------------------------------------

    public static ArrayMap<String, String> buildVADBRequestHeaders(Context context, int environment,
                                                                   UserOAuthCredentials credentials, String vadbToken, String gigyaSecret) {

        // Base header set for user requests: the optional token and secret, the configuration
        // generic id and password, and the client id.
        ArrayMap<String, String> headers = new ArrayMap<>();

        if (!TextUtils.isEmpty(vadbToken)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_token), vadbToken);
        }
        if (!TextUtils.isEmpty(gigyaSecret)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_secret), gigyaSecret);
        }
        headers.put(context.getString(R.string.vadb_header_parameter_generic_id),
                context.getString(R.string.configuration_vadb_generic_id));
        headers.put(context.getString(R.string.vadb_header_parameter_password),
                context.getString(R.string.configuration_vadb_password));
        headers.put(context.getString(R.string.vadb_header_parameter_client_id), FCAVADBHelpers.getClientId(context, environment));
        // With credentials, a Bearer Authorization header is added only when the OAuth token
        // differs from vadbToken; when they are equal the token travels only in the token header.
        // Without credentials the client secret is sent instead, so this method never adds both.
        // getoAuthToken() must be non-null here, since equals is called on it.
        if (credentials != null) {
            if (!credentials.getoAuthToken().equals(vadbToken)) {
                // The bearer resource is a String.format pattern with the token as its only
                // argument; the credential-refreshing POST overload rebuilds this same string to
                // compare against the stored entry.
                headers.put(context.getString(R.string.vadb_header_parameter_authorization),
                        String.format(context.getString(R.string.vadb_header_parameter_authorization_value_bearer),
                                credentials.getoAuthToken()));
            }
        } else {
            headers.put(context.getString(R.string.vadb_header_parameter_client_secret), FCAVADBHelpers.getClientSecret(context, environment));
        }
        return headers;

    }

    public static ArrayMap<String, String> buildVADBRequestHeadersForMDL(Context context, int environment,
                                                                         UserOAuthCredentials credentials, String vadbToken, String gigyaSecret,
                                                                         int mdlBrand) {
        // Same entries and credential rules as buildVADBRequestHeaders, plus an app id header
        // chosen by mdlBrand.
        ArrayMap<String, String> headers = new ArrayMap<>();

        // The cast assumes getApplicationContext returns an Application; that object is what the
        // brand tools helper needs to resolve the app id.
        Application fcaClientApplication = (Application) context.getApplicationContext();

        if (!TextUtils.isEmpty(vadbToken)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_token), vadbToken);
        }
        if (!TextUtils.isEmpty(gigyaSecret)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_secret), gigyaSecret);
        }
        headers.put(context.getString(R.string.vadb_header_parameter_generic_id),
                context.getString(R.string.configuration_vadb_generic_id));
        headers.put(context.getString(R.string.vadb_header_parameter_password),
                context.getString(R.string.configuration_vadb_password));
        headers.put(context.getString(R.string.vadb_header_parameter_client_id),
                FCAVADBHelpers.getClientId(context, environment));
        headers.put(context.getString(R.string.vadb_header_parameter_APPID),
                (FCABrandTools.getBrandAppId(fcaClientApplication, mdlBrand)));

        // Bearer only when the OAuth token differs from vadbToken, and client secret only when
        // credentials are null, exactly as in buildVADBRequestHeaders.
        if (credentials != null) {
            if (!credentials.getoAuthToken().equals(vadbToken)) {
                headers.put(context.getString(R.string.vadb_header_parameter_authorization),
                        String.format(context.getString(R.string.vadb_header_parameter_authorization_value_bearer),
                                credentials.getoAuthToken()));
            }
        } else {
            headers.put(context.getString(R.string.vadb_header_parameter_client_secret),
                    FCAVADBHelpers.getClientSecret(context, environment));
        }
        return headers;
    }

    public static ArrayMap<String, String> buildVADBOWNSWSRequestHeaders(Context context, int environment,
                                                                         UserOAuthCredentials credentials, String vadbToken, String gigyaSecret) {

        // No generic id header is sent; instead a fixed OWNS app id and an environment-specific
        // caps password identify the caller.
        ArrayMap<String, String> headers = new ArrayMap<>();

        if (!TextUtils.isEmpty(vadbToken)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_token), vadbToken);
        }
        if (!TextUtils.isEmpty(gigyaSecret)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_secret), gigyaSecret);
        }

        headers.put(context.getString(R.string.vadb_header_parameter_client_id), FCAVADBHelpers.getClientId(context, environment));

        // Authorization is written unconditionally, so credentials must be non-null, and it is
        // added even when its token equals vadbToken.
        headers.put(context.getString(R.string.vadb_header_parameter_authorization),
                String.format(context.getString(R.string.vadb_header_parameter_authorization_value_bearer),
                        credentials.getoAuthToken()));

        headers.put(context.getString(R.string.vadb_header_parameter_APPID),
                context.getString(R.string.vadb_header_parameter_APPID_OWNS_value));

        headers.put(context.getString(R.string.vadb_header_parameter_PASSWORD_caps),
                FCAVADBHelpers.getOWNSWSPassword(environment, context));
        return headers;

    }

    public static ArrayMap<String, String> buildVADBCompanyCarRequestHeaders(Context context,
                                                                             int environment, UserOAuthCredentials credentials, String vadbToken, String gigyaSecret) {

        ArrayMap<String, String> headers = new ArrayMap<>();

        // With a null context the method returns an empty map instead of throwing; otherwise
        // credentials must be non-null because Authorization is always written. No app id or
        // password header is added.
        if (context != null) {
            if (!TextUtils.isEmpty(vadbToken)) {
                headers.put(context.getString(R.string.vadb_header_parameter_gigya_token), vadbToken);
            }
            if (!TextUtils.isEmpty(gigyaSecret)) {
                headers.put(context.getString(R.string.vadb_header_parameter_gigya_secret), gigyaSecret);
            }

            headers.put(context.getString(R.string.vadb_header_parameter_client_id), FCAVADBHelpers.getClientId(context, environment));
            headers.put(context.getString(R.string.vadb_header_parameter_authorization),
                    String.format(context.getString(R.string.vadb_header_parameter_authorization_value_bearer),
                            credentials.getoAuthToken()));
        }
        return headers;

    }

    public static ArrayMap<String, String> buildVADBNCSRequestHeaders(Context context,
                                                                      int environment, UserOAuthCredentials credentials, String vadbToken, String gigyaSecret) {

        // Token, secret, client id, optional Bearer, then the NCS app id and password; no generic
        // id is sent.
        ArrayMap<String, String> headers = new ArrayMap<>();

        if (!TextUtils.isEmpty(vadbToken)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_token), vadbToken);
        }
        if (!TextUtils.isEmpty(gigyaSecret)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_secret), gigyaSecret);
        }

        headers.put(context.getString(R.string.vadb_header_parameter_client_id), FCAVADBHelpers.getClientId(context, environment));

        // Unlike buildVADBRequestHeaders there is no null branch: credentials must be non-null,
        // and the Bearer header is skipped when its token equals vadbToken.
        if (!credentials.getoAuthToken().equals(vadbToken)) {
            headers.put(context.getString(R.string.vadb_header_parameter_authorization),
                    String.format(context.getString(R.string.vadb_header_parameter_authorization_value_bearer),
                            credentials.getoAuthToken()));
        }

        headers.put(context.getString(R.string.vadb_header_parameter_APPID),
                context.getString(R.string.vadb_header_parameter_APPID_NCS_value));

        // The password is chosen by environment through getNCSPassword, with production as the
        // fallback.
        headers.put(context.getString(R.string.vadb_header_parameter_PASSWORD_caps),
                FCAVADBHelpers.getNCSPassword(environment, context));
        return headers;

    }

    public static ArrayMap<String, String> buildSVCMNTRequestHeaders(Context context,
                                                                     int environment, UserOAuthCredentials credentials, String vadbToken, String gigyaSecret) {

        // Same shape as the OWNS builder but with the SVCMNT app id and the password from
        // getSVCPassword.
        ArrayMap<String, String> headers = new ArrayMap<>();

        if (!TextUtils.isEmpty(vadbToken)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_token), vadbToken);
        }
        if (!TextUtils.isEmpty(gigyaSecret)) {
            headers.put(context.getString(R.string.vadb_header_parameter_gigya_secret), gigyaSecret);
        }

        headers.put(context.getString(R.string.vadb_header_parameter_client_id),
                FCAVADBHelpers.getClientId(context, environment));
        // Authorization is always set from credentials, so null credentials throw here, whatever
        // vadbToken holds.
        headers.put(context.getString(R.string.vadb_header_parameter_authorization),
                String.format(context.getString(R.string.vadb_header_parameter_authorization_value_bearer),
                        credentials.getoAuthToken()));
        headers.put(context.getString(R.string.vadb_header_parameter_APPID),
                context.getString(R.string.vadb_header_parameter_APPID_SVCMNT_value));
        headers.put(context.getString(R.string.vadb_header_parameter_PASSWORD_caps),
                FCAVADBHelpers.getSVCPassword(environment, context));
        return headers;

    }

    public static ArrayMap<String, String> buildJeepWaveRequestHeadersForMDL(Context context,
                                                                             int environment) {

        // Needs no user token or credentials: the map holds a JSON content-type entry plus the
        // _new client id and secret.
        ArrayMap<String, String> headers = new ArrayMap<>();

        headers.put(context.getString(R.string.vadb_header_parameter_content),
                context.getString(R.string.vadb_header_parameter_content_value_appjson));

        headers.put(context.getString(R.string.vadb_header_parameter_client_id),
                FCAVADBHelpers.getClientIdNew(context, environment));

        headers.put(context.getString(R.string.vadb_header_parameter_client_secret),
                FCAVADBHelpers.getClientSecretNew(context, environment));

        return headers;

    }

    /**
     * SHA-1 yields 20 bytes, so the key is 40 hex characters. getInstance throws
     * NoSuchAlgorithmException if no provider offers the algorithm, and that is passed on to the
     * caller.
     */
    public static String getDataSizeKey(String input) throws NoSuchAlgorithmException {
        return getDataSizeKey(input, MessageDigest.getInstance("SHA-1"));
    }

    //! Hashes the input and returns the digest as a lowercase hex string.
    private static String getDataSizeKey(String input, MessageDigest digest) {

        // The string is encoded with the UTF8 charset from CharacterSetUtils before hashing, so
        // the same text gives the same key whatever the device default charset; a null input
        // throws NullPointerException here.
        byte[] inputBytes = input.getBytes(CharacterSetUtils.UTF8);
        byte[] hashBytes = digest.digest(inputBytes);
        StringBuilder builder = new StringBuilder();
        // %02x on a Byte prints its unsigned value padded to two digits: 10 becomes "0a" and -1
        // becomes "ff", so each byte adds exactly two characters.
        for (byte b :  hashBytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();

    }

    /**
     * SHA-256 gives 32 bytes, so this key is 64 hex characters; it shares the hex conversion with
     * the SHA-1 variant, and the two keys for one input never match in length.
     */
    public static String getDataSizeKey256(String input) throws NoSuchAlgorithmException {
        return getDataSizeKey(input, MessageDigest.getInstance("SHA-256"));
    }

    public static void makeVADBPOSTCall(Context context, final String requestPath, final String url,
                                        final ArrayMap<String, String> header, final String fcaQueue, FCAVADBClient.SharedMethods sharedMethods,
                                        final FCAVADBClient.VADBCallback callback) {

        // The factory is requested with the callback passed along. On API levels below
        // KITKAT_WATCH a null factory ends the call here: no request is sent, and this method
        // calls none of start, success or failure.
        SSLSocketFactory sslSocketFactory = sharedMethods.getTLSSocketFactory(callback);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && sslSocketFactory == null) {
            return;
        }

        // Here the header map goes in the argument after the body, with the earlier header
        // argument and the body both null; the other two overloads pass their map before the body
        // and null after it.
        VolleyRESTClient.postStringHeaders(requestPath, fcaQueue, context, sslSocketFactory, url, null, null,
                header, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {

                    @Override
                    public void start() {
                        callback.start();
                    }

                    @Override
                    public void success(StringHeadersResponse response) {
                        callback.success(response);
                    }

                    @Override
                    public void failure(VolleyError error) {
                        // Server and auth failures are classified from the response body: a
                        // missing response or missing body gives code -1, otherwise the UTF-8 text
                        // is trimmed and matched below.
                        if ((error instanceof ServerError) || (error instanceof AuthFailureError)) {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                if (networkResponse.data != null) {
                                    String parsedData = new String(networkResponse.data, CharacterSetUtils.UTF8).trim();
                                    // The match is exact after trimming, so any change in spacing
                                    // or key order inside either JSON text falls through to the
                                    // account-locked check. A match gives code 13; a body
                                    // containing the account_locked resource text gives 15;
                                    // anything else gives -1.
                                    if (parsedData.equals("{\"error_description\":\"System error: fail to process username & password combination.\",\"error\":\"invalid_grant\"}") || parsedData.equals("{ \"error\":\"unauthorized\" }")) {
                                        callback.failure(new FCAClientException(13, error.getMessage(), error));
                                    } else if (parsedData.contains(context.getString(R.string.account_locked))) {
                                        callback.failure(new FCAClientException(15, error.getMessage(), error));
                                    } else {
                                        callback.failure(new FCAClientException(-1, error.getMessage(), error));
                                    }
                                } else {
                                    callback.failure(new FCAClientException(-1, error.getMessage(), error));
                                }
                            } else {
                                callback.failure(new FCAClientException(-1, error.getMessage(), error));
                            }
                        } else if (error instanceof NoConnectionError) {
                            // A connection failure is reported through the exception's APIError
                            // factory with the code string 503, not through the numeric
                            // constructor used by the other branches.
                            String errorCode = "503";

                            FCAClientException errorClientResponse = FCAClientException.APIError(errorCode, error.getMessage());

                            callback.failure(errorClientResponse);
                        } else {
                            callback.failure(new FCAClientException(-1, error.getMessage(), error));
                        }
                        // complete follows every failure branch; the success override calls only
                        // success and the inner complete override is empty, so this method signals
                        // completion only after failures.
                        callback.complete();
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    public static void makeVADBPOSTCall(final int clientEnvironment, final Context context,
                                        final String requestPath, final String url, final String jsonBody, final String fcaQueue,
                                        FCAVADBClient.SharedMethods sharedMethods, final ArrayMap<String, String> header,
                                        final FCAVADBClient.VADBCallback callback) {

        // Same socket factory guard as the first overload: on older API levels a null factory
        // returns before any callback method runs.
        SSLSocketFactory sslSocketFactory = sharedMethods.getTLSSocketFactory(callback);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && sslSocketFactory == null) {
            return;
        }

        // The header map is passed before the JSON body and null after it, the reverse of the
        // first overload's placement.
        VolleyRESTClient.postStringHeaders(requestPath, fcaQueue, context, sslSocketFactory, url, header, jsonBody,
                null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {

                    @Override
                    public void start() {
                        // start tolerates a null callback, but success and failure call it
                        // directly, so a non-null callback is still required.
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(StringHeadersResponse response) {
                        callback.success(response);
                    }

                    @Override
                    public void failure(VolleyError error) {

                        if (error.networkResponse != null) {
                            String parsedData = new String(error.networkResponse.data, CharacterSetUtils.UTF8);
                        }
                        // Every failure becomes code -1 here, followed by complete; the body is
                        // not used to choose a code.
                        callback.failure(new FCAClientException(-1, error.getMessage(), error));
                        callback.complete();
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    //!--------------------------------------------------------------------------------------------
    //!  GENERIC API CALLS
    //!--------------------------------------------------------------------------------------------

    public static void makeVADBPOSTCall(final int clientEnvironment, final Context context,
                                        final String requestPath, final UserOAuthCredentials userCredentials, final String url,
                                        final String jsonBody, final String fcaQueue, final String facRequestPath,
                                        final FCAVADBClient.SharedMethods sharedMethods, final ArrayMap<String, String> header,
                                        final FCAVADBClient.VADBCallback callback) {

        // headers refers to the caller's map, so the Authorization rewrite below changes the very
        // map passed in.
        final ArrayMap<String, String> headers = header;

        // Credentials are checked first; the POST is sent only from the success branch, using the
        // credentials that check returns, and a refresh failure goes straight to the callback
        // followed by complete.
        sharedMethods.checkRefreshUserOAuthCredentials(clientEnvironment, context, requestPath, userCredentials, facRequestPath,
                new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
                    @Override
                    public void start() {
                        callback.start();
                    }

                    @Override
                    public void success(UserOAuthCredentials userOAuthCredentials) {
                        //! In case the oAuthToken changed, we need to make sure the Header
                        //! Authorization is updated.
                        if (!String.format(context.getString(R.string.vadb_header_parameter_authorization_value_bearer),
                                userOAuthCredentials.getoAuthToken()).equalsIgnoreCase(
                                headers.get(context.getString(R.string.vadb_header_parameter_authorization)))) {
                            // The comparison ignores case, and a missing Authorization entry reads
                            // as null, which never matches, so the entry is written. Example: a
                            // map built with token "abc" while the credentials now hold "xyz" gets
                            // its entry replaced by the formatted xyz value.
                            headers.remove(context.getString(R.string.vadb_header_parameter_authorization));
                            headers.put(context.getString(R.string.vadb_header_parameter_authorization),
                                    String.format(context.getString(R.string.vadb_header_parameter_authorization_value_bearer),
                                            userOAuthCredentials.getoAuthToken()));
                        }

                        // This check runs after the refresh, so on older API levels with no
                        // factory the header has already been rewritten and callback.start has
                        // already fired, yet no request is made.
                        SSLSocketFactory sslSocketFactory = sharedMethods.getTLSSocketFactory(callback);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && sslSocketFactory == null) {
                            return;
                        }

                        // callback.start already ran in the refresh callback, so leaving this
                        // inner start empty keeps start to one call per request.
                        VolleyRESTClient.postStringHeaders(requestPath, fcaQueue, context, sslSocketFactory, url,
                                headers, jsonBody, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {

                                    @Override
                                    public void start() {

                                    }

                                    @Override
                                    public void success(StringHeadersResponse response) {
                                        callback.success(response);
                                    }

                                    @Override
                                    public void failure(VolleyError error) {
                                        // Every network failure becomes code -1; unlike the first
                                        // overload, no server or connection error is told apart.
                                        callback.failure(new FCAClientException(-1, error.getMessage(), error));
                                        callback.complete();
                                    }

                                    @Override
                                    public void complete() {

                                    }
                                });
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
     * Production and any unknown value select the certificate_pinned tag, while UAT and TEST share
     * the nonsecure tag. Example: getRequestQueueTag(2) and getRequestQueueTag(3) return the same
     * string, and getRequestQueueTag(0) matches getRequestQueueTag(1).
     */
    public static String getRequestQueueTag(int environment) {
        switch (environment) {
            case FCAVADB.PRODUCTION:
                return "fca_requestqueue_certificate_pinned";
            case FCAVADB.UAT:
                return "fca_requestqueue_nonsecure";
            case FCAVADB.TEST:
                return "fca_requestqueue_nonsecure";
            default:
                return "fca_requestqueue_certificate_pinned";
        }
    }

}
