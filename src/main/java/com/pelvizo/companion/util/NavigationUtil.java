package com.pelvizo.companion.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

/**
 * Moves between the app's top-level screens: entry after sign-in, sign-out, the tabs of
 * MainActivity and the dealer / appointment flows of YourDealerActivity.
 */
public class NavigationUtil {

    // YourDealerActivity "fragment_type" values
    private static final int DEALER_SELECT = 0;
    private static final int DEALER_EDIT_APPOINTMENT = 3;
    private static final int DEALER_MAKE_APPOINTMENT = 4;

    private static final String KEY_APPOINTMENT_INFO = "key_appointment_info";

    private NavigationUtil() {
    }

    public static void handleAppEntry(Activity activity) {
        handleAppEntry(activity, null);
    }

    /**
     * The signed-in (or guest) user enters the app: the main screen when the garage holds a
     * vehicle, else adding a vehicle. A recall push VIN is handed to MainActivity.
     */
    public static void handleAppEntry(Activity activity, String recallsPushVIN) {
        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        if (user == null || user.getGarage() == null || user.getGarage().isEmpty()
                || user.getCurrentVehicle() == null) {
            goToAddVehicle(activity);
            return;
        }

        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (recallsPushVIN != null) {
            intent.putExtra(MainActivity.ARG_RECALLS_PN_VIN, recallsPushVIN);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Signs the current user (or guest) out and starts over at the landing screen.
     */
    public static void signOutToLanding(Activity activity) {
        PelvizoApp.getInstance().signOutCurrentUser();
        SignInUtil.getInstance().signOut();

        Intent intent = new Intent(activity, LandingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void goToAddVehicle(Activity activity) {
        Intent intent = new Intent(activity, AddVehicleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Shows a tab of MainActivity and, when fragmentTag is given, that tab's page of this tag.
     * restart starts MainActivity anew (a new task, at its default tab); otherwise the running
     * MainActivity receives the request in onNewIntent.
     */
    public static void goToNavigationTab(int tab, String fragmentTag, Activity activity, boolean restart) {
        Intent intent = new Intent(activity, MainActivity.class);
        if (restart) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra(MainActivity.KEY_DEEP_LINK_TAB, tab);
        if (fragmentTag != null) {
            intent.putExtra(MainActivity.KEY_DEEP_LINK_FRAGMENT_TAG, fragmentTag);
        }
        activity.startActivity(intent);
        if (restart) {
            activity.finish();
        }
    }

    /**
     * Makes the push's vehicle the current one (when it is in the garage) and shows its recalls on
     * the maintenance tab.
     */
    public static void goToRecallsFromPushNotification(Activity activity, boolean restart, String vin) {
        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        if (user != null && user.getGarage() != null && vin != null) {
            for (VehicleManagerInterface vehicle : user.getGarage().values()) {
                if (vin.equalsIgnoreCase(vehicle.getVIN())) {
                    VehicleManagerInterface current = user.getCurrentVehicle();
                    if (current == null || !vin.equalsIgnoreCase(current.getVIN())) {
                        user.switchCurrentlySelectedVehicleTo(vehicle.getVIN());
                    }
                    break;
                }
            }
        }
        goToNavigationTab(2, "tag_maintenance_tab_recalls", activity, restart);
    }

    /**
     * Opens dealer selection for a service appointment; extras, when given, go along to the
     * screen.
     */
    public static void goToOpenSelectDealerScreen(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, YourDealerActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("fragment_type", DEALER_SELECT);
        activity.startActivity(intent);
    }

    public static void goToMakeOSSAppt(Activity activity, PelvizoDealer dealer) {
        goToMakeOSSAppt(activity, null, dealer);
    }

    /**
     * Schedules a service appointment with the given dealer, else the preferred one, starting from
     * the appointment in args (key "key_appointment_info") when there is one. With neither a dealer
     * given nor a preferred dealer the user picks a dealer first.
     */
    public static void goToMakeOSSAppt(Activity activity, Bundle args, PelvizoDealer dealer) {
        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        if (dealer == null && (user == null || user.getPreferredDealer() == null)) {
            goToOpenSelectDealerScreen(activity, null);
            return;
        }
        Intent intent = new Intent(activity, YourDealerActivity.class);
        intent.putExtra("fragment_type", DEALER_MAKE_APPOINTMENT);
        intent.putExtra("dealer", dealer);
        if (args != null) {
            intent.putExtra("appointment_object", args.getString(KEY_APPOINTMENT_INFO));
        }
        activity.startActivity(intent);
    }

    /**
     * Edits the appointment given in args under "key_appointment_info".
     */
    public static void goToEditOSSAppt(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, YourDealerActivity.class);
        intent.putExtra("fragment_type", DEALER_EDIT_APPOINTMENT);
        intent.putExtra("appointment_object", args.getString(KEY_APPOINTMENT_INFO));
        activity.startActivity(intent);
    }
}
