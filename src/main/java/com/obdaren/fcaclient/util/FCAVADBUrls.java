/*
 * Builds the string URLs the client uses to reach its backend services. Each URL comes from an
 * Android Uri.Builder whose scheme, host and path segments are read from string resources, with
 * the host and some leading segments chosen per destination by FCAVADBHelpers. Private base
 * builders lay down the shared prefix for one service family and pick between two path layouts
 * with the isB2COpsEnabled flag; public methods then append endpoint segments and render the
 * string. Calls share no state, since each starts a fresh builder, so a result depends only on the
 * destination, the flag, the context's resources and any caller-supplied value. Most public
 * methods return the empty string for a null context instead of throwing.
 */
package com.obdaren.fcaclient.util;

import android.content.Context;
import android.net.Uri;

import com.obdaren.fcaclient.R;

/**
 * Utility functions for determining URLs.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class FCAVADBUrls {

    // Returns an unbuilt builder so callers can keep appending segments. The two branches differ
    // only in the trailing vadb_url_authority_path_extra_v3 segment, so for the same destination
    // the B2C prefix equals the non-B2C prefix plus one segment. Both branches take their first
    // path segment from getUrlAuthorityB2CPath, whereas the other per-service base builders use
    // the fixed fca resource in their non-B2C branch.
    private static Uri.Builder vadbBaseBuilder(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        Uri.Builder builder = new Uri.Builder();
        // Only this flag selects the layout. The destination changes the host and leading segment
        // but never which branch runs.
        if(!isB2COpsEnabled) {
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_scope_vadb));
        }
        else{
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_scope_vadb))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v3));
        }
        // Left unbuilt on purpose, because segments appended after build() would not reach the Uri
        // that was already produced.
        return builder;
    }

    // The non-B2C branch yields the same seven segments as the non-B2C branches of
    // lnruserBaseBuilder and lnrRestBaseBuilderNew: fca, extra, pelvizo, api, v4, owner,
    // registeration_profiles. The B2C branch matches vadbBaseBuilder's B2C branch. These copies
    // are independent, so a change to a shared path must be repeated in each builder.
    private static Uri.Builder vadbBaseBuilderNew(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        Uri.Builder builder = new Uri.Builder();
        if(!isB2COpsEnabled) {
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_fca))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_pelvizo))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_api))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_v4))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_owner))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_registeration_profiles));
        }
        else{
            // In B2C mode every URL built on this prefix sits under the same scope_vadb path as
            // the OAuth URL, followed by the v3 segment.
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_scope_vadb))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v3));
        }
        return builder;
    }

    // Takes no flag and always lays down only scheme, host, fca and extra. mdlGlobalDealerURL adds
    // every remaining segment, including the version segment its own flag selects.
    private static Uri.Builder vadbBaseBuilderForMDLDealerNew(@FCAVADB int destination, Context context) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.vadb_url_scheme))
                .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                .appendPath(context.getString(R.string.vadb_url_authority_path_fca))
                .appendPath(context.getString(R.string.vadb_url_authority_path_extra));

        return builder;
    }

    // Both branches end with vadb_endpoint_warranty_coverages but reach it by different routes.
    // Non-B2C goes fca, extra, pelvizo, api, v4. B2C goes through the destination's B2C path,
    // extra, the warranty segment and v2. getCompanyCarUrl adds nothing after this, so the builder
    // already names a complete endpoint.
    private static Uri.Builder warrantyBaseBuilder(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        Uri.Builder builder = new Uri.Builder();
        if(!isB2COpsEnabled) {
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_fca))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_pelvizo))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_api))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_v4))
                    .appendPath(context.getString(R.string.vadb_endpoint_warranty_coverages));
        }
        else{
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_enpoint_warranty))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v2))
                    .appendPath(context.getString(R.string.vadb_endpoint_warranty_coverages));
        }
        return builder;
    }

    // The non-B2C prefix stops at owner/registeration_profiles. The B2C prefix stops at the
    // lnruser segment followed by v2. getUserIDURL appends the same validate segment to either, so
    // its final path depends entirely on which branch runs here.
    private static Uri.Builder lnruserBaseBuilder(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        Uri.Builder builder = new Uri.Builder();
        if(!isB2COpsEnabled) {
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_fca))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_pelvizo))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_api))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_v4))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_owner))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_registeration_profiles));
        }
        else{
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_lnruser))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v2));
        }
        return builder;
    }

    // Apart from the flag, this differs from svchstwsBaseBuilder only in its last segment. Non-B2C
    // ends with owner/vehicles/non_fca, and B2C uses the ncsvchstws service segment instead of
    // svchstws. The user-history URLs built on it end with endpoint segments the dealer-history
    // URL also uses, so this prefix is what tells them apart.
    private static Uri.Builder ncsvchstwsBaseBuilder(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        Uri.Builder builder = new Uri.Builder();
        if(!isB2COpsEnabled) {
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_fca))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_pelvizo))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_api))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_v4))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_owner))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_vehicles))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_non_fca));
        }
        else{
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_ncsvchstws))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v3));
        }
        return builder;
    }

    // Same shape as ncsvchstwsBaseBuilder, but the non-B2C branch ends with the fca resource after
    // vehicles. That resource is also the first path segment, so it appears twice in the finished
    // path.
    private static Uri.Builder svchstwsBaseBuilder(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        Uri.Builder builder = new Uri.Builder();
        if(!isB2COpsEnabled) {
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_fca))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_pelvizo))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_api))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_v4))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_owner))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_vehicles))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_fca));
        }
        else{
            // The B2C layout replaces the owner/vehicles chain with a single service segment plus
            // v3. Endpoint segments appended by callers therefore follow v3.
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_svchstws))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v3));
        }
        return builder;
    }

    // The non-B2C branch is the longest prefix here at ten segments: fca, extra, pelvizo, api, v4,
    // owner, userpreferences, vehicles and nicknames. setVehicleNicknameURL builds it without
    // additions, so it must stay a complete endpoint path.
    private static Uri.Builder mydlrwsBaseBuilderNew(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        Uri.Builder builder = new Uri.Builder();
        if(!isB2COpsEnabled) {
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_fca))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_pelvizo))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_api))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_v4))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_owner))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_userpreferences))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_vehicles))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_nicknames));
        }
        else{
            // The service segment comes from vadb_url_authority_mydlrws, whose name lacks the
            // path_ infix used by the other service segments. Keep the exact resource name when
            // editing.
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_mydlrws))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v3));
        }
        return builder;
    }

    // The non-B2C prefix ends at owner/vehicles. storeUEMURL and getUEMUrl each append exactly one
    // segment, the store or get mileage resource, so they differ only in that last segment.
    private static Uri.Builder svcmntwsBaseBuilder(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        Uri.Builder builder = new Uri.Builder();
        if(!isB2COpsEnabled) {
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_fca))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_pelvizo))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_api))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_v4))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_owner))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_vehicles));
        }
        else{
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_svcmntws))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v3));
        }
        return builder;
    }

    // The only public base builder, so code outside this class gets an unbuilt builder it can
    // extend. The B2C branch already ends with three segments: the lnr password scope, v2, and the
    // update resource. That is the same scope segment createPasswordURL uses, but under v2 instead
    // of v1.
    public static Uri.Builder lnrRestBaseBuilderNew(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        Uri.Builder builder = new Uri.Builder();
        if(!isB2COpsEnabled) {
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_fca))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_pelvizo))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_api))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_v4))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_owner))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_registeration_profiles));
        }
        else{
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_scope_lnr_password))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v2))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_scope_lnr_password_update));
        }
        return builder;
    }

    // Always passes false, so the OAuth URL uses vadbBaseBuilder's non-B2C layout whatever mode
    // the caller runs in. The path is: B2C path, extra, scope_vadb, then the oauth and token
    // segments.
    public static String getOAuthURL(@FCAVADB int destination, Context context) {
        if(context != null) {
            return vadbBaseBuilder(destination, context, false)
                    .appendPath(context.getString(R.string.vadb_endpoint_oauth))
                    .appendPath(context.getString(R.string.vadb_endpoint_oauth_method_token))
                    .build().toString();
        } else {
            // A null context yields "" rather than an exception, so callers must test for the
            // empty result before issuing a request.
            return "";
        }
    }

    // Uses a different scheme resource and FCAVADBHelpers.getFCAAuthority for the host, not the
    // vadb host. The refresh token travels as a query parameter in the URL string. The token
    // parameter's name is the same resource used as the value of the type parameter.
    // appendQueryParameter percent-encodes names and values, so a token "a+b/c" is written as
    // "a%2Bb%2Fc". The four parameters appear in the order they are appended.
    public static String refreshOAuthURL(@FCAVADB int destination, Context context, String refreshToken) {
        if(context != null) {
            Uri.Builder builder = new Uri.Builder();
            builder
                    .scheme(context.getString(R.string.oauth_url_scheme))
                    .authority(FCAVADBHelpers.getFCAAuthority(context, destination))
                    .appendPath(context.getString(R.string.endpoint_oauth))
                    .appendPath(context.getString(R.string.endpoint_oauth_method_token))
                    .appendQueryParameter(
                            context.getString(R.string.endpoint_oauth_method_token_parameter_type),
                            context.getString(R.string.endpoint_oauth_method_token_parameter_type_value_refresh)
                    )
                    .appendQueryParameter(
                            context.getString(R.string.endpoint_oauth_method_token_parameter_type_value_refresh),
                            refreshToken
                    )
                    .appendQueryParameter(
                            context.getString(R.string.endpoint_oauth_method_token_parameter_client_id),
                            context.getString(R.string.configuration_oauth_client_id)
                    )
                    .appendQueryParameter(
                            context.getString(R.string.endpoint_oauth_method_token_parameter_validator_id),
                            context.getString(R.string.configuration_oauth_validator_id)
                    );
            return builder.build().toString();
        } else {
            return "";
        }
    }

    // Shares scheme, host and first segment with refreshOAuthURL and differs only in the revoke
    // token segment. No query is added, so this method only names the endpoint and carries no
    // token.
    public static String revokeRefreshTokenURL(@FCAVADB int destination, Context context) {
        if(context != null) {
            Uri.Builder builder = new Uri.Builder();
            builder
                    .scheme(context.getString(R.string.oauth_url_scheme))
                    .authority(FCAVADBHelpers.getFCAAuthority(context, destination))
                    .appendPath(context.getString(R.string.endpoint_oauth))
                    .appendPath(context.getString(R.string.endpoint_revoke_oauth_method_token));
            return builder.build().toString();
        } else {
            return "";
        }
    }

    // Returns the vadbBaseBuilderNew prefix with nothing appended. With the flag false this ends
    // at owner/registeration_profiles; with it true it ends at v3.
    public static String getFullUserProfileURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return vadbBaseBuilderNew(destination, context, isB2COpsEnabled)
                    .build().toString();
        } else {
            return "";
        }
    }

    // concat joins the resource text to the rendered URL as raw characters, without the slash and
    // encoding appendPath would add. Any separator must therefore be part of the resource: a
    // rendered ".../profiles" plus text "X" gives ".../profilesX", while "/X" gives a new segment.
    public static String updateProfileURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return vadbBaseBuilderNew(destination, context, isB2COpsEnabled)
                    .build()
                    .toString().concat(context.getString(R.string.vadb_url_authority_path_registeration_profiles_update));
        } else {
            return "";
        }
    }

    // Adds one encoded segment after the profile prefix, so in B2C mode the endpoint follows v3,
    // and otherwise it follows registeration_profiles.
    public static String addVehicleURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return vadbBaseBuilderNew(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_endpoint_vehicle_add_new_api))
                    .build().toString();
        } else {
            return "";
        }
    }

    // Same prefix as addVehicleURL. The two differ only in the endpoint segment resource, so the
    // HTTP method the caller uses is what separates them on the server side.
    public static String removeVehicleURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return vadbBaseBuilderNew(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_endpoint_vehicle_delete))
                    .build().toString();
        } else {
            return "";
        }
    }

    // The image upload segment sits directly under the profile prefix, not under a vehicle
    // identifier. Any vehicle or image identifiers must be sent outside this path.
    public static String addVehicleImageURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return vadbBaseBuilderNew(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_endpoint_images_upload))
                    .build().toString();
        } else {
            return "";
        }
    }

    // Named for deletion, but the segment comes from the image update resource. The resource value
    // decides the path, not the method name.
    public static String deleteVehicleImageURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return vadbBaseBuilderNew(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_endpoint_image_update))
                    .build().toString();
        } else {
            return "";
        }
    }

    // Same raw concat as updateProfileURL: the sync resource text is attached unencoded directly
    // after the last path character.
    public static String userBackendUpdateURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return vadbBaseBuilderNew(destination, context, isB2COpsEnabled)
                    .build()
                    .toString().concat(context.getString(R.string.vadb_endpoint_backend_update_sync));
        } else {
            return "";
        }
    }

    // A single extra segment after the profile prefix. The result has no query string, so any
    // discovery parameters are not part of this URL.
    public static String discoverVehiclesURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return vadbBaseBuilderNew(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_endpoint_discover_vehicles_new_api))
                    .build()
                    .toString();
        } else {
            return "";
        }
    }

    // The flag only chooses between the v3 and v4 version resources; the rest of the path is the
    // same in both modes. MDLUserId becomes the final segment and is percent-encoded, so "a/b"
    // becomes "a%2Fb" and stays one segment, and a space becomes "%20".
    public static String mdlGlobalDealerURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled, String MDLUserId) {
        if(context != null) {
            return vadbBaseBuilderForMDLDealerNew(destination, context)
                    .appendPath(context.getString(R.string.vadb_endpoint_pelvizo))
                    .appendPath(context.getString(R.string.vadb_endpoint_preferred_dealer))
                    .appendPath(context.getString(R.string.vadb_endpoint_api))
                    .appendPath(context.getString(isB2COpsEnabled ? R.string.vadb_endpoint_v3 : R.string.vadb_endpoint_v4))
                    .appendPath(context.getString(R.string.vadb_endpoint_user_preference))
                    .appendPath(context.getString(R.string.vadb_endpoint_global))
                    .appendPath(MDLUserId)
                    .build().toString();
        } else {
            return "";
        }
    }

    // Builds the fixed non-B2C layout whatever the flag. It ends with the registeration segment
    // rather than registeration_profiles, so it differs from the profile prefix only in that last
    // segment.
    public static String registerUserURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            Uri.Builder builder = new Uri.Builder();
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_fca))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_pelvizo))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_api))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_v4))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_owner))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_registeration));

            return builder.build().toString();
        } else {
            return "";
        }
    }

    // The four social-user URLs share the prefix B2C path, extra, social_user, v2, and differ only
    // in their final segment. None takes a flag, so they keep this layout in either mode.
    public static String linkGigyaURL(@FCAVADB int destination, Context context) {
        if(context != null) {
            Uri.Builder builder = new Uri.Builder();
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_endpoint_social_user))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v2))
                    .appendPath(context.getString(R.string.vadb_social_link_gigya));

            return builder.build().toString();
        } else {
            return "";
        }
    }

    // Same prefix as linkGigyaURL, ending with the social registration resource.
    public static String getSocialRegistrationURL(@FCAVADB int destination, Context context) {
        if(context != null) {
            Uri.Builder builder = new Uri.Builder();
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_endpoint_social_user))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v2))
                    .appendPath(context.getString(R.string.vadb_social_registration));

            return builder.build().toString();
        } else {
            return "";
        }
    }

    // Same prefix again, ending with the plain social link resource, which is a separate resource
    // from the one linkGigyaURL uses.
    public static String getSocialLinkURL(@FCAVADB int destination, Context context) {
        if(context != null) {
            Uri.Builder builder = new Uri.Builder();
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_endpoint_social_user))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v2))
                    .appendPath(context.getString(R.string.vadb_social_link));

            return builder.build().toString();
        } else {
            return "";
        }
    }

    // Ends with vadb_url_authority_validate, the same resource getUserIDURL appends. The two URLs
    // differ only in the prefix before it.
    public static String getSocialValidationURL(@FCAVADB int destination, Context context) {
        if(context != null) {
            Uri.Builder builder = new Uri.Builder();
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_endpoint_social_user))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v2))
                    .appendPath(context.getString(R.string.vadb_url_authority_validate));

            return builder.build().toString();
        } else {
            return "";
        }
    }

    // Appends the validate segment to lnruserBaseBuilder. The B2C result ends lnruser/v2/validate,
    // and the non-B2C result ends owner/registeration_profiles/validate.
    public static String getUserIDURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            Uri.Builder builder = lnruserBaseBuilder(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_url_authority_validate));
            return builder.build().toString();
        } else {
            return "";
        }
    }

    /**
     * getDealerServiceHistoryURL is used to retrieve service history preferred dealer
     * of the user.
     * @param destination environmental list.
     * @param context may be null if the context is not in scope.
     * @return a fully conjugated URL as a String, the empty String if no URL can be
     * produced for any reason.
     */
    public static String getDealerServiceHistoryURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        // Shares its final segment with getUserServiceHistoryURL. Only svchstwsBaseBuilder versus
        // ncsvchstwsBaseBuilder separates dealer history from user history.
        if(context != null) {
            Uri.Builder builder = svchstwsBaseBuilder(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_url_authority_get_dealer_service_history));
            return builder.build().toString();
        } else {
            return "";
        }
    }

    /**
     * getUserServiceHistoryURL is used to retrieve the service history user.
     * @param destination environmental list.
     * @param context may be null if the context is not in scope.
     * @return a fully conjugated URL as a String, the empty String if no URL can be
     * produced for any reason.
     */
    public static String getUserServiceHistoryURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            // Uses the dealer service-history resource as its endpoint segment, so it reads the
            // same endpoint name under the ncsvchstws prefix.
            Uri.Builder builder = ncsvchstwsBaseBuilder(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_url_authority_get_dealer_service_history));
            return builder.build().toString();
        } else {
            return "";
        }
    }

    /**
     * modifyUserServiceHistoryURL is used to create or modify any user service history.
     * @param destination environmental list.
     * @param context may be null if the context is not in scope.
     * @return a fully conjugated URL as a String, the empty String if no URL can be
     * produced for any reason.
     */
    public static String modifyUserServiceHistoryURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            // Create and modify go to one URL. The request body or method, not this path, must
            // tell them apart.
            Uri.Builder builder = ncsvchstwsBaseBuilder(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_url_authority_update_maintenance_item));
            return builder.build().toString();
        } else {
            return "";
        }
    }

    /**
     * deleteUserServiceHistoryURL is used to delete any user service history item.
     * @param destination environmental list.
     * @param context may be null if the context is not in scope.
     * @return a fully conjugated URL as a String, the empty String if no URL can be
     * produced for any reason.
     */
    public static String deleteUserServiceHistoryURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            // Uses the delete maintenances resource on the same prefix, so all three user-history
            // URLs differ only in their last segment.
            Uri.Builder builder = ncsvchstwsBaseBuilder(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_url_authority_delete_maintenances_item));
            return builder.build().toString();
        } else {
            return "";
        }
    }

    /**
     * createPasswordURL builds the password reset URL.
     * @param destination environmental list.
     * @param context must not be null.
     * @return a fully conjugated URL as a String.
     */
    public static String createPasswordURL(@FCAVADB int destination, Context context) {
        // Has no null guard. A null context throws NullPointerException at the first getString
        // call instead of returning "", so callers must pass a live context. The path always uses
        // the B2C layout under the lnr password scope with v1.
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme(context.getString(R.string.vadb_url_scheme))
                .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                .appendPath(FCAVADBHelpers.getUrlAuthorityB2CPath(context, destination))
                .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                .appendPath(context.getString(R.string.vadb_url_authority_path_scope_lnr_password))
                .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v1))
                .appendPath(context.getString(R.string.endpoint_vadb_extra_lnrpassword_gigya))
                .appendPath(context.getString(R.string.endpoint_vadb_extra_lnrpassword_reset));
        // Uri.Builder.toString renders the same string build().toString() would, so the output
        // matches the other methods' format.
        return builder.toString();
    }

    // Returns the mydlrwsBaseBuilderNew prefix unchanged. The non-B2C path already ends with
    // nicknames, and the B2C path ends with the mydlrws segment and v3.
    public static String setVehicleNicknameURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return mydlrwsBaseBuilderNew(destination, context, isB2COpsEnabled)
                    .build().toString();
        } else {
            return "";
        }
    }

    // Stores mileage under the svcmntws prefix. The result differs from getUEMUrl only in the
    // final store versus get segment.
    public static String storeUEMURL(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return svcmntwsBaseBuilder(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_url_authority_store_vehicle_mileage))
                    .build().toString();
        } else {
            return "";
        }
    }

    // The read counterpart of storeUEMURL, built on the same prefix.
    public static String getUEMUrl(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return svcmntwsBaseBuilder(destination, context, isB2COpsEnabled)
                    .appendPath(context.getString(R.string.vadb_url_authority_get_vehicle_mileage))
                    .build().toString();
        } else {
            return "";
        }
    }

    // Returns warrantyBaseBuilder as it stands. Both of its branches already end with the warranty
    // coverages segment.
    public static String getCompanyCarUrl(@FCAVADB int destination, Context context, boolean isB2COpsEnabled) {
        if(context != null) {
            return warrantyBaseBuilder(destination, context, isB2COpsEnabled)
                    .build().toString();
        } else {
            return "";
        }
    }

    // Ignores B2C mode entirely. It builds a fixed ten-segment path: fca, extra, mvp, api, v1,
    // markets, usa, servicecontracts, essentialcare, retrieve. Only the host varies with
    // destination.
    public static String getJeepWaveUrl(@FCAVADB int destination, Context context) {
        if(context != null) {
            Uri.Builder builder = new Uri.Builder();
            builder
                    .scheme(context.getString(R.string.vadb_url_scheme))
                    .authority(FCAVADBHelpers.getUrlAuthority(context, destination))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_fca))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_mvp))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_api))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_extra_v1))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_markets))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_usa))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_servicecontracts))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_essentialcare))
                    .appendPath(context.getString(R.string.vadb_url_authority_path_retrieve));

            // The result carries no query string, so any vehicle or user identifiers must be
            // supplied outside the URL.
            return builder.build().toString();
        } else {
            return "";
        }
    }
}
