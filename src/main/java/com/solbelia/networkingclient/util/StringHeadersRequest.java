package com.solbelia.networkingclient.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A request for retrieving a {@link String} response body at a given URL, as well
 * as the response's headers.
 */
public class StringHeadersRequest extends Request<StringHeadersResponse> {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private Response.Listener<StringHeadersResponse> mListener;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the string at
     * @param listener      Listener to receive the {@link String} and headers response
     * @param errorListener Error listener, or null to ignore errors
     */
    public StringHeadersRequest(int method, String url, Response.Listener<StringHeadersResponse> listener,
                                Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<StringHeadersResponse> parseNetworkResponse(NetworkResponse response) {
        StringHeadersResponse stringResponse = new StringHeadersResponse();
        String parsed;
        // Decode the received bytes into a string.
        try {
            // Charset comes from the Content-Type header, defaulting to UTF-8 when none is given.
            parsed = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, UTF8.name()));
        } catch (UnsupportedEncodingException e) {
            // An unrecognized charset name falls back to UTF-8 instead of failing the request.
            parsed = new String(response.data, UTF8);
        }
        stringResponse.setBody(parsed);
        stringResponse.setHeadersSimple(response.headers);
        // Cache headers from the response decide whether and how long Volley caches it.
        return Response.success(stringResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(StringHeadersResponse response) {
        // With a null listener the parsed response is dropped silently.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
