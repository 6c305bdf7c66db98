/*
 * Static helpers that send GET, DELETE, PUT, POST and multipart JPEG POST requests through Volley
 * and report each outcome to a NetworkAsyncCallback. Each full overload checks connectivity when a
 * callback is given, builds a request whose anonymous subclass supplies the caller's headers and
 * body, sets a tag and a retry policy, and adds it to a queue from the VolleyRequestQueue
 * singleton. The short overloads pass a null queue name and socket factory, so their requests go
 * to the default queue. When the device is online, the callback sees start first, then either
 * success or failure, each followed by complete.
 */
package com.solbelia.networkingclient;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solbelia.networkingclient.util.ByteArrayRequest;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.NetworkUtil;
import com.solbelia.networkingclient.util.StringHeadersRequest;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.Buffer;

/**
 * Holds no fields, so concurrent calls share only the queues held by VolleyRequestQueue; one
 * call's state lives in the final parameters captured by its anonymous listeners and request
 * subclass.
 */
public class VolleyRESTClient {

    /**
     * Convenience GET with response caching turned on and no custom queue, so the request always
     * lands on the default queue.
     */
    public static void getStringHeaders(String requestTag, final Context context, final String url, final Map<String, String> headers,
                                        final NetworkAsyncCallback<StringHeadersResponse, VolleyError> cb) {

        getStringHeaders(requestTag,null, context, null, url, headers, true, cb);
    }

    /**
     * Same as the short GET overload, but the caller chooses whether Volley may cache the
     * response.
     */
    public static void getStringHeaders(String requestTag, final Context context, final String url, final Map<String, String> headers, final boolean cache,
            final NetworkAsyncCallback<StringHeadersResponse, VolleyError> cb) {

        getStringHeaders(requestTag,null, context, null, url, headers, cache, cb);
    }


