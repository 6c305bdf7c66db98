/*
 * Exercises the garage screen for a signed-in account: switching the current vehicle, renaming it,
 * setting and clearing a custom picture, removing a vehicle, and removing the last one. The tests
 * that change a vehicle first add RAM_VIN through addRam, which clears any leftover copy. They
 * take it out again in a finally block through AddVehicleTest.remove, so RAM_VIN is out of the
 * garage before and after each of them. Cards are found as child fragments of the home fragment by
 * their vin argument. Screens started for a result are answered by the test with receiveResult.
 */
package com.pelvizo.companion.features.more.garage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.components.GarageVehicleCardFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleTest;
import com.pelvizo.companion.features.more.garage.vehicle.remove.MoreActivityRemoveVehicle;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The garage screen: switching the current vehicle, renaming, its picture, removing. */
@RunWith(RobolectricTestRunner.class)
public class GarageTest {

    /** A 2020 Ram 1500 that no shipped account holds; the tests that change a vehicle add it first. */
    private static final String RAM_VIN = "1C6SRFFT7LN123456";

    @Test
    public void tappingAnotherVehicleAndSwitchMakesItTheCurrentOneOnTheDashboard() {
        UserManagerInterface user = AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77");
        // Picks whichever of the two VINs is not the current vehicle, so the test works whichever
        // one the account starts on.
        String other = user.getCurrentVehicle().getVIN().equals("3C6UR5FL1KG512346") ? "1C4HJXEG2KW512347" : "3C6UR5FL1KG512346";
        // The dashboard is built before the garage so that it is alive to show the switched
        // vehicle at the end.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        YourGarageActivity garage = Robolectric.buildActivity(YourGarageActivity.class).setup().get();
        View switchButton = garage.findViewById(R.id.garage_switch_vehicle_button);
        // With no card picked yet, the switch button is disabled. Touching the other vehicle's
        // card is what enables it.
        assertFalse(switchButton.isEnabled());

        // A raw touch sequence is sent instead of performClick, because the card picks its vehicle
        // from its touch events.
        touch(card(garage, other).findViewById(R.id.card_view));
        assertTrue(switchButton.isEnabled());
        switchButton.performClick();

        // Switching finishes the garage and changes the account's current vehicle. The dashboard
        // is then polled for up to 5 seconds until it shows the new VIN line.
        assertTrue(garage.isFinishing());
        assertEquals(other, user.getCurrentVehicle().getVIN());
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(main).contains("VIN: " + other), 5000));
    }

    @Test
    public void aNewNicknameIsSavedAndShownOnTheCard() {
        UserManagerInterface user = AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        addRam(user);
        try {
            YourGarageActivity garage = Robolectric.buildActivity(YourGarageActivity.class).setup().get();
            // Tapping "Edit vehicle" on the card opens the edit fragment. Idling the main looper
            // lets that transaction commit before its nickname field is looked up.
            AppTestSupport.tap(card(garage, RAM_VIN), "Edit vehicle", 0);
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) garage.findViewById(R.id.edit_vehicle_new_editText_nickname)).setText("Hauler");
            // The toolbar's right text button saves the nickname. The edit fragment, tagged
            // fragment_edit_garage_vehicle, goes away once the save completes, so its absence
            // within 20 seconds marks the save as done.
            garage.findViewById(R.id.toolbarRightButtonText).performClick();

            assertTrue(AppTestSupport.runUntil(() -> garage.getSupportFragmentManager().findFragmentByTag("fragment_edit_garage_vehicle") == null, 20000));
            assertEquals("Hauler", user.getGarage().get(RAM_VIN).getNickname());
            assertTrue(AppTestSupport.visibleTexts(garage).toString(), AppTestSupport.visibleTexts(garage).contains("Hauler"));
            assertFalse(AppTestSupport.visibleTexts(garage).contains("DONE")); // the edit page's button left with it
        } finally {
            // Runs even when an assertion fails, so the added vehicle never stays in the account's
            // garage for later tests.
            AddVehicleTest.remove(user, RAM_VIN);
        }
    }

    @Test
    public void aChosenPhotoBecomesTheVehiclePictureAndTheTrashCanRemovesIt() throws IOException {
        UserManagerInterface user = AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        addRam(user);
        try {
            YourGarageActivity garage = Robolectric.buildActivity(YourGarageActivity.class).setup().get();
            AppTestSupport.tap(card(garage, RAM_VIN), "Edit vehicle", 0);
            shadowOf(Looper.getMainLooper()).idle();
            View trashCan = garage.findViewById(R.id.fragment_edit_vehicle_trash_bin_wrapper);
            // While the vehicle has no custom picture, the trash-can wrapper is GONE. Its
            // visibility is the on-screen sign of a custom picture in this test.
            assertEquals(View.GONE, trashCan.getVisibility());

            garage.findViewById(R.id.fragment_edit_vehicle_button_change_photo).performClick();
            // The change-photo button starts the photo sheet for a result. The test checks which
            // activity it targets and then answers in its place with the path of a file it wrote
            // itself.
            ShadowActivity.IntentForResult sheet = shadowOf(garage).getNextStartedActivityForResult();
            assertEquals(ActionSheetAddPhotoActivity.class.getName(), sheet.intent.getComponent().getClassName());
            // The camera and the gallery are the device's: the sheet hands back the photo it copied.
            shadowOf(garage).receiveResult(sheet.intent, Activity.RESULT_OK,
                    new Intent().putExtra("key_internal_photo_path", photo().getAbsolutePath()));

            // The picture is stored asynchronously, so the test polls for up to 20 seconds for the
            // trash can to appear before checking the vehicle's custom-image flag.
            assertTrue(AppTestSupport.runUntil(() -> trashCan.getVisibility() == View.VISIBLE, 20000));
            assertTrue(user.getGarage().get(RAM_VIN).isVehicleImageCustom());

            // The remove-image control returns the vehicle to its default picture: the trash can
            // hides again and the custom flag turns false.
            garage.findViewById(R.id.fragment_edit_vehicle_remove_image).performClick();
            assertTrue(AppTestSupport.runUntil(() -> trashCan.getVisibility() == View.GONE, 20000));
            assertFalse(user.getGarage().get(RAM_VIN).isVehicleImageCustom());
        } finally {
            AddVehicleTest.remove(user, RAM_VIN);
        }
    }

    @Test
    public void removingAVehicleTakesItOutOfTheGarage() {
        UserManagerInterface user = AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        addRam(user);
        try {
            YourGarageActivity garage = Robolectric.buildActivity(YourGarageActivity.class).setup().get();
            AppTestSupport.tap(card(garage, RAM_VIN), "Edit vehicle", 0);
            shadowOf(Looper.getMainLooper()).idle();
            // The remove row starts a confirmation screen for a result. AppTestSupport.launch
            // builds that screen from the recorded intent.
            AppTestSupport.tap(garage, "Remove this vehicle", 0);
            ShadowActivity.IntentForResult sheet = shadowOf(garage).getNextStartedActivityForResult();
            Activity remove = AppTestSupport.launch(sheet.intent);
            assertTrue(remove instanceof MoreActivityRemoveVehicle);
            AppTestSupport.tap(remove, "Yes", 0);

            // "Yes" makes the confirmation screen remove the vehicle and finish with RESULT_OK.
            // The test waits for it to finish before reading the result code.
            assertTrue(AppTestSupport.runUntil(remove::isFinishing, 20000));
            assertEquals(Activity.RESULT_OK, shadowOf(remove).getResultCode());
            assertFalse(user.getGarage().containsKey(RAM_VIN));
            // The garage only learns of the removal when the test hands it RESULT_OK. After that,
            // the edit fragment closes and the vehicle's model name leaves the screen.
            shadowOf(garage).receiveResult(sheet.intent, Activity.RESULT_OK, null);
            assertTrue(AppTestSupport.runUntil(() -> garage.getSupportFragmentManager().findFragmentByTag("fragment_edit_garage_vehicle") == null, 5000));
            assertFalse(AppTestSupport.visibleTexts(garage).toString(), AppTestSupport.visibleTexts(garage).toString().contains("Ram 1500"));
        } finally {
            AddVehicleTest.remove(user, RAM_VIN);
        }
    }

    @Test
    public void theLastVehicleGoesOnlyAfterAWarningAndASecondYesAndThenAVehicleIsAskedFor() {
        // The account holds only this one vehicle, as the empty garage after a single removal
        // shows, so removing it takes the last-vehicle path.
        UserManagerInterface user = AppTestSupport.signIn("sam.ortiz@example.com", "Garage#5");
        String vin = user.getCurrentVehicle().getVIN();
        // Unlike the other tests, the garage here is opened through its drawer entry rather than
        // built directly.
        YourGarageActivity garage = (YourGarageActivity) AppTestSupport.openFromDrawer(R.id.vw_your_garage);
        AppTestSupport.tap(garage, "Edit vehicle", 0);
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.tap(garage, "REMOVE THIS VEHICLE", 0);
        Activity remove = AppTestSupport.launch(shadowOf(garage).getNextStartedActivityForResult().intent);

        // The first "Yes" removes nothing. It only changes the message to a warning that at least
        // one vehicle is needed, and the VIN is still in the garage afterwards.
        AppTestSupport.tap(remove, "Yes", 0);
        assertTrue(((TextView) remove.findViewById(R.id.sub_text)).getText().toString().contains("at least one vehicle"));
        assertTrue(user.getGarage().containsKey(vin));

        // The second "Yes" goes through with the removal. The test polls for up to 20 seconds
        // until the latest dialog is a showing AlertDialog, and by then the garage is empty.
        AppTestSupport.tap(remove, "Yes", 0);
        assertTrue(AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        assertTrue(user.getGarage().isEmpty());
        AlertDialog removed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your current vehicle is no longer in your garage.",
                ((TextView) removed.findViewById(android.R.id.message)).getText().toString());
        // Continuing from that dialog leads away from the now-empty garage, and the next screen
        // within 5 seconds must be the add-vehicle screen.
        AppTestSupport.tapInDialog("CONTINUE", 0);

        Activity next = AppTestSupport.nextScreen(garage, 5000);
        assertTrue(String.valueOf(next), next instanceof AddVehicleActivity);
    }

    /** A finger pressed on the card and lifted: the card picks its vehicle on its touches. */
    private static void touch(View card) {
        // Both events share one down time and the same point (5, 5), with the up event 50 ms after
        // the down. The card therefore sees a press and release with no movement.
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The garage card of the vehicle. */
    private static View card(FragmentActivity garage, String vin) {
        // Each vehicle card is a child fragment of the fragment tagged fragment_tag_home and
        // carries its VIN in the "vin" argument.
        Fragment home = garage.getSupportFragmentManager().findFragmentByTag("fragment_tag_home");
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof GarageVehicleCardFragment && vin.equals(f.getArguments().getString("vin"))) {
                // A matching card fragment without a view fails here rather than returning null to
                // the caller.
                assertNotNull("card of " + vin + " not drawn", f.getView());
                return f.getView();
            }
        }
        // Reached only when no card fragment's vin argument equals the VIN asked for.
        throw new AssertionError("no card of " + vin);
    }

    private static void addRam(UserManagerInterface user) {
        // Any leftover copy of the VIN is removed first, so the add below starts from a garage
        // without it.
        AddVehicleTest.remove(user, RAM_VIN);
        // The callback stores "ok" on success or the exception on failure. After waiting up to 20
        // seconds for either, the test asserts "ok", so a failed add shows its exception in the
        // assertion message.
        AtomicReference<Object> result = new AtomicReference<>();
        user.addVehicleToGarage("test", RAM_VIN, new PelvizoAsyncCallback<Void, Exception>() {
            public void start() {
            }

            public void success(Void v) {
                result.set("ok");
            }

            public void failure(Exception e) {
                result.set(e);
            }

            public void complete() {
            }
        });
        AppTestSupport.waitFor(() -> result.get() != null, 20000);
        assertEquals("ok", result.get());
    }

    private static File photo() throws IOException {
        // Writes an 8 by 8 pixel JPEG at quality 90 into the app's files directory, overwriting
        // any earlier file of that name. Its path is what the photo sheet would hand back.
        File file = new File(PelvizoApp.getInstance().getFilesDir(), "vehicle_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
