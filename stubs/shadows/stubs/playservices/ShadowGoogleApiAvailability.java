/*
 * Stand-in for Google Play services on the host, part of it (see PlayServicesClient): a Robolectric
 * shadow of GoogleApiAvailability (play-services-base), which finds no Play services program on
 * the host. The stand-in is that program, so it is available.
 */
package stubs.playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
