package com.obdaren.moparwebclient;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.obdaren.moparwebclient.data.EncryptedVIN;
import com.obdaren.moparwebclient.data.PelvizoPaint;
import com.obdaren.moparwebclient.data.ServiceToken;
import com.obdaren.moparwebclient.data.TocDocument;
import com.obdaren.moparwebclient.data.VehicleCatalog;
import com.obdaren.moparwebclient.util.CharacterSetUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.solbelia.networkingclient.OkhttpRESTClient;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.VolleyRequestQueue;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains static methods responsible for making calls to PELVIZO web services.
 */
public class PelvizoWebClient {

    private final static String TAG = PelvizoWebClient.class.getName();

    /**
     * Cancel all requests that are in the queue and tagged with the given {@code tag}.
     *
     * @param context used for the request.
     * @param tag     applied to the request of which it will be cancelled if it exists.
     * @see {@link com.solbelia.networkingclient.VolleyRequestQueue#cancelAllRequestsWithTag(Object)}
     */
    public static void cancelAllRequests(Context context, String tag) {
        // Only requests queued through the Volley queue with this exact tag are cancelled.
        // getServiceToken goes through OkhttpRESTClient with no tag, so its request can never be
        // cancelled here.
        VolleyRequestQueue requestQueue = VolleyRequestQueue.getInstance(context);
        requestQueue.cancelAllRequestsWithTag(tag);
    }

