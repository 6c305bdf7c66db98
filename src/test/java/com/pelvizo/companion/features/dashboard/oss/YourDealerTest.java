/*
 * Walks online service scheduling through the app's screens: each test signs a user in with a
 * preferred dealer code stored in the profile, opens a way into booking, and steps through
 * vehicle, contact, services, date and time and review by tapping texts, clicking ids and picking
 * from list dialogs. The screen field is the activity all helpers act on; tests reassign it
 * whenever a step starts another activity, launching that intent themselves. Some tests call
 * FCAOSSClient directly, to book clashing appointments, and after each test appointments for the
 * vehicle are listed and deleted and the preferred dealer cleared. One test stops the backend
 * server to reach an error and starts it again at its end.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.dashboard.DashboardTest;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stubs.backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Your dealer" and online service scheduling: the preferred dealer's details, clearing it, and
 * booking, viewing and cancelling an appointment with it, the OSS stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a screen tall enough that every row of a list is laid out
public class YourDealerTest {

    /**
     * Reassigned after each step that starts an activity; a stale value leaves the helpers
     * searching a finished screen.
     */
    private Activity screen;

    /** Stand-in state lasts for the JVM: the user's appointments and preferred dealer go again. */
    @After
    public void clearAppointmentsAndPreferredDealer() {
        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        if (user == null || user.isGuestUser() || user.getPreferredDealer() == null) {
            return;
        }
        PelvizoDealer dealer = user.getPreferredDealer();
        // The OSS client calls need the dealer's OSS id; without one only the preferred dealer is
        // cleared.
        if (dealer.getOSSDealerId() != null) {
            AtomicReference<ArrayList<OSSApptInfo>> appointments = new AtomicReference<>();
            // Lists every appointment for the current vehicle's VIN at that dealer, the answer
            // landing in the reference.
            FCAOSSClient.getInstance().getAllAppointmentsForVIN(PelvizoApp.getInstance().getFCAEnvironment(), PelvizoApp.getInstance(), "test",
                    dealer.getOSSDealerId(), dealer.getOssPilotFlag(), user.getCurrentVehicle().getVIN(), answer(appointments));
            AppTestSupport.waitFor(() -> appointments.get() != null, 10000);
            // Deletes one appointment at a time, waiting for each answer before the next request.
            for (OSSApptInfo appointment : appointments.get()) {
                AtomicReference<OSSApptInfo> deleted = new AtomicReference<>();
                FCAOSSClient.getInstance().deleteAppointment(PelvizoApp.getInstance().getFCAEnvironment(), PelvizoApp.getInstance(), "test",
                        dealer.getOSSDealerId(), dealer.getOssPilotFlag(), appointment, answer(deleted));
                AppTestSupport.waitFor(() -> deleted.get() != null, 10000);
            }
        }
        // Cleared last, since the deletes above read the dealer's OSS id and pilot flag from it.
        setPreferredDealer(user, null);
    }

    /** A client callback that keeps the answer (a failure keeps nothing). */
    private static <T> FCAAsyncCallback<T, FCAClientException> answer(AtomicReference<T> into) {
        // start and complete do nothing; success stores the answer in the reference a caller
        // polls.
        return new FCAAsyncCallback<T, FCAClientException>() {
            public void start() {
            }

            public void success(T result) {
                into.set(result);
            }

            // A failure throws instead of storing, so the caller's wait sees null and runs to its
            // limit.
            public void failure(FCAClientException e) {
                throw new AssertionError(e);
            }

            public void complete() {
            }
        };
    }

    /**
     * Sets or clears the user's preferred dealer and waits until the update calls complete.
     */
    private static void setPreferredDealer(UserManagerInterface user, PelvizoDealer dealer) {
        AtomicBoolean done = new AtomicBoolean();
        user.setPreferredDealer("test", dealer, new PelvizoAsyncCallback<Void, Exception>() {
            public void start() {
            }

            public void success(Void v) {
            }

            public void failure(Exception e) {
            }

            // The wait ends on complete, so a failed update lets the test go on; failure itself is
            // ignored here.
            public void complete() {
                done.set(true);
            }
        });
        // Fails the test if complete is not called within 10000 ms.
        assertTrue(AppTestSupport.waitFor(done::get, 10000));
    }

    /** A user whose profile names the dealer: its details come with the next sign-in. */
    private static void signInWithPreferredDealer(String email, String password, String dealerCode) {
        // signIn returns the user, whose profile gets a dealer built from the code and the string
        // "000"; signing in again loads the profile afresh.
        setPreferredDealer(AppTestSupport.signIn(email, password), new PelvizoDealer(dealerCode, "000"));
        AppTestSupport.signIn(email, password);
        // A non-null name shows the dealer's details have been loaded, not only its code.
        assertTrue(AppTestSupport.waitFor(() -> PelvizoApp.getInstance().getCurrentUser().getPreferredDealer().getName() != null, 10000));
    }

    /** The drawer's "Your dealer": the location permission is asked for and granted, the screen opens. */
    private void openYourDealer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starts the location request directly; the request the activity made is then read back
        // from its shadow.
        main.askForLocationPermission(0);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(PelvizoApp.getInstance()).grantPermissions(request.requestedPermissions);
        // The zero-filled results mean each permission was granted,
        // PackageManager.PERMISSION_GRANTED being 0; the activity then starts the next screen.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // The started intent is launched by hand, since Robolectric does not run it.
        screen = AppTestSupport.launch(shadowOf(main).getNextStartedActivity());
        assertTrue(screen instanceof YourDealerActivity);
        // the preferred dealer's sheet is filled (its buttons act) once its details are in
        assertTrue(AppTestSupport.waitFor(() -> screen.findViewById(R.id.dealer_details_set_favorite).hasOnClickListeners(), 15000));
    }

    /** The mileage comes with the vehicle's maintenance answer; Continue before it finds the field empty. */
    private void continueFromContact() {
        // Polls the mileage field for up to 15000 ms and fails the test if it stays empty.
        assertTrue(AppTestSupport.waitFor(() -> ((TextView) screen.findViewById(R.id.edt_vehicle_mileage)).getText().length() > 0, 15000));
        click(R.id.btn_continue);
    }

    private void waitShows(String... texts) {
        // The first call only waits; its result is ignored and the check is repeated so that a
        // failure prints every visible text.
        AppTestSupport.waitFor(() -> AppTestSupport.visibleTexts(screen).containsAll(Arrays.asList(texts)), 15000);
        assertTrue(AppTestSupport.visibleTexts(screen).toString(), AppTestSupport.visibleTexts(screen).containsAll(Arrays.asList(texts)));
    }

    /** Clicks the view (or its nearest clickable parent) holding the text. */
    private void tap(String text) {
        AppTestSupport.tap(screen, text, 300);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // The never-true condition lets 300 ms pass for work posted by the click.
        AppTestSupport.waitFor(() -> false, 300);
    }

    /** The alert dialog shown last (a progress overlay may be a later plain dialog). */
    private static AlertDialog latestAlert() {
        AlertDialog latest = null;
        // Keeps the last showing AlertDialog in the shown-dialog list, so null comes back when
        // none is showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                latest = (AlertDialog) dialog;
            }
        }
        return latest;
    }

    /** Taps the field until its list dialog opens (once the page's data is in), then picks an entry. */
    private String choose(int field, int which) {
        // At most 20 rounds of a click, its 300 ms pause and a wait of up to 500 ms: 20 × 800 =
        // 16000 ms in the worst case.
        for (int i = 0; i < 20 && latestAlert() == null; i++) {
            click(field);
            AppTestSupport.waitFor(() -> latestAlert() != null, 500);
        }
        // The item's text is read before the click, which may close the dialog.
        String picked = String.valueOf(latestAlert().getListView().getAdapter().getItem(which));
        // Clicks by position with no row view; the id passed is the position as well.
        latestAlert().getListView().performItemClick(null, which, which);
        AppTestSupport.waitFor(() -> false, 300);
        return picked;
    }

    private static void confirmDialog() {
        // Presses the positive button of whichever alert is showing last.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> false, 300);
    }

    /** Books from the review and opens the details screen. */
    private Activity bookWiperBlades(int time) {
        reviewWiperBladesAndABattery(time);
        click(R.id.recalls_ossBookAppt_btnBookAppointment_new);
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it took from the shadow, as a lambda
        // cannot assign a local variable.
        assertTrue(AppTestSupport.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 15000));
        // Booking must close the review screen.
        assertTrue(screen.isFinishing());
        screen = AppTestSupport.launch(next[0]);
        assertTrue(screen instanceof OssActivityApptDetailsNew);
        return screen;
    }

    /** From the preferred dealer's sheet through the vehicle and contact steps to the services step. */
    private void openServicesStep() {
        openYourDealer();
        click(R.id.btn_book_now);
        // Picks the current vehicle on the vehicle step by tapping its VIN text.
        tap(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN());
        waitShows("Contact information");
        continueFromContact();
        waitShows("Services and Repairs");
    }

    /**
     * From the preferred dealer's sheet through vehicle, contact, services (wiper blades and a
     * battery), date and time (the second day, the given time) to the review.
     */
    private void reviewWiperBladesAndABattery(int time) {
        openServicesStep();

        click(R.id.fragment_oss_service_and_repairs_btn_add_services_repairs);
        // The picker is started for a result; its intent is taken from the shadow and launched by
        // hand.
        ShadowActivity.IntentForResult forServices = shadowOf(screen).getNextStartedActivityForResult();
        Activity picker = AppTestSupport.launch(forServices.intent);
        ExpandableListView services = picker.findViewById(R.id.oss_services_list);
        // Waits for the list's adapter before expanding any group.
        assertTrue(AppTestSupport.waitFor(() -> services.getExpandableListAdapter() != null, 10000));
        // Only an expanded group has child rows in the view, so the services of group 0 become
        // tappable.
        services.expandGroup(0);
        AppTestSupport.waitFor(() -> false, 300);
        for (String service : new String[] {"Wiper blades", "Battery replacement"}) {
            // the tick box in the service's row
            AppTestSupport.tap((View) AppTestSupport.withText(services, service).getParent(), "Choose this service", 300);
        }
        picker.findViewById(R.id.oss_services_done).performClick();
        // Robolectric does not return a result to the starting activity, so the picker's result
        // code and data are handed back here.
        shadowOf(screen).receiveResult(forServices.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppTestSupport.waitFor(() -> false, 500);
        click(R.id.fragment_oss_service_and_repairs_btn_continue);

        waitShows("Schedule Service");
        choose(R.id.et_preference, 0);
        choose(R.id.et_schedule, 1);
        choose(R.id.et_preference_time, time);
        click(R.id.btnContinue);
        // Both services, the total shown as $226.79 and the dealer's name must all be visible on
        // the review.
        waitShows("Review and Book", "Battery replacement", "Wiper blades", "$226.79", "Lakeside Motors");
        // each chosen service has its row, one under another
        View chosen = screen.findViewById(R.id.llSelectedServices);
        View first = (View) AppTestSupport.withText(chosen, "Battery replacement").getParent();
        View second = (View) AppTestSupport.withText(chosen, "Wiper blades").getParent();
        // Passes only when the second row starts at or below the first row's bottom and has
        // height; with a first row ending at 120 px, a top of 120 passes and 110 fails.
        assertTrue(second.getTop() + " < " + first.getBottom(), second.getTop() >= first.getBottom() && second.getHeight() > 0);
    }

    @Test
    public void withNoServiceChosenTheBookingGoesOnToDateAndTimeAndTheReview() {
        signInWithPreferredDealer("alex.rivera@example.com", "Drive2024!", "60110");
        openServicesStep();
        // Continuing with no service chosen must still reach the date and time step.
        click(R.id.fragment_oss_service_and_repairs_btn_continue);

        waitShows("Schedule Service");
        choose(R.id.et_preference, 0);
        choose(R.id.et_schedule, 1);
        choose(R.id.et_preference_time, 1);
        click(R.id.btnContinue);
        waitShows("Review and Book", "Lakeside Motors");
    }

    @Test
    @Config(qualifiers = "de-rDE-h2000dp") // a locale grouping thousands with a period
    public void theContactStepGoesOnWithAMileageGroupedByTheLocale() {
        signInWithPreferredDealer("alex.rivera@example.com", "Drive2024!", "60110");
        // openServicesStep already waits for the services step, so it holds the whole check.
        openServicesStep();
    }

    @Test
    public void thePreferredDealersDetailsShowAndItCanBeCleared() {
        signInWithPreferredDealer("jordan.lee@example.com", "Canyon#77", "60225");
        openYourDealer();

        PelvizoDealer dealer = PelvizoApp.getInstance().getCurrentUser().getPreferredDealer();
        View favorite = screen.findViewById(R.id.dealer_details_set_favorite);
        assertEquals(screen.getString(R.string.your_dealer_favorite), ((TextView) favorite.findViewById(R.id.icon_button_text)).getText().toString());
        waitShows(dealer.getName(), "Book now");
        // Checked against the joined list text, so the address may be part of a longer line.
        assertTrue(AppTestSupport.visibleTexts(screen).toString().contains(dealer.getAddress()));
        // Tapping the favourite button on the preferred dealer clears it.
        click(R.id.dealer_details_set_favorite);
        assertTrue(AppTestSupport.waitFor(() -> PelvizoApp.getInstance().getCurrentUser().getPreferredDealer() == null, 10000));

        // A fresh sign-in finds no dealer, so the clearing reached the profile, not only the user
        // held in memory.
        assertNull(AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77").getPreferredDealer());
    }

    @Test
    public void anAppointmentIsBookedWithThePreferredDealerAndShowsItsDetails() {
        signInWithPreferredDealer("alex.rivera@example.com", "Drive2024!", "60110");
        bookWiperBlades(2);

        waitShows("Lakeside Motors", "Wiper blades");
        // The VIN is looked for inside the joined text, as it may share a line with other words.
        assertTrue(AppTestSupport.visibleTexts(screen).toString(), AppTestSupport.visibleTexts(screen).toString().contains("1C4RJFBG5MC512345"));
    }

    /** The appointment rows of the preferred dealer's sheet in "Your dealer". */
    private int appointmentsListed() {
        // Builds a new MainActivity and replaces screen, so callers who need the earlier screen
        // must keep it.
        openYourDealer();
        // Counts the child views of the appointment list on the dealer's sheet.
        return ((ViewGroup) screen.findViewById(R.id.dealer_details_appointment_content)).getChildCount();
    }

    @Test
    public void aBookedAppointmentIsCancelledFromItsDetails() {
        signInWithPreferredDealer("alex.rivera@example.com", "Drive2024!", "60110");
        Activity details = bookWiperBlades(3);
        waitShows("Wiper blades");
        // The count is kept so the end can check for one fewer rather than an absolute number.
        int listed = appointmentsListed();
        assertTrue(listed >= 1);

        // appointmentsListed replaced screen, so it is pointed back at the details screen for the
        // clicks.
        screen = details;
        click(R.id.oss_appt_details_cancel);
        // Confirms the first alert the cancel shows.
        confirmDialog();
        // Waits for an alert titled with the cancel-success string, compared without regard to
        // case.
        assertTrue(AppTestSupport.waitFor(() -> latestAlert() != null && latestAlert().isShowing()
                && ((TextView) latestAlert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()
                .equalsIgnoreCase(details.getString(R.string.oss_generic_cancel_appt_response_success_title)), 15000));
        // Confirming the success alert must close the details screen.
        confirmDialog();
        assertTrue(details.isFinishing());
        assertEquals(listed - 1, appointmentsListed());
    }

    @Test
    public void aTimeTakenWhileTheUserReviewsIsNotBookedAndTheErrorIsShown() {
        signInWithPreferredDealer("alex.rivera@example.com", "Drive2024!", "60110");
        // Time index 4 is picked and the review reached before the slot is taken.
        reviewWiperBladesAndABattery(4);
        // The review screen is the OssManager holding the dealer, department and request being
        // booked.
        OssManager host = (OssManager) screen;
        // Two direct bookings of the same request fill the slot before the user presses Book.
        for (int other = 0; other < 2; other++) { // the dealer takes two bookings a time
            AtomicReference<OSSApptInfo> booked = new AtomicReference<>();
            FCAOSSClient.getInstance().bookAppointmentFromOSSLink(PelvizoApp.getInstance().getFCAEnvironment(), screen, "test",
                    host.getOssDealerDepartment().getEditAppointmentsLink(), host.getFavDealer().getOSSDealerId(),
                    host.getFavDealer().getOssPilotFlag(), host.getApptRequestObject(), answer(booked));
            assertTrue(AppTestSupport.waitFor(() -> booked.get() != null, 10000));
        }

        // Booking now must fail: an error alert comes and the review screen stays open.
        click(R.id.recalls_ossBookAppt_btnBookAppointment_new);
        assertTrue(AppTestSupport.waitFor(() -> latestAlert() != null, 15000));
        assertEquals(screen.getString(R.string.oss_generic_error_title).toUpperCase(),
                ((TextView) latestAlert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().toUpperCase());
        assertFalse(screen.isFinishing());
        assertTrue(AppTestSupport.visibleTexts(screen).contains("Review and Book"));
    }

    @Test
    public void aBookedAppointmentIsMovedToAnotherTimeFromItsDetails() {
        signInWithPreferredDealer("alex.rivera@example.com", "Drive2024!", "60110");
        Activity details = bookWiperBlades(5);
        waitShows("Wiper blades");

        // Edit closes the details screen and starts the first booking step.
        click(R.id.oss_appt_details_edit);
        assertTrue(details.isFinishing());
        screen = AppTestSupport.launch(shadowOf(details).getNextStartedActivity());
        // Its result is ignored; continueFromContact waits for the mileage anyway.
        AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(screen).contains("Contact information"), 10000);
        continueFromContact();
        // The services step keeps the booked service.
        waitShows("Services and Repairs", "Wiper blades");
        click(R.id.fragment_oss_service_and_repairs_btn_continue);
        waitShows("Schedule Service");
        // choose returns the picked entry's text, used below to find the new day and time.
        String day = choose(R.id.et_schedule, 1);
        String time = choose(R.id.et_preference_time, 6);
        click(R.id.btnContinue);
        // The review shows day and time joined by one space.
        waitShows("Review and Book", day + " " + time);

        click(R.id.recalls_ossBookAppt_btnBookAppointment_new);
        Intent[] next = new Intent[1];
        assertTrue(AppTestSupport.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 15000));
        assertTrue(screen.isFinishing());
        screen = AppTestSupport.launch(next[0]);
        AppTestSupport.waitFor(() -> AppTestSupport.visibleTexts(screen).toString().contains(time), 10000);
        assertTrue(AppTestSupport.visibleTexts(screen).toString(), AppTestSupport.visibleTexts(screen).toString().contains(time));
        // Exactly one appointment listed: the edit moved the booking instead of adding a second.
        assertEquals(1, appointmentsListed());
    }

    @Test
    public void anAppointmentChangedFromTheDealersListIsMovedNotBookedAgain() {
        signInWithPreferredDealer("alex.rivera@example.com", "Drive2024!", "60110");
        bookWiperBlades(7);
        openYourDealer();
        // The row is found by the date text of the first appt_date view on the sheet.
        tap(((TextView) screen.findViewById(R.id.appt_date)).getText().toString()); // the appointment's row
        Activity sheet = screen;
        // The sheet starts the appointment's details screen.
        screen = AppTestSupport.nextScreen(sheet, 2000);
        waitShows("Wiper blades");

        tap("Edit appointment");
        // Edit appointment opens the vehicle step, where the VIN is tapped.
        screen = AppTestSupport.nextScreen(screen, 2000);
        String vin = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN();
        AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(screen).contains(vin), 10000);
        tap(vin);
        waitShows("Contact information");
        continueFromContact();
        waitShows("Services and Repairs", "Wiper blades");
        click(R.id.fragment_oss_service_and_repairs_btn_continue);
        waitShows("Schedule Service");
        choose(R.id.et_schedule, 1);
        String time = choose(R.id.et_preference_time, 8);
        click(R.id.btnContinue);
        click(R.id.recalls_ossBookAppt_btnBookAppointment_new);
        // After booking the changed appointment the app goes to a details screen that must show
        // the new time.
        screen = AppTestSupport.nextScreen(screen, 15000);
        waitShows("Wiper blades");
        assertTrue(AppTestSupport.visibleTexts(screen).toString(), AppTestSupport.visibleTexts(screen).toString().contains(time));
        // One listed appointment shows the change replaced the booking.
        assertEquals(1, appointmentsListed());
    }

    @Test
    public void scheduleAppointmentOnTheServiceRecordsStartsWithThePreferredDealer() {
        signInWithPreferredDealer("alex.rivera@example.com", "Drive2024!", "60110");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // screen points at main so tap and click work on the main screen's views.
        screen = main;
        tap(main.getString(R.string.tab_maintenance_title));
        // The recommended option shows the maintenance items, among them the schedule-appointment
        // one.
        click(R.id.tab_option_recommended_copy);
        assertTrue(AppTestSupport.waitFor(() -> main.findViewById(R.id.item_maintenance_current_mileage_schedule_appointment) != null, 15000));
        click(R.id.item_maintenance_current_mileage_schedule_appointment);
        // The scheduling screen must start with the preferred dealer already chosen.
        screen = AppTestSupport.launch(shadowOf(main).getNextStartedActivity());

        waitShows("Lakeside Motors");
        // Booking with that dealer leads to the vehicle step for the user's vehicle.
        click(R.id.oss_select_dealer_book);
        waitShows("2021 Jeep Grand Cherokee Limited 4X4", "1C4RJFBG5MC512345");
    }

    @Test
    public void thePickUpAndDropOffCardShowsThePreferredDealerAndBooksWithIt() {
        signInWithPreferredDealer("alex.rivera@example.com", "Drive2024!", "60110");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pops every activity intent main started while it set up, so none of them is taken for
        // the card's screen below.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen started on its own
        }
        DashboardTest.tapCard(main, "VEHICLE PICK-UP AND DROP-OFF");
        screen = AppTestSupport.nextScreen(main, 2000);

        waitShows("Your preferred dealer", "Lakeside Motors", main.getString(R.string.pudo_disclaimer), "Find another dealer", "Book now");
        assertTrue(AppTestSupport.withText(screen.getWindow().getDecorView(), "Book now").getHeight() > 0); // not pushed to 0 px
        assertFalse(AppTestSupport.visibleTexts(screen).contains("Find a dealer")); // the no-dealer block is hidden
        tap("Book now");
        // Book now goes on to the vehicle step.
        waitShows("1C4RJFBG5MC512345");
    }

    @Test
    public void aVinTheDealerDoesNotKnowIsRefusedOnTheVehicleStep() {
        signInWithPreferredDealer("alex.rivera@example.com", "Drive2024!", "60110");
        openYourDealer();
        click(R.id.btn_book_now);
        ((TextView) screen.findViewById(R.id.oss_edt_vin)).setText("1C4RJFBG5MC999999");
        click(R.id.oss_btn_look_up_vin);

        // Looking the VIN up fails with the another_error toast, waited for up to 10000 ms.
        assertTrue(AppTestSupport.waitFor(() -> screen.getString(R.string.another_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The look-up button stays shown, so the user stays on the VIN step.
        assertTrue(screen.findViewById(R.id.oss_btn_look_up_vin).isShown());

        // the models can't be had either: the year, make and model step says so
        StandInServer.stop();
        // Tapping the year, make and model option then fails with the generic error alert.
        tap(screen.getString(R.string.dash_btn_add_by_ymm));
        assertTrue(AppTestSupport.waitFor(() -> latestAlert() != null, 10000));
        assertEquals(screen.getString(R.string.oss_generic_error_message),
                ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString());
        // Started again so later tests in the same JVM reach it.
        StandInServer.start();
    }
}
