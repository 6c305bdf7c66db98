package com.solbelia.networkingclient.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A response body as a {@link String}, together with the response's headers. Header names are
 * looked up without regard to case, as HTTP defines them.
 */
public class StringHeadersResponse {
    private String body;
    private Map<String, String> headersSimple;
    private Map<String, List<String>> headersFull;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * One value per header name (the last one where a header repeats).
     */
    public Map<String, String> getHeadersSimple() {
        return headersSimple;
    }

    public void setHeadersSimple(Map<String, String> headers) {
        if (headers == null) {
            headersSimple = null;
            return;
        }
        headersSimple = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headersSimple.putAll(headers);
    }

    /**
     * Every value of every header name, e.g. all Set-Cookie values.
     */
    public Map<String, List<String>> getHeadersFull() {
        return headersFull;
    }

    public void setHeadersFull(Map<String, List<String>> headers) {
        if (headers == null) {
            headersFull = null;
            return;
        }
        headersFull = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headersFull.putAll(headers);
    }
}
