/*
 * Stand-in for Google Play services on the host, part of it: a Robolectric shadow of
 * GoogleApiClient.Builder (play-services-base) that keeps what the app gives the builder and
 * builds a PlayServicesClient, which connects, instead of a client that binds to a Play services
 * program the host lacks.
 */
package stubs.playservices;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
public class ShadowGoogleApiClientBuilder {

    @RealObject
    private GoogleApiClient.Builder builder;
    private Context context;
    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
        callbacks.add(callback);
        return builder;
    }

    /** The stand-in's connection does not fail: the listener is never called. */
    @Implementation
    protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        return builder;
    }

    /** Every API the app adds (LocationServices.API) is the stand-in's. */
    @Implementation
    protected GoogleApiClient.Builder addApi(Api<?> api) {
        return builder;
    }

    /** The app connects and disconnects its clients itself; the failure listener is never called. */
    @Implementation
    protected GoogleApiClient.Builder enableAutoManage(FragmentActivity activity, int clientId,
                                                       GoogleApiClient.OnConnectionFailedListener listener) {
        return builder;
    }

    @Implementation
    protected GoogleApiClient build() {
        return new PlayServicesClient(context, callbacks);
    }
}