    /**
     * Full GET: the request goes to a named custom queue only when both a non-empty queue name and
     * an SSL socket factory are given, otherwise to the default queue.
     */
    public static void getStringHeaders(String requestTag,String queueName, final Context context, final SSLSocketFactory customSslSocketFactory, final String url,
                final Map<String, String> headers, final boolean cache, final NetworkAsyncCallback<StringHeadersResponse, VolleyError> cb) {

        // Connectivity is checked only when there is a callback to tell; with a null callback the
        // request is queued even when offline. An offline failure is reported without start or
        // complete ever being called.
        if (cb != null) {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                cb.failure(new NoConnectionError());
                return;
            }
            // start fires before the request is queued, so it always comes before success or
            // failure.
            cb.start();
        }
        Log.d("Vehicle Image Url", url);
        StringHeadersRequest request =
                new StringHeadersRequest(Request.Method.GET, url,
                        new Response.Listener<StringHeadersResponse>() {
                    @Override
                    public void onResponse(StringHeadersResponse response) {
                        if (cb != null) {
                            cb.success(response);
                            cb.complete();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A server error body, when present, is decoded as UTF-8 and passed to log
                        // before the callback hears of the failure; errors with no network
                        // response skip this step.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            String myBody = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                            log(requestTag,myBody);
                        }
                        if (cb != null) {
                            cb.failure(error);
                            cb.complete();
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The caller's map is returned as is and replaces every default header; a
                        // null or empty map falls back to Volley's own headers.
                        if (headers != null && !headers.isEmpty()) return headers;
                        return super.getHeaders();
                    }
                };
        request.setTag(requestTag);
        // Caching is controlled per request here; the DELETE, PUT and POST helpers leave Volley's
        // default setting alone.
        request.setShouldCache(cache);
        // A 30000 ms timeout with 0 retries means exactly one attempt. The 0.0 backoff multiplier
        // would keep the timeout at 30000 ms even if retries were added.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
                0.0F));
        //do request
        if(queueName != null && !queueName.isEmpty() && customSslSocketFactory!=null) {
            // Both a name and a factory are needed; for example, the name "secure" with a null
            // factory still sends the request to the default queue.
            VolleyRequestQueue.getInstance(context).getCustomRequestQueue(queueName, customSslSocketFactory).add(request);
        } else {
            VolleyRequestQueue.getInstance(context).getDefaultRequestQueue().add(request);
        }
    }


    /**
     * Convenience byte-array GET with caching on and the default queue; the raw response bytes go
     * straight to the callback.
     */
    public static void getByteArray(String requestTag, final Context context, final String url, final Map<String, String> headers,
                                        final NetworkAsyncCallback<byte[], VolleyError> cb) {
           getByteArray(requestTag,null,context,null,url,headers,true,cb);
    }

    /**
     * Same connectivity check, callback order, header handling and single 30-second attempt as the
     * string GET, but the result is a byte array and error bodies are not logged.
     */
    public static void getByteArray(String requestTag,String queueName, final Context context, final SSLSocketFactory customSslSocketFactory, final String url, final Map<String, String> headers, final boolean cache,
                                      final NetworkAsyncCallback<byte[], VolleyError> cb) {

        if (cb != null) {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                cb.failure(new NoConnectionError());
                return;
            }
            cb.start();
        }
        ByteArrayRequest request = new ByteArrayRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                if (cb != null) {
                    cb.success(response);
                    cb.complete();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (cb != null) {
                    cb.failure(error);
                    cb.complete();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (headers != null && !headers.isEmpty()) return headers;
                return super.getHeaders();
            }
        };
        request.setTag(requestTag);
        request.setShouldCache(cache);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
                0.0F));
        //do request
        if(queueName == null || queueName.isEmpty() || customSslSocketFactory==null){
            // Written as the negation of the GET helper's test, but the choice is the same: any
            // missing name or factory picks the default queue.
            VolleyRequestQueue.getInstance(context).getDefaultRequestQueue().add(request);
        } else {
            VolleyRequestQueue.getInstance(context).getCustomRequestQueue(queueName,customSslSocketFactory).add(request);
        }
    }

    private static void log(String tag,String msg){
    }

    /**
     * Convenience DELETE that always uses the default queue.
     */
    public static void deleteStringHeaders(String requestTag, final Context context, final String url,
                                                    final Map<String, String> headers,final NetworkAsyncCallback<StringHeadersResponse, VolleyError> cb) {
        deleteStringHeaders(requestTag,null,context,null,url,headers,cb);
    }

    /**
     * Full DELETE; it sets no body and no cache flag, so those follow Volley's defaults for the
     * request.
     */
    public static void deleteStringHeaders(String requestTag,String queueName, final Context context, final SSLSocketFactory customSslSocketFactory, final String url,
                                             final Map<String, String> headers,final NetworkAsyncCallback<StringHeadersResponse, VolleyError> cb) {

        if (cb != null) {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                cb.failure(new NoConnectionError());
                return;
            }
            cb.start();
        }
        StringHeadersRequest request =
                new StringHeadersRequest(Request.Method.DELETE, url,
                        new Response.Listener<StringHeadersResponse>() {
                            @Override
                            public void onResponse(StringHeadersResponse response) {
                                if (cb != null) {
                                    cb.success(response);
                                    cb.complete();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (cb != null) {
                            cb.failure(error);
                            cb.complete();
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        if (headers != null && !headers.isEmpty()) return headers;
                        return super.getHeaders();
                    }
                };
        // The tag is set even when it is null; Volley's cancel-by-tag only matches requests whose
        // tag equals the one given.
        request.setTag(requestTag);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
                0.0F));
        //do request
        if(queueName == null || queueName.isEmpty() || customSslSocketFactory==null){
            VolleyRequestQueue.getInstance(context).getDefaultRequestQueue().add(request);
        } else {
            VolleyRequestQueue.getInstance(context).getCustomRequestQueue(queueName,customSslSocketFactory).add(request);
        }
    }


    /**
     * Convenience POST on the default queue; body and params are used as described in the full
     * POST overload.
     */
    public static void postStringHeaders(String requestTag, final Context context, final String url,
                     final Map<String, String> headers, final String body,final Map<String, String> params,
                     final NetworkAsyncCallback<StringHeadersResponse, VolleyError> cb) {
        postStringHeaders(requestTag,null, context, null, url, headers, body,params, cb);
    }



    /**
     * Convenience PUT on the default queue; body and params are used as described in the full PUT
     * overload.
     */
    public static void putStringHeaders(String requestTag, final Context context, final String url,
                final Map<String, String> headers, final String body, final Map<String, String> params,
                final NetworkAsyncCallback<StringHeadersResponse, VolleyError> cb) {
        putStringHeaders(requestTag,null, context, null, url, headers, body, params, cb);
    }



     /**
      * Full PUT: a non-empty body string is sent as JSON, otherwise Volley builds the body from
      * params. It makes one 30-second attempt.
      */
     public static void putStringHeaders(String requestTag, String queueName, final Context context, final SSLSocketFactory customSslSocketFactory, final String url,
                final Map<String, String> headers,final String body,final Map<String, String> params,
                    final NetworkAsyncCallback<StringHeadersResponse, VolleyError> cb){
        if (cb != null) {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                cb.failure(new NoConnectionError());
                return;
            }
            cb.start();
        }

        StringHeadersRequest request =  new StringHeadersRequest(Request.Method.PUT, url,
                new Response.Listener<StringHeadersResponse>() {
                    @Override
                    public void onResponse(StringHeadersResponse response) {
                        if (cb != null) {
                            cb.success(response);
                            cb.complete();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (cb != null) {
                    cb.failure(error);
                    cb.complete();
                }
            }
        }){
            //request headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if(headers!=null && !headers.isEmpty()) return headers;
                return super.getHeaders();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The string is encoded with the platform's default charset, and a non-empty body
                // overrides params entirely.
                if(body!=null && !body.isEmpty()) return body.getBytes();
                // With no body string, Volley's base getBody URL-encodes whatever getParams
                // returns, or sends no body when that is empty.
                return super.getBody();
            }

            //post body params
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Params matter only when body is null or empty, because getBody returns the
                // string first.
                if(params!=null && !params.isEmpty()) return params;
                return super.getParams();
            }

            @Override
            public String getBodyContentType() {
                //a non-empty body string is sent as JSON
                if(TextUtils.isEmpty(body)) return super.getBodyContentType();
                // Example: body "" with params {a=1} sends "a=1" with Volley's form-encoded type,
                // while body "{\"a\":1}" sends those bytes as application/json and ignores params.
                return "application/json";
            }
        };
        // An empty or null tag leaves the request untagged rather than tagging it with an empty
        // string.
        if(!TextUtils.isEmpty(requestTag)) request.setTag(requestTag);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
                0.0F));
        //do request
        if(queueName == null || queueName.isEmpty() || customSslSocketFactory==null){
            VolleyRequestQueue.getInstance(context).getDefaultRequestQueue().add(request);
        } else {
            VolleyRequestQueue.getInstance(context).getCustomRequestQueue(queueName,customSslSocketFactory).add(request);
        }
    }

    /**
     * Full POST: the body, params and content-type rules are the same as for PUT, but this path
     * logs server error bodies and uses a longer retry policy.
     */
    public static void postStringHeaders(String requestTag, String queueName, final Context context, final SSLSocketFactory customSslSocketFactory, final String url,
                     final Map<String, String> headers,final String body,final Map<String, String> params,
                     final NetworkAsyncCallback<StringHeadersResponse, VolleyError> cb){
        if (cb != null) {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                cb.failure(new NoConnectionError());
                return;
            }
            cb.start();
        }

        StringHeadersRequest request =  new StringHeadersRequest(Request.Method.POST, url,
                 new Response.Listener<StringHeadersResponse>() {
                     @Override
                     public void onResponse(StringHeadersResponse response) {
                         if (cb != null) {
                             cb.success(response);
                             cb.complete();
                         }
                     }
                 }, new Response.ErrorListener() {
             @Override
             public void onErrorResponse(VolleyError error) {
                 // The decoded error body is passed to log only when the response carries data and
                 // the caller supplied a header map; failure and complete are still delivered in
                 // every case.
                 if(error.networkResponse!=null && error.networkResponse.data !=null) {
                     String errorMessage = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                     Date nowDateTime = new Date(System.currentTimeMillis());
                     if(headers!=null) {
                         String gigyaToken = headers.get("GIGYA-TOKEN");
                         String gigyaSignature = headers.get("GIGYA-SECRET");

                         log(requestTag, errorMessage);
                     }
                 }
                 if (cb != null) {
                     cb.failure(error);
                     cb.complete();
                 }
             }
         }){
             //request headers
             @Override
             public Map<String, String> getHeaders() throws AuthFailureError {
                 if(headers!=null && !headers.isEmpty()) return headers;
                 return super.getHeaders();
             }

             @Override
             public byte[] getBody() throws AuthFailureError {
                 if(body!=null && !body.isEmpty()) return body.getBytes();
                 return super.getBody();
             }

             //post body params
             @Override
             protected Map<String, String> getParams() throws AuthFailureError {
                 if(params!=null && !params.isEmpty()) return params;
                 return super.getParams();
             }

             @Override
             public String getBodyContentType() {
                 //a non-empty body string is sent as JSON
                 if(TextUtils.isEmpty(body)) return super.getBodyContentType();
                 return "application/json";
             }
         };
        if(!TextUtils.isEmpty(requestTag)) request.setTag(requestTag);
        // A 60000 ms timeout with 1 retry and a 0.0 multiplier allows two attempts of 60 seconds
        // each, so up to about 120 seconds pass before failure is reported.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1,
                0.0F));
        //do request
        if(queueName == null || queueName.isEmpty() || customSslSocketFactory==null){
            VolleyRequestQueue.getInstance(context).getDefaultRequestQueue().add(request);
        } else {
            VolleyRequestQueue.getInstance(context).getCustomRequestQueue(queueName,customSslSocketFactory).add(request);
        }
    }


    /**
     * Builds a multipart/form-data body with OkHttp, then has Volley send its serialized bytes as
     * a POST, with the same callback order as the other helpers.
     */
    public static void postMultiPartJPEGRequest(String requestTag, String queueName, final Context context, final SSLSocketFactory customSslSocketFactory, final String url,
                final Map<String, String> headers, Map<String,String> formFields, String imageFormFieldName, File image,
                final NetworkAsyncCallback<StringHeadersResponse, VolleyError> cb){
        if (cb != null) {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                cb.failure(new NoConnectionError());
                return;
            }
            cb.start();
        }
        //build multipart
        MultipartBody.Builder multiPart = new MultipartBody.Builder().setType(MultipartBody.FORM);

        //add form fields if necessary
        if(formFields!=null && !formFields.isEmpty()) {
            // Each entry becomes a text/plain part whose Content-Disposition carries the key
            // inside quotes. The key is inserted as given, so a key containing a quote would
            // change the header.
            for(Map.Entry<String,String> entry : formFields.entrySet()) {
                multiPart.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + entry.getKey() + "\""),
                        RequestBody.create(MediaType.parse("text/plain"), entry.getValue()));
            }
        }

        //image form fields
        if(!TextUtils.isEmpty(imageFormFieldName) && image != null && image.exists()) {
            // The JPEG part is added only when the name string is non-empty and the file exists;
            // otherwise the form is sent without it and no error is raised.
            multiPart.addFormDataPart("image", imageFormFieldName,
                    RequestBody.create(MediaType.parse("image/jpeg"), image));
        }

       // Built once, outside the request, so the boundary in the content type and the one written
       // by getBody are the same on every attempt.
       RequestBody requestBody = multiPart.build();

        StringHeadersRequest request =  new StringHeadersRequest(Request.Method.POST, url,
                new Response.Listener<StringHeadersResponse>() {
                    @Override
                    public void onResponse(StringHeadersResponse response) {
                        if (cb != null) {
                            cb.success(response);
                            cb.complete();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (cb != null) {
                    cb.failure(error);
                    cb.complete();
                }
            }
        }){
            //request headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if(headers!=null && !headers.isEmpty()) return headers;
                return super.getHeaders();
            }

            @Override
            public String getBodyContentType() {
                // Returns multipart/form-data together with the boundary chosen at build time; a
                // fixed type without the boundary would leave the server unable to split the
                // parts.
                return requestBody.contentType().toString();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Buffer writeBuffer = new Buffer();
                try {
                    requestBody.writeTo(writeBuffer);
                } catch (IOException e) {
                    throw new AuthFailureError("IOException writing to ByteArrayOutputStream in postMultipartRequest");
                }
               // Each call writes into a fresh buffer and drains it, so every attempt gets the
               // full body. If writeTo throws, nothing is returned and the request fails through
               // the error listener.
               return writeBuffer.readByteArray();
            }
        };

        // The tag is set even when null, unlike the PUT and POST helpers, which skip empty tags.
        request.setTag(requestTag);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
                0.0F));
        //do request
        if(queueName == null || queueName.isEmpty() || customSslSocketFactory==null){
            // The body bytes are produced when Volley calls getBody, not here.
            VolleyRequestQueue.getInstance(context).getDefaultRequestQueue().add(request);
        } else {
            VolleyRequestQueue.getInstance(context).getCustomRequestQueue(queueName,customSslSocketFactory).add(request);
        }
    }
}
