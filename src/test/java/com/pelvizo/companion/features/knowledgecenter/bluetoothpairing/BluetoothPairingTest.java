/*
 * Walks the Dashboard's Bluetooth pairing guide through its screens: a vehicle picker activity
 * started for a result, the vehicle's radio systems, the phone selectors and the pairing
 * instructions screen. pairingStepsOf carries both tests down this path, with only the vehicle and
 * its expected radio count changed, and returns the instructions screen. pick chooses an entry
 * from whatever list dialog a selector button opened.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.dashboard.DashboardTest;
import com.pelvizo.companion.features.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth pairing guide of the Dashboard: vehicle, radio, phone, then the pairing steps. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairingTest {

    @Test
    public void theGuideGoesFromVehicleAndRadioToThePhoneAndItsPairingSteps() {
        // The garage's "Grand Cherokee Limited 4X4" is not a name of the pairing catalogue, so the
        // guide opens its vehicle picker.
        Activity instructions = pairingStepsOf("2021", "Grand Cherokee", 2);
        assertTrue(AppTestSupport.visibleTexts(instructions).toString(),
                AppTestSupport.visibleTexts(instructions).contains("On Uconnect 4 with 7-inch display, press Phone, then Settings, then Add Device."));
    }

    @Test
    public void aVehicleWithoutRearSeatSystemStillGetsItsPairingSteps() {
        // The 2019 Wrangler of the pairing catalogue has no rear-seat system.
        pairingStepsOf("2019", "Wrangler", 1);
    }

    /**
     * Opens the guide from the Dashboard, picks the Jeep of this year and model and the first of its
     * radios, then a Verizon iPhone 13, and returns the pairing steps screen once it shows the
     * phone's first step.
     */
    private static Activity pairingStepsOf(String year, String model, int radioCount) {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DashboardTest.tapCard(main, "PAIR YOUR PHONE");
        // This wait is not asserted; if the button never appears, the tap that follows is where
        // the test fails.
        AppTestSupport.runUntil(() -> main.findViewById(R.id.fragment_bluetooth_pair_btn) != null, 5000);
        AppTestSupport.tap(main, "See pairing instructions", 0);

        // A one-element array lets the lambda store the intent it found, since lambdas can only
        // capture effectively final locals.
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        assertTrue(AppTestSupport.runUntil(() -> (picker[0] = shadowOf(main).getNextStartedActivityForResult()) != null, 20000));
        // The picker is launched by hand from the recorded intent, because Robolectric does not
        // start it.
        Activity select = AppTestSupport.launch(picker[0].intent);
        select.findViewById(R.id.jeep_icon_button).performClick();
        select.findViewById(R.id.select_year_picker_button).performClick();
        pick(year);
        select.findViewById(R.id.select_model_picker_button).performClick();
        pick(model);
        select.findViewById(R.id.select_different_vehicle_done_button).performClick();
        // Hands the picker's result code and data back to the main screen with the original
        // intent, so its request code matches and the guide takes up the chosen vehicle.
        shadowOf(main).receiveResult(picker[0].intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(main).contains(year + " Jeep " + model), 20000));

        main.findViewById(R.id.button_select_this_vehicle).performClick();
        ViewGroup[] radios = new ViewGroup[1];
        // The radio list must end with exactly radioCount systems; the first one is chosen.
        assertTrue(AppTestSupport.runUntil(() -> (radios[0] = main.findViewById(R.id.layout_systems)) != null && radios[0].getChildCount() == radioCount, 20000));
        radios[0].getChildAt(0).performClick();
        main.findViewById(R.id.button_next).performClick();

        // The phone selectors are ready once the carrier list has loaded.
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(main).contains("Verizon"), 20000));
        main.findViewById(R.id.network_vendor_selector).performClick();
        pick("Verizon");
        main.findViewById(R.id.car_make_selector).performClick();
        pick("Apple");
        main.findViewById(R.id.model_selector).performClick();
        pick("iPhone 13");
        main.findViewById(R.id.year_selector).performClick();
        pick("iOS 17.2");
        main.findViewById(R.id.bluetooth_pairing_done_button).performClick();

        Activity instructions = AppTestSupport.nextScreen(main, 5000);
        assertTrue(String.valueOf(instructions), instructions instanceof BluetoothPairingInstructionsActivity);
        // Passes once the instructions screen shows the phone's first pairing step, waiting up to
        // 20 s.
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(instructions)
                .contains("On the iPhone 13, open Settings > Bluetooth and turn Bluetooth on."), 20000));
        return instructions;
    }

    /** Taps the entry of the list dialog on screen. */
    private static void pick(String entry) {
        // Throws ClassCastException if the newest dialog is not an appcompat AlertDialog.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched exactly by their String.valueOf, so a partial or differently
            // cased name does not match.
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Passes a freshly built row view along with the position as both index and id,
                // which runs the dialog's item listener as a real tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Runs the work the choice posted, such as closing the dialog, before the next
                // selector is opened.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure names the entry that could not be found.
        throw new AssertionError("no " + entry + " in the list");
    }
}
