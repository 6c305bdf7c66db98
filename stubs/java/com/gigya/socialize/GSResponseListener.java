// Stand-in for the Gigya Android SDK (com.gigya.socialize): receives the answer to a request.
package com.gigya.socialize;

public interface GSResponseListener {
    void onGSResponse(String method, GSResponse response, Object context);
}
