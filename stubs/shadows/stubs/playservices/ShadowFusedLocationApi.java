/*
 * Stand-in for Google Play services on the host, part of it: a Robolectric shadow of
 * LocationServices.FusedLocationApi, which play-services-location 17.0.0 implements as
 * internal.location.zzq. It answers with the device's location through the PlayServicesClient
 * the app built (see there).
 */
package stubs.playservices;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.location.zzq", isInAndroidSdk = false)
public class ShadowFusedLocationApi {

    @Implementation
    protected Location getLastLocation(GoogleApiClient client) {
        return ((PlayServicesClient) client).lastLocation();
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                           LocationListener listener) {
        ((PlayServicesClient) client).requestLocationUpdates(request, listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        ((PlayServicesClient) client).checkConnected();
        ((PlayServicesClient) client).removeLocationUpdates(listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
