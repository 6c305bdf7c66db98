/*
 * Stand-in for Google Play services on the host, which has no Play services program: the
 * GoogleApiClient that ShadowGoogleApiClientBuilder builds, and the fused location it serves.
 * connect() connects and calls the connection callbacks on the main looper, as the real client
 * does once bound. Locations are the device's own: the LocationManager's last known fix and the
 * fixes it reports (a run or test gives them as the device's GPS would, e.g. with
 * ShadowLocationManager). The other shadows of this package: ShadowGoogleApiAvailability,
 * ShadowFusedLocationApi, ShadowSettingsApi, ShadowSupportMapFragment with StandInMap.
 */
package stubs.playservices;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PlayServicesClient extends GoogleApiClient {

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocationManager locationManager;
    /** The app's location listeners and the device listeners that feed them, until removed. */
    private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();
    private boolean connecting;
    private boolean connected;

    PlayServicesClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        main.post(() -> {
            if (!connecting) {
                return; // disconnected before it connected
            }
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                callback.onConnected(null);
            }
        });
    }

    /** Ends the connection and with it the location updates requested through it. */
    @Override
    public void disconnect() {
        connecting = false;
        connected = false;
        for (android.location.LocationListener feed : updates.values()) {
            locationManager.removeUpdates(feed);
        }
        updates.clear();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /** Nothing ties the stand-in's clients to an activity's lifecycle. */
    @Override
    public void stopAutoManage(FragmentActivity activity) {
    }

    /** As the real client: calls through a client that is not connected fail. */
    void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /**
     * The device's latest fix of its enabled providers; as the real call, null without one, without
     * the permission or unconnected.
     */
    Location lastLocation() {
        if (!connected || !permitted()) {
            return null;
        }
        Location latest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (latest == null || fix.getTime() > latest.getTime())) {
                latest = fix;
            }
        }
        return latest;
    }

    /**
     * The device's fix goes to the listener now, where there is one, and each new fix of an
     * enabled provider after it, on the main looper.
     */
    void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        checkPermission();
        checkConnected();
        removeLocationUpdates(listener);
        android.location.LocationListener feed = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        updates.put(listener, feed);
        Location now = lastLocation();
        if (now != null) {
            main.post(() -> {
                if (updates.get(listener) == feed) {
                    listener.onLocationChanged(now);
                }
            });
        }
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, request.getFastestInterval(),
                        request.getSmallestDisplacement(), feed, Looper.getMainLooper());
            }
        }
    }

    void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener feed = updates.remove(listener);
        if (feed != null) {
            locationManager.removeUpdates(feed);
        }
    }

    /** Whether the device's location is switched on. */
    boolean locationEnabled() {
        return locationManager.isLocationEnabled();
    }

    private boolean permitted() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** As the fused provider: location updates need one of the app's location permissions. */
    private void checkPermission() {
        if (!permitted()) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission to perform any location operations.");
        }
    }

    // What the app does not call.

    @Override
    public boolean hasConnectedApi(Api<?> api) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionResult getConnectionResult(Api<?> api) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionResult blockingConnect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reconnect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnecting() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        throw new UnsupportedOperationException();
    }
}
