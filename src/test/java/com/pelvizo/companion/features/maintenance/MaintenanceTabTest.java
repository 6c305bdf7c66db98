/*
 * Drives the Maintenance tab of the main screen under Robolectric: each test signs in a test
 * account, then checks the recommended schedule, the service records, the recalls list or the
 * recall push notification. Each test that calls openMaintenance has it build MainActivity into
 * the shared main field; shows, waitShows, current and tap all read that field, so they work only
 * after it is set. Remote data arrives asynchronously, so checks poll the visible texts through
 * AppTestSupport.waitFor with time limits instead of asserting at once. Two tests change the
 * selected vehicle or the garage, and the garage test puts the garage back in a finally block.
 */
package com.pelvizo.companion.features.maintenance;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.components.UpdateMileageActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.features.maintenance.recalls.MaintenanceRecallsFragmentRecallDetails;
import com.pelvizo.companion.features.maintenance.recommended.MaintenanceRecommendedFragmentViewItemNew;
import com.pelvizo.companion.features.maintenance.records.MaintenanceRecords;
import com.pelvizo.companion.features.maintenance.records.MaintenanceRecordsActivityRemoveItem;
import com.pelvizo.companion.features.maintenance.records.MaintenanceRecordsFragmentAddEditItem;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Maintenance tab's jobs: recommended schedule, service records, recalls and the recall push. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a screen tall enough that every row of a list is laid out
public class MaintenanceTabTest {

    /**
     * Set by openMaintenance or by the push test. Every helper that inspects the screen reads it,
     * so it is null until one of those has run.
     */
    private MainActivity main;

    /** Opens the main screen and taps the Maintenance tab, then the named sub-tab. */
    private Fragment openMaintenance(int subTab) {
        // setup takes the activity through create, start and resume, so the tab bar exists before
        // it is searched for.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is constant false, so this call serves only as a short pause that lets
        // posted work run before the tab is tapped.
        AppTestSupport.waitFor(() -> false, 200);
        // The tab at index 2 of the navigation bar is the Maintenance tab, and the same index
        // picks its fragment holder from main.getTabs below.
        find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(2).performClick();
        AppTestSupport.waitFor(() -> false, 200);
        Fragment home = main.getTabs().get(2).getCurrentFragment();
        // Zero keeps the sub-tab the Maintenance home opens on. Any other value is a view id
        // inside the home fragment, such as the records or recalls sub-tab button, and it is
        // clicked once.
        if (subTab != 0) {
            home.getView().findViewById(subTab).performClick();
        }
        // The home fragment is returned even after a sub-tab click; tests that need the page
        // actually on screen use current instead.
        return home;
    }

    /**
     * Reads the fragment now shown in the Maintenance tab's stack, so it follows each move into a
     * detail or edit page.
     */
    private Fragment current() {
        return main.getTabs().get(2).getCurrentFragment();
    }

    private boolean shows(String text) {
        return AppTestSupport.visibleTexts(main).contains(text);
    }

    /** Waits until every text is on the screen; the message lists what is. */
    private void waitShows(String... texts) {
        // Polls for up to 15 seconds. containsAll needs every requested text at the same time, so
        // a partly loaded list keeps the wait going.
        AppTestSupport.waitFor(() -> AppTestSupport.visibleTexts(main).containsAll(java.util.Arrays.asList(texts)), 15000);
        // Repeated as an assertion so that a timeout fails here, with the visible texts in the
        // failure message.
        assertTrue(AppTestSupport.visibleTexts(main).toString(), AppTestSupport.visibleTexts(main).containsAll(java.util.Arrays.asList(texts)));
    }

