/*
 * Stand-in for Google Play services on the host, part of it: a Robolectric shadow of
 * LocationServices.SettingsApi, which play-services-location 17.0.0 implements as
 * internal.location.zzbk. The settings meet a request while the device's location is on;
 * otherwise the answer asks for the device's location settings to be changed, as the real one.
 */
package stubs.playservices;

import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.location.zzbk", isInAndroidSdk = false)
public class ShadowSettingsApi {

    @Implementation
    protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                         LocationSettingsRequest request) {
        PlayServicesClient device = (PlayServicesClient) client;
        device.checkConnected();
        Status status = device.locationEnabled() ? Status.RESULT_SUCCESS
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null,
                        PendingIntent.getActivity(client.getContext(), 0,
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE));
        return PendingResults.immediatePendingResult(new LocationSettingsResult(status));
    }
}
