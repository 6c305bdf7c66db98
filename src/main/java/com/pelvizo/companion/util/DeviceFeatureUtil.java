/*
 * Answers capability questions by building one implicit intent per ability and asking the package
 * manager whether any activity resolves it; the camera check adds a system-feature test, and the
 * network check delegates to NetworkUtil. A null context makes every synchronous check return
 * false. The location check is asynchronous: it wraps one location request in a settings request
 * and reports through the callback in order: start, then success or failure, then complete.
 */
package com.pelvizo.companion.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * What the device can do: network, calls, messages, calendar, camera, image picker, location.
 * An ability counts only when some installed app answers the intent that uses it.
 */
public class DeviceFeatureUtil {
    private DeviceFeatureUtil() {
    }

    private static boolean canHandle(Context context, Intent intent) {
        // resolveActivity returns null when no installed activity matches the intent, which makes
        // the ability count as missing.
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean hasNetworkConnection(Context context) {
        return context != null && NetworkUtil.isNetworkAvailable(context);
    }

    public static boolean hasCallCapacity(Context context) {
        // ACTION_DIAL with an empty tel: URI only needs an app that opens the dialer; it places no
        // call and requires no call permission.
        return canHandle(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
    }

    /** Whether an e-mail can be sent. */
    public static boolean hasSendCapacity(Context context) {
        // SENDTO with a mailto: scheme matches only apps that handle e-mail addresses, not every
        // app that accepts shared content.
        return canHandle(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    }

    public static boolean hasCalendarInsertCapacity(Context context) {
        return canHandle(context, new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI));
    }

    public static boolean hasCamera(Context context) {
        // FEATURE_CAMERA_ANY counts a front, back or external camera.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Whether a photo can be taken. */
    public static boolean hasCaptureCapacity(Context context) {
        // Both conditions are needed: a device can have a camera but no app that answers the
        // capture intent.
        return hasCamera(context) && canHandle(context, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    public static boolean hasAccessToImagePicker(Context context) {
        return canHandle(context, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
    }

    /**
     * Asks the location settings whether they meet the request: success(true) when they do,
     * success(false) when the user must change them, failure when they cannot be met.
     */
    public static void hasRequiredLocationServicesEnabled(GoogleApiClient googleApiClient, LocationRequest locationRequest,
                                                          final PelvizoAsyncCallback<Boolean, Exception> callback) {
        // start is called synchronously, before the settings request is sent; the other callbacks
        // come later from the result callback.
        callback.start();
        LocationSettingsRequest request = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, request).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        callback.success(true);
                        break;
                    // RESOLUTION_REQUIRED means the user could change the settings to meet the
                    // request, so it is reported as success(false) rather than as a failure.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        callback.success(false);
                        break;
                    default:
                        // The default branch covers SETTINGS_CHANGE_UNAVAILABLE and any other
                        // status code, with the status message in the exception.
                        callback.failure(new Exception("Location settings unavailable: " + status.getStatusMessage()));
                        break;
                }
                // complete runs after each of the three branches, once per result.
                callback.complete();
            }
        });
    }
}
