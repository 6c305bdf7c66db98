/*
 * Stores a few app settings in one private SharedPreferences file: an update-reminder choice, a
 * manual-download choice, the time and count of closes of the direct connection banner, a direct
 * connection reset flag and a push notification ID. Every getter and setter opens the same file
 * through getSharedPreferences, so a value written by one caller is seen by all others in the
 * process. Setters use apply(), which updates the in-memory copy at once and writes to disk in the
 * background, so a read right after a set already sees the new value. After clearSharePreference,
 * each getter returns its default.
 */
package com.pelvizo.companion.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {
    /**
     * These key strings are what is stored on disk; renaming one leaves any value already saved
     * under the old key unreachable.
     */
    private static final String DIRECT_CONNECTION_RESET_FLAG = "direct_connection_reset_flag";
    private static final String PUSH_NOTIFICATION_UNIQUE_ID = "push_notification_unique_id";
    private static final String APP_UPDATE_REMIND_ME_LATER = "remind_me_later";
    private static final String MANUAL_DOWNLOAD_REQUEST = "manual_download_request";
    private static final String DIRECT_CONNECTION_CANCELLATION_TIME = "direct_connection_cancellation_time";
    private static final String DIRECT_CONNECTION_CANCELLATION_COUNT = "direct_connection_cancellation_count";
    private static final String MOC_APPS = "MOC_APPS";

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private SharedPreferenceManager() {

    }

    /**
     * All reads and writes go through this single file name in MODE_PRIVATE, so every key here
     * shares one namespace with anything else stored in that file.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(MOC_APPS, Context.MODE_PRIVATE);
    }


    /**
     * Returns true when nothing has been stored yet, such as on first launch or after
     * clearSharePreference.
     */
    public static boolean getRemindMeLaterPreference(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getBoolean(APP_UPDATE_REMIND_ME_LATER, true);
    }

    public static void setRemindMeLaterUserPreference(Context context, boolean isRemindMeLater) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(APP_UPDATE_REMIND_ME_LATER, isRemindMeLater);
        editor.apply();
    }

    /**
     * Also returns true when the key is unset.
     */
    public static boolean getManualDownloadPreference(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getBoolean(MANUAL_DOWNLOAD_REQUEST, true);
    }

    public static void setManualDownloadUserPreference(Context context, boolean isManuallyDownloadEnabled) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(MANUAL_DOWNLOAD_REQUEST, isManuallyDownloadEnabled);
        editor.apply();
    }

    /**
     * Returns 0 when no close time has been stored.
     */
    public static long getDirectionConnectionBannerCloseTime(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getLong(DIRECT_CONNECTION_CANCELLATION_TIME, 0);
    }

    public static void setDirectConnectionBannerCloseTime(Context context, long currentTime) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(DIRECT_CONNECTION_CANCELLATION_TIME, currentTime);
        editor.apply();
    }

    /**
     * Returns 0 when unset; the stored count is whatever was last passed to the setter, since
     * nothing in this class increments it.
     */
    public static int getDirectConnectionBannerCloseCount(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getInt(DIRECT_CONNECTION_CANCELLATION_COUNT, 0);
    }

    public static void setDirectConnectionBannerCloseCount(Context context, int currentCount) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DIRECT_CONNECTION_CANCELLATION_COUNT, currentCount);
        editor.apply();
    }

    /**
     * Returns true when unset, so a fresh or cleared store reads as the flag being set.
     */
    public static boolean getDirectConnectionResetFlag(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getBoolean(DIRECT_CONNECTION_RESET_FLAG, true);
    }

    public static void setDirectConnectionResetFlag(Context context, boolean sendDirectConnectionPageToRecovery) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DIRECT_CONNECTION_RESET_FLAG, sendDirectConnectionPageToRecovery);
        editor.apply();
    }

    /**
     * Returns the string "0" rather than null when no ID has been stored.
     */
    public static String getPushNotificationUniqueId(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getString(PUSH_NOTIFICATION_UNIQUE_ID, "0");
    }

    public static void setPushNotificationUniqueId(Context context, String uniqueId) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PUSH_NOTIFICATION_UNIQUE_ID, uniqueId);
        editor.apply();
    }

    /**
     * Removes every key in the file, not only the ones named above; apply() makes the disk write
     * asynchronous.
     */
    public static void clearSharePreference(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