    /**
     * Matches substrings, for rows whose full text holds more than the test fixes, such as a chart
     * title.
     */
    private boolean showsContaining(String part) {
        for (String t : AppTestSupport.visibleTexts(main)) {
            if (t.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches depth-first, parent before children, and returns the first view that is an instance
     * of the type, or null when nothing in the subtree matches. The casts to ViewGroup rest on the
     * instanceof check.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row (or button) holding the text: the nearest clickable view around it. */
    private void tap(String text) {
        AppTestSupport.tap(main, text, 100);
    }

    @Test
    public void recommendedScheduleShowsTheChartOfTheCurrentVehicleAndAnIntervalsTasks() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        openMaintenance(0);

        // The normal-service chart is the one shown first, and its 10,000-mile interval row is the
        // first sign that the schedule has loaded.
        assertTrue(AppTestSupport.waitFor(() -> shows("10,000 Miles or 1 Year"), 15000));
        assertTrue(showsContaining("Normal Service"));
        // Tapping the chart row opens a chooser dialog, and the severe-duty chart is picked from
        // it.
        tap("Maintenance Chart \u2014 Normal Service");
        AppTestSupport.tapInDialog("Maintenance Chart \u2014 Severe Duty", 300);
        // a half-year interval reads in months; each interval shows once, the mileage row after 20,000
        waitShows("5,000 Miles or 6 Months", "15,000 Miles or 18 Months", "20,000 Miles or 2 Years");
        // Opening an interval replaces the page with its item view, whose tasks are checked next.
        tap("10,000 Miles or 1 Year");
        // Not asserted on its own: if this page never appears, the task texts checked next fail
        // the test.
        AppTestSupport.waitFor(() -> current() instanceof MaintenanceRecommendedFragmentViewItemNew, 5000);
        assertTrue(AppTestSupport.waitFor(() -> shows("Change oil and oil filter"), 5000));
        assertTrue(shows("Rotate tires"));
    }

    @Test
    public void serviceRecordsListDealerVisitsAndTakeAnOwnRecordThroughAddEditAndDelete() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        openMaintenance(R.id.tab_option_recommended_copy);
        // These two mileages and the dealer type label come from the account's dealer service
        // history, which the records sub-tab lists.
        waitShows("10,250 miles", "20,730 miles", main.getString(R.string.maintenance_history_item_type_dealer));
        tap("Update mileage");
        // Update mileage starts UpdateMileageActivity for a result instead of pushing a fragment,
        // so the check reads the intent Robolectric recorded.
        assertEquals(UpdateMileageActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The add button on the current-mileage row opens the add/edit page in the tab's stack.
        main.findViewById(R.id.item_maintenance_current_mileage_add_history_item).performClick();
        AppTestSupport.waitFor(() -> false, 100);
        assertTrue(current() instanceof MaintenanceRecordsFragmentAddEditItem);
        View page = current().getView();
        ViewGroup categories = page.findViewById(R.id.fragment_maintenance_records_add_edit_item_categories_container);
        // The category container starts empty and fills asynchronously, so the test waits before
        // it clicks the first category.
        assertTrue(AppTestSupport.waitFor(() -> categories.getChildCount() > 0, 10000));
        categories.getChildAt(0).performClick();
        ((TextView) page.findViewById(R.id.fragment_maintenance_records_add_edit_item_odometer)).setText("24680");
        ((TextView) page.findViewById(R.id.fragment_maintenance_records_add_edit_item_description)).setText("Wiper blades");
        // The toolbar's right button saves. The odometer typed as 24680 is listed with a thousands
        // separator, as 24,680 miles, once the record is saved.
        main.findViewById(R.id.toolbarRightButtonText).performClick();
        assertTrue(AppTestSupport.waitFor(() -> shows("24,680 miles"), 15000));

        // Tapping the new row opens its details page, MaintenanceRecords, which shows the
        // description.
        tap("24,680 miles");
        assertTrue(current() instanceof MaintenanceRecords);
        assertTrue(shows("Wiper blades"));
        // On the details page the same toolbar button opens the edit form, so one id acts as edit
        // or as save depending on the page shown.
        main.findViewById(R.id.toolbarRightButtonText).performClick();
        AppTestSupport.waitFor(() -> false, 100);
        ((TextView) current().getView().findViewById(R.id.fragment_maintenance_records_add_edit_item_description)).setText("Wiper blades, front and rear");
        main.findViewById(R.id.toolbarRightButtonText).performClick();
        assertTrue(AppTestSupport.waitFor(() -> current() instanceof MaintenanceRecords && shows("Wiper blades, front and rear"), 15000));

        // Reopens the edit form, this time to reach its remove button.
        main.findViewById(R.id.toolbarRightButtonText).performClick();
        AppTestSupport.waitFor(() -> false, 100);
        current().getView().findViewById(R.id.fragment_maintenance_records_add_edit_item_remove_button).performClick();
        // Robolectric only records the started activity, so the remove sheet is launched by hand
        // from the recorded intent.
        Intent removal = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity sheet = AppTestSupport.launch(removal);
        assertTrue(sheet instanceof MaintenanceRecordsActivityRemoveItem);
        sheet.findViewById(R.id.maint_history_remove_delete).performClick();
        // The sheet finishes once its delete completes. Its result is then handed back to main by
        // hand, and that is what lets the records list refresh.
        assertTrue(AppTestSupport.waitFor(sheet::isFinishing, 15000));
        shadowOf(main).receiveResult(removal, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        // The dealer record at 20,730 miles must still be listed while the deleted own record is
        // gone.
        assertTrue(AppTestSupport.waitFor(() -> shows("20,730 miles"), 15000));
        assertFalse(shows("24,680 miles"));
    }

    @Test
    public void aVehicleWithoutDealerHistoryOffersToAddARecordInsteadOfAConnectionError() {
        AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77");
        // The account has no dealer history for this vehicle. The page must show the reminder
        // message and an add button, not the connection-error title.
        PelvizoApp.getInstance().getCurrentUser().switchCurrentlySelectedVehicleTo("3C6UR5FL1KG512346");
        openMaintenance(R.id.tab_option_recommended_copy);

        assertTrue(AppTestSupport.waitFor(() -> shows(main.getString(R.string.error_generic_message_maintenance_reminder)), 15000));
        assertTrue(shows(main.getString(R.string.maintenance_button_add_item)));
        assertFalse(shows(main.getString(R.string.error_generic_title_maintenance_connection)));
    }

    @Test
    public void aVehicleRegisteredToSomeoneElseAsksToCheckItsVinInsteadOfListingRecords() {
        // The VIN belongs to the other test account. Once it is added to this garage, the records
        // sub-tab must ask to verify the VIN and point to customer care.
        UserManagerInterface user = AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77");
        String othersVin = "2C4RC1BG7NR111222"; // registered to Alex Rivera
        garage(user, othersVin, true);
        // The finally block removes the VIN again, so the garage is left as it was even when an
        // assertion fails.
        try {
            user.switchCurrentlySelectedVehicleTo(othersVin);
            openMaintenance(R.id.tab_option_recommended_copy);

            waitShows(main.getString(R.string.description_verify_your_vin), main.getString(R.string.error_generic_title_user_info_customer_care));
            // No add button is offered for a vehicle registered to someone else.
            assertFalse(shows(main.getString(R.string.maintenance_button_add_item)));
        } finally {
            garage(user, othersVin, false);
        }
    }

    /** Adds the VIN to the garage or removes it, as the garage screens do. */
    private static void garage(UserManagerInterface user, String vin, boolean add) {
        // Set only in complete. success and failure do nothing, so the outcome is judged by the
        // garage contents checked after the wait.
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        com.pelvizo.companion.util.PelvizoAsyncCallback<Void, Exception> callback = new com.pelvizo.companion.util.PelvizoAsyncCallback<Void, Exception>() {
            public void start() {
            }

            public void success(Void v) {
            }

            public void failure(Exception e) {
            }

            public void complete() {
                done.set(true);
            }
        };
        if (add) {
            user.addVehicleToGarage("test", vin, callback);
        } else {
            user.removeVehicleFromGarage("test", vin, callback);
        }
        // Fails the test if complete is not called within 15 seconds.
        assertTrue(AppTestSupport.waitFor(done::get, 15000));
        // With add true the VIN must now be in the garage; with add false it must be gone.
        assertEquals(add, user.getGarage().containsKey(vin));
    }

    @Test
    public void recallsListTheVehiclesRecallsAndOpenOnesDetails() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        openMaintenance(R.id.tab_option_recommended_copy2);

        assertTrue(AppTestSupport.waitFor(() -> shows("Instrument panel cluster may not illuminate"), 15000));
        // At least one recall in the list carries the completed status label.
        assertTrue(shows(main.getString(R.string.maint_recalls_status_complete)));
        tap("Instrument panel cluster may not illuminate");
        assertTrue(current() instanceof MaintenanceRecallsFragmentRecallDetails);
        assertTrue(showsContaining("update the instrument panel cluster software"));

        // Drains the intents Robolectric recorded so far, so that nextScreen below sees only the
        // screen this tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen started before
        }
        tap("Schedule service"); // the toolbar's icon, named by its description
        // The dealer screen loads its content later, so its title is polled on that activity for
        // up to 5 seconds.
        Activity dealer = AppTestSupport.nextScreen(main, 2000);
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(dealer).contains("Schedule Service"), 5000));
    }

    @Test
    public void anOpenRecallNamesTheDealerNearestTheDeviceForTheRepair() {
        AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77"); // no preferred dealer
        PelvizoApp.getInstance().getCurrentUser().switchCurrentlySelectedVehicleTo("1C4HJXEG2KW512347");
        // Location permissions and a fixed device position are set before the tab opens. With no
        // preferred dealer, the recall details find the nearest dealer from the device location.
        shadowOf(PelvizoApp.getInstance()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        AppTestSupport.locateDevice(33.4152, -111.8315); // Mesa, AZ
        openMaintenance(R.id.tab_option_recommended_copy2);

        assertTrue(AppTestSupport.waitFor(() -> shows("Instrument panel cluster may not illuminate"), 15000));
        tap("Instrument panel cluster may not illuminate");
        waitShows(main.getString(R.string.maint_recall_dealer_heading), "Desert Trail Jeep Ram");
    }

    @Test
    public void aRecallPushOpensTheRecallsOfItsVehicle() {
        AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77");
        PelvizoApp.getInstance().getCurrentUser().switchCurrentlySelectedVehicleTo("3C6UR5FL1KG512346");
        // The push carries the VIN in lower case while another vehicle is selected. The check
        // below expects the upper-case VIN to end up selected, so the VIN has to match regardless
        // of case.
        Intent push = new Intent(PelvizoApp.getInstance(), MainActivity.class).putExtra(MainActivity.ARG_RECALLS_PN_VIN, "1c4hjxeg2kw512347");
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        main = controller.get();
        // Starting from the push makes MainActivity start itself again with a recalls intent.
        // Other screens started on the way are skipped until that intent is found.
        Intent toRecalls = shadowOf(main).getNextStartedActivity();
        while (!MainActivity.class.getName().equals(toRecalls.getComponent().getClassName())) {
            toRecalls = shadowOf(main).getNextStartedActivity(); // the banner the start brought up came after it
        }
        // newIntent hands the recorded intent to the same activity instead of building a second
        // one.
        controller.newIntent(toRecalls);
        AppTestSupport.waitFor(() -> false, 200);

        assertEquals("1C4HJXEG2KW512347", PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN());
        // Both of that vehicle's recalls must be listed, showing that the tab opened on the
        // recalls of the push's vehicle.
        assertTrue(AppTestSupport.waitFor(() -> shows("Steering damper bracket may loosen"), 15000));
        assertTrue(shows("Instrument panel cluster may not illuminate"));
    }
}