    /**
     * Get Pelvizo Paint from service and return value asynchronously through
     * {@code PelvizoWebAsyncCallback}.
     *
     * @param context  Android context is needed in creating a {@link Context}.
     * @param tag      for associating with this request.
     * @param code     of which the Pelvizo Paint is associated and must be retrieved.
     * @param callback to return values too.
     */
    public static void getVehiclePaint(Context context, String tag, String code,
                                       final PelvizoWebAsyncCallback<PelvizoPaint, Exception> callback) {
        // With no context no request is made. The callback still gets start(), failure() and
        // complete() in the same order as a network call, but synchronously on the calling thread.
        if (context == null) {
            if (callback != null) {
                callback.start();
                callback.failure(new Exception("Invalid context."));
                callback.complete();
            }
            return;
        }

        // Build Paint URI.
        Uri.Builder builder = new Uri.Builder();
        // appendPath and appendQueryParameter percent-encode each value, so code may contain
        // reserved characters.
        String uri = builder
                .scheme(context.getString(R.string.url_scheme))
                .authority(context.getString(R.string.pelvizo_authority_prod))
                .appendPath(context.getString(R.string.pelvizo_endpoint_svc))
                .appendPath(context.getString(R.string.pelvizo_endpoint_svc_method_paint))
                .appendPath(context.getString(R.string.pelvizo_endpoint_svc_method_paint_path))
                .appendQueryParameter(context.getString(R.string.pelvizo_endpoint_svc_method_paint_parameter_code), code)
                .build()
                .toString();

        // Request for resource.
        VolleyRESTClient.getStringHeaders(tag, context, uri, null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {

                    @Override
                    public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(StringHeadersResponse response) {
                        if (callback != null) {
                            // Each path that reports a result calls failure() or success() and
                            // then complete() itself, so complete() always comes right after the
                            // result.
                            if (!TextUtils.isEmpty(response.getBody())) {
                                PelvizoPaint pelvizoPaint = null;
                                try {
                                    // Parse response.
                                    Gson gson = new Gson();
                                    pelvizoPaint = gson.fromJson(response.getBody(), PelvizoPaint.class);
                                } catch (JsonParseException e) {
                                    // A parse failure reports failure() and complete() only, and
                                    // returns before success().
                                    stacktrace(e);
                                    callback.failure(e);
                                    callback.complete();
                                    return;
                                }

                                // Return the parsed paint.
                                callback.success(pelvizoPaint);
                                callback.complete();
                            } else {
                                callback.complete();
                            }
                        }
                    }

                    @Override
                    public void failure(VolleyError error) {
                        if (callback != null) {
                            callback.failure(error);
                            callback.complete();
                        }
                    }

                    // The client's own complete() is ignored. Each success and failure branch
                    // above calls the caller's complete() directly.
                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * Retrieves a {@code VehicleCatalog} asynchronously, which will be returned through
     * {@code PelvizoWebAsyncCallback}.
     * If {@code getBackupIfNetworkFails} is set, a backup file included in the raw resources
     * will be returned in case of an error.
     *
     * @param context                used for creating Uri's and loading raw resources.
     * @param tag                    applied to the request which is performed asynchronously.
     * @param getBackupIfNetworkFails Whether to get backup from raw resource folder if network call fails.
     * @param callback               for returning the VehicleCatalog.
     */
    public static void getVehicleCatalog(final Context context,
                                         String tag,
                                         boolean getBackupIfNetworkFails,
                                         final PelvizoWebAsyncCallback<VehicleCatalog, Exception> callback) {

        // Build Uri for VehicleCatalog.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.url_scheme));
        builder.authority(context.getString(R.string.pelvizo_authority_prod));
        builder.appendPath(context.getString(R.string.pelvizo_endpoint_content));
        builder.appendPath(context.getString(R.string.pelvizo_endpoint_content_path_dam));
        builder.appendPath(context.getString(R.string.pelvizo_endpoint_content_path_pelvizo));
        builder.appendPath(context.getString(R.string.pelvizo_endpoint_content_path_data));
        // appendEncodedPath adds the resource string as it stands, without encoding it. It may
        // hold several segments and already-escaped characters, unlike the appendPath segments
        // above.
        builder.appendEncodedPath(context.getString(R.string.pelvizo_endpoint_content_path_ymm));
        String vehicleCatalogUri = builder.build().toString();

        // Build header.
        Map<String, String> headers = new ArrayMap<String, String>();
        // A fixed browser User-Agent is sent with the catalog request. getServiceToken sends the
        // same value.
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2224.3 Safari/537.36");

        // Load the file.
        VolleyRESTClient.getStringHeaders(tag, context, vehicleCatalogUri, headers, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {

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

                Gson gson = new Gson();
                LinkedTreeMap yearsMap = null;
                VehicleCatalog vehicleCatalog = new VehicleCatalog();
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds Brands
                // values and not raw maps. With String keys Gson's default map is a LinkedTreeMap,
                // which is what the assignment below relies on.
                Type yearsType = new TypeToken<Map<String, VehicleCatalog.Brands>>() {
                }.getType();
                try {
                    // Only JsonSyntaxException is caught here. Other JsonParseException subtypes
                    // pass out of this method.
                    yearsMap = gson.fromJson(response.getBody(), yearsType);
                } catch (JsonSyntaxException e) {
                    stacktrace(e);

                    // In case of a JSON parse failure, get backup.
                    if (getBackupIfNetworkFails) {
                        // The backup calls callback.start() itself, so on this path start() is
                        // seen a second time. The backup then reports success or failure and
                        // complete().
                        getVehicleCatalogBackup(context, callback);
                        return;
                    }

                    callback.failure(new Exception(e));
                }

                // Entries are copied into an ArrayMap, which orders by key hash. The key order of
                // the JSON document is not kept in the catalog.
                ArrayMap<String, VehicleCatalog.Brands> tmpYearsMap = new ArrayMap();
                // yearsMap stays null when parsing failed or the body was empty, because Gson
                // returns null for empty input. In that case no success is reported before
                // complete().
                if (yearsMap != null) {
                    Set<Map.Entry<String, Object>> entrySet = yearsMap.entrySet();
                    for (Map.Entry<String, Object> entry : entrySet) {
                        String key = entry.getKey();
                        VehicleCatalog.Brands value = (VehicleCatalog.Brands) entry.getValue();
                        tmpYearsMap.put(key, value);
                    }
                    vehicleCatalog.setYearsMap(tmpYearsMap);
                    callback.success(vehicleCatalog);
                }

                callback.complete();
            }

            @Override
            public void failure(VolleyError error) {

                // In case of a network failure, get backup.
                if (getBackupIfNetworkFails) {
                    getVehicleCatalogBackup(context, callback);
                    return;
                }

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

    /**
     * This method will retrieve the {@link VehicleCatalog} from the included raw resource folder
     * as a backup.
     *
     * @param context  used for creating Uri's and loading raw resources.
     * @param callback for returning the VehicleCatalog.
     */
    public static void getVehicleCatalogBackup(Context context,
                                               PelvizoWebAsyncCallback<VehicleCatalog, Exception> callback) {

        if (callback == null) {
            return;
        }

        // start() is called here as well because this method is public and can be called directly,
        // not only as a fallback.
        callback.start();

        // Read file from raw resources.
        String json = "";
        try {
            InputStream is = context.getResources().openRawResource(R.raw.ymmdefault);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, CharacterSetUtils.UTF8));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line endings and '\n' adds them back. For example, "{\r\n}" becomes
            // "{\n}\n", which Gson parses the same way.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            json = sb.toString();
            br.close();
        } catch (IOException e) {
            stacktrace(e);
            callback.failure(new Exception(e));
            callback.complete();
            return;
        }

        // Deserialize raw backup data.
        Gson gson = new Gson();
        LinkedTreeMap yearsMap = null;
        VehicleCatalog vehicleCatalog = new VehicleCatalog();
        Type yearsType = new TypeToken<Map<String, VehicleCatalog.Brands>>() {
        }.getType();
        try {
            yearsMap = gson.fromJson(json, yearsType);
        } catch (JsonSyntaxException e) {
            stacktrace(e);
            callback.failure(new Exception(e));
        }

        // A parse failure or an empty file leaves yearsMap null. Then only complete() follows the
        // failure.
        if (yearsMap != null) {
            ArrayMap<String, VehicleCatalog.Brands> tmpYearsMap = new ArrayMap();
            Set<Map.Entry<String, Object>> entrySet = yearsMap.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                String key = entry.getKey();
                VehicleCatalog.Brands value = (VehicleCatalog.Brands) entry.getValue();
                tmpYearsMap.put(key, value);
            }
            vehicleCatalog.setYearsMap(tmpYearsMap);
            callback.success(vehicleCatalog);
        }

        callback.complete();
    }

    /**
     * This method will retrieve a dynamic table of contents that was defined on vehicle kitting
     * in the portal.
     *
     * @param context       used within the volley request and to get the resources.
     * @param tag           applied to the request when it goes into the queue.
     * @param vehicleKitId  on which the table of contents is based.
     * @param callback      asynchronously returns the {@code TocDocument} if successful.
     */
    public static void getDynamicToC(Context context, String tag, String vehicleKitId,
                                     final PelvizoWebAsyncCallback<TocDocument[], Exception> callback) {
        // Invalid context, return immediately with no toc documents.
        if (context == null) {
            if (callback != null) {
                callback.start();
                callback.failure(new Exception("Context is null"));
                callback.complete();
            }
            return;
        }

        // Build endpoint for retrieving toc documents.
        Uri.Builder builder = new Uri.Builder();
        // The scheme is fixed to "https" here instead of being read from url_scheme like the other
        // endpoints. vehicleKitId is put into the resource format and appended without encoding,
        // so it must already be URL-safe.
        String endpoint = builder
                .scheme("https")
                .authority(context.getString(R.string.azure_authority_prod))
                .appendEncodedPath(String.format(context.getString(R.string.azure_endpoint_vehiclekit), vehicleKitId))
                .build()
                .toString();

        // Request the resource.
        VolleyRESTClient.getStringHeaders(tag, context, endpoint, new ArrayMap<String, String>(), new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {

                // Raw newlines are removed before parsing. This runs before the callback check, so
                // the body is read even when nobody listens.
                final String json = response.getBody().replace("\n", "");
                if (callback == null) {
                    return;
                }

                // Parse response JSON.
                Gson gson = new GsonBuilder().create();
                TocDocument[] documentArr = null;
                try {
                    // A malformed body is reported through failure(). complete() is still called
                    // afterwards.
                    documentArr = gson.fromJson(json, TocDocument[].class);
                } catch (JsonParseException e) {
                    callback.failure(e);
                }

                // Return valid objects.
                if (documentArr != null) {
                    callback.success(documentArr);
                }

                callback.complete();
            }

            @Override
            public void failure(VolleyError error) {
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

    /**
     * Get token from service and return value through {@code PelvizoWebAsyncCallback}.
     *
     * @param context  Android context is needed in creating a {@link Context}.
     * @param callback to return values too.
     */
    public static void getServiceToken(Context context, final PelvizoWebAsyncCallback<ServiceToken, Exception> callback) {

        // Build token URI.
        Uri.Builder builder = new Uri.Builder();
        String uri = builder
                .scheme(context.getString(R.string.url_scheme))
                .authority(context.getString(R.string.pelvizo_authority_prod))
                .appendPath(context.getString(R.string.pelvizo_endpoint_svc))
                .appendPath(context.getString(R.string.pelvizo_endpoint_svc_method_token))
                .build()
                .toString();
        // The name of the response header to read cookies from comes from resources. It is looked
        // up before the request so the callback can use it.
        final String cookieHeader = context.getString(R.string.pelvizo_endpoint_svc_method_token_value_setcookie);

        // Build header for request.
        Map<String, String> headers = new ArrayMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2224.3 Safari/537.36");

        // Request for resource.
        OkhttpRESTClient.getStringHeaders(uri, headers,
                new NetworkAsyncCallback<StringHeadersResponse, Exception>() {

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

                        if (!TextUtils.isEmpty(response.getBody())) {
                            ServiceToken serviceToken = null;
                            try {
                                // Parse response.
                                Gson gson = new Gson();
                                serviceToken = gson.fromJson(response.getBody(), ServiceToken.class);

                                // Get cookie header.
                                Map<String, List<String>> responseHeaders = response.getHeadersFull();
                                if (responseHeaders != null) {

                                    // The lookup matches the header name exactly as it is stored
                                    // in the response map.
                                    if (responseHeaders.containsKey(cookieHeader)) {
                                        List<String> cookieContentList = responseHeaders.get(cookieHeader);
                                        if (cookieContentList != null) {
                                            // Several cookie header values are joined into one
                                            // string, for example ["a=1", "b=2"] becomes
                                            // "a=1;b=2". If the header is absent, the token's
                                            // cookies are left unset.
                                            String cookies = TextUtils.join(";", cookieContentList);
                                            serviceToken.setCookies(cookies);
                                        }
                                    }
                                }
                            } catch (JsonParseException e) {
                                stacktrace(e);
                                callback.failure(e);
                                callback.complete();
                                return;
                            }

                            // Return the parsed token.
                            callback.success(serviceToken);
                            callback.complete();
                        } else {
                            callback.failure(new Exception("Empty service token response"));
                            callback.complete();
                        }
                    }

                    @Override
                    public void failure(Exception error) {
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

    /**
     * Encrypt a VIN through the service and return value through {@code PelvizoWebAsyncCallback}.
     *
     * @param context  Android context is needed in creating a {@link Context} and {@link Uri}.
     * @param tag      for associating with this request.
     * @param token    returned from previous web service.
     * @param vin      the VIN string.
     * @param callback to return values too.
     */
    public static void encrypt(Context context,
                               String tag,
                               ServiceToken token,
                               String vin,
                               final PelvizoWebAsyncCallback<EncryptedVIN, Exception> callback) {

        final Uri.Builder uriBuilder = new Uri.Builder();
        String uri = uriBuilder
                .scheme(context.getString(R.string.url_scheme))
                .authority(context.getString(R.string.pelvizo_authority_prod))
                .appendPath(context.getString(R.string.pelvizo_endpoint_svc))
                .appendPath(context.getString(R.string.pelvizo_endpoint_svc_method_vin))
                .appendPath(context.getString(R.string.pelvizo_endpoint_svc_method_vin_enc))
                .build()
                .toString();

        // Build headers for request.
        Map<String, String> headers = new ArrayMap<String, String>();
        // token must be non-null. Its value is sent as a header named by the salt resource, and
        // the cookies from getServiceToken go in a second header. The cookies may be unset if the
        // token response had no cookie header.
        headers.put(context.getString(R.string.pelvizo_endpoint_svc_method_vin_parameter_salt), token.getToken());
        headers.put(context.getString(R.string.pelvizo_endpoint_svc_method_vin_parameter_cookie), token.getCookies());

        // Build body of request.
        Map<String, String> body = new ArrayMap<String, String>();
        // The VIN goes in the POST body map under the name from the vin parameter resource.
        body.put(context.getString(R.string.pelvizo_endpoint_svc_method_vin_parameter_vin), vin);

        // Request for resource.
        VolleyRESTClient.postStringHeaders(tag, context, uri, headers, null, body, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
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
                // Parse response JSON.
                Gson gson = new GsonBuilder().create();
                EncryptedVIN encryptedVIN = null;
                try {
                    // A body of "null" or an empty body gives a null result, so only complete() is
                    // called.
                    encryptedVIN = gson.fromJson(response.getBody(), EncryptedVIN.class);
                } catch (JsonParseException e) {
                    callback.failure(e);
                }

                // Return valid objects.
                if (encryptedVIN != null) {
                    callback.success(encryptedVIN);
                }

                callback.complete();
            }

            @Override
            public void failure(VolleyError error) {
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

    /**
     * Error reporting hook; currently does nothing.
     *
     * @param e the caught exception.
     */
    private static void stacktrace(Exception e) {
    }
}
