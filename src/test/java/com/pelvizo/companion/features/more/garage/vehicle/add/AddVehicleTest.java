/*
 * Covers adding a vehicle to the garage in several ways: by a VIN the account owns, later named
 * and pictured on the way to the dashboard, and by a VIN registered to someone else. It also
 * covers adding by year and model from the garage, filling the field from the scanner's result,
 * and the refused duplicate and unknown VINs. Tests that add a vehicle remove it beforehand and
 * again in a finally block through remove, which other test classes also use. The @Before method
 * installs the downloads provider package. The photo and scanner screens are answered with
 * receiveResult.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityNoOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityVinOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityYMM;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a vehicle to the garage: by VIN (found, owner), by year/make/model from the garage, and the VIN errors. */
@RunWith(RobolectricTestRunner.class)
public class AddVehicleTest {

    /** A 2020 Ram 1500 that no shipped account holds and whose registration names no one. */
    private static final String RAM_VIN = "1C6SRFFT7LN123456";

    /**
     * Runs before each test here, and AddVehicleContactInfoTest also calls it directly.
     */
    @Before
    public void deviceHasItsDownloadsProvider() {
        // The found-vehicle screens download the offline manuals through the system
        // DownloadManager, whose provider a device has and Robolectric's package manager lacks.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        // Only a package record with matching package names is installed, which is enough for the
        // package manager to report the provider as present.
        shadowOf(PelvizoApp.getInstance().getPackageManager()).installPackage(downloads);
    }

    @Test
    public void aVinAddsTheVehicleAndItsOwnerNamesAndPicturesItOnTheWayToTheDashboard() throws IOException {
        UserManagerInterface user = AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        remove(user, RAM_VIN);
        try {
            AddVehicleActivity add = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
            // The VIN is typed in lower case, so the test also shows that a lowercase entry
            // reaches the same vehicle, whose VIN is later compared in upper case.
            submitVin(add, RAM_VIN.toLowerCase());

            Activity found = AppTestSupport.nextScreen(add, 20000);
            assertTrue(String.valueOf(found), found instanceof AddVehicleFoundActivityVinOwner);
            assertTrue(AppTestSupport.visibleTexts(found).toString(),
                    AppTestSupport.visibleTexts(found).contains("2020 Ram 1500 Laramie Crew Cab 4x4"));
            ((EditText) found.findViewById(R.id.add_vehicle_found_fragment_edit_text)).setText("Work truck");
            // The take-photo button starts the photo sheet for a result, and the test answers it
            // with the file written by photo().
            found.findViewById(R.id.add_vehicle_found_fragment_take_photo_btn).performClick();
            // The camera is the device's: the photo sheet hands back the picture it copied.
            ShadowActivity.IntentForResult sheet = shadowOf(found).getNextStartedActivityForResult();
            // In Robolectric, the same start is also recorded on the plain started-activity queue,
            // so it is taken off there as well. This keeps the photo sheet from being mistaken for
            // the next screen after the done button.
            shadowOf(found).getNextStartedActivity();
            shadowOf(found).receiveResult(sheet.intent, Activity.RESULT_OK, new Intent().putExtra("key_internal_photo_path", photo().getAbsolutePath()));
            // Done saves the typed nickname and the returned photo and leads to the dashboard
            // within 20 seconds. The current vehicle must then carry both.
            found.findViewById(R.id.add_vehicle_found_fragment_done_btn).performClick();

            Activity main = AppTestSupport.nextScreen(found, 20000);
            assertTrue(String.valueOf(main), main instanceof MainActivity);
            assertEquals(RAM_VIN, user.getCurrentVehicle().getVIN());
            assertEquals("Work truck", user.getCurrentVehicle().getNickname());
            assertTrue(user.getCurrentVehicle().isVehicleImageCustom());
            assertTrue(AppTestSupport.visibleTexts(main).toString(), AppTestSupport.visibleTexts(main).contains("Work truck"));
        } finally {
            remove(user, RAM_VIN);
        }
    }

    @Test
    public void aVinRegisteredToSomeoneElseOpensTheNoOwnerPageWithThePhoneToCall() {
        UserManagerInterface user = AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        String charger = "2C3CDXCT7KH654321"; // registered to a Lee in 85004
        remove(user, charger);
        try {
            AddVehicleActivity add = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
            submitVin(add, charger);

            Activity found = AppTestSupport.nextScreen(add, 20000);
            assertTrue(String.valueOf(found), found instanceof AddVehicleFoundActivityNoOwner);
            String body = ((TextView) found.findViewById(R.id.add_vehicle_found_fragment_vehicle_message_tv)).getText().toString();
            // The message must say there is no owner on the account and include the phone number
            // BrandUtil gives for argument 6.
            assertTrue(body, body.contains("there is no owner on the account") && body.contains(BrandUtil.getBrandVINPhoneNumber(6)));
            // The VIN is still added to the garage, but flagged as not owned, and the finally
            // block removes it again.
            assertFalse(user.getGarage().get(charger).isOwnedVehicle());
        } finally {
            remove(user, charger);
        }
    }

    @Test
    public void aChryslerPickedByYearAndModelFromTheGarageLandsInIt() {
        UserManagerInterface user = AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77");
        // The garage's VINs are copied beforehand because the added vehicle's VIN is not known
        // ahead. It is then shown to be new by its absence from this list.
        ArrayList<String> before = new ArrayList<>(user.getGarage().keySet());
        YourGarageActivity garage = Robolectric.buildActivity(YourGarageActivity.class).setup().get();
        AppTestSupport.tap(garage, "Add a vehicle", 0);
        Activity add = AppTestSupport.nextScreen(garage, 2000);
        AppTestSupport.tap(add, "By model", 0);
        AppTestSupport.tap(add, "Chrysler", 0);
        // The year list opens once the catalogue is in.
        assertTrue(AppTestSupport.runUntil(() -> {
            AppTestSupport.tap(add, "Year", 0);
            return ShadowDialog.getLatestDialog() != null;
        }, 20000));
        String year = pickFirst();
        // "Finish" with only a year chosen stays on the screen and shows the prompt asking for
        // both a year and a model.
        AppTestSupport.tap(add, "Finish", 0);
        assertTrue(AppTestSupport.visibleTexts(add).contains("Choose a year and a model to add your vehicle."));
        AppTestSupport.tap(add, "Model", 0);
        String model = pickFirst();
        AppTestSupport.tap(add, "Finish", 0);

        // With both chosen, "Finish" adds the vehicle and makes it the current one, so its VIN is
        // read from the current vehicle.
        Activity found = AppTestSupport.nextScreen(add, 20000);
        VehicleManagerInterface added = user.getCurrentVehicle();
        try {
            assertTrue(String.valueOf(found), found instanceof AddVehicleFoundActivityYMM);
            assertFalse(before.contains(added.getVIN()));
            assertTrue(user.getGarage().containsKey(added.getVIN()));
            // The display name is the picked year, the brand word and the picked model joined by
            // single spaces. A picked "2021" and "Pacifica" would give "2021 Chrysler Pacifica".
            assertEquals(year + " Chrysler " + model, added.getYMMDisplayName());
            assertTrue(AppTestSupport.visibleTexts(found).toString(), AppTestSupport.visibleTexts(found).contains(year + " Chrysler " + model));
        } finally {
            remove(user, added.getVIN());
        }
    }

    @Test
    public void theScannersVinLandsInTheFieldReadyToSubmit() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        AddVehicleActivity add = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
        add.findViewById(R.id.scanVinButton).performClick();
        // The scan button starts VinScannerActivity for a result. The test returns a VIN under
        // VIN_RESULT_KEY in its place.
        ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(VinScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The camera is the device's: the scanner hands back what it read.
        shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(AddVehicleActivity.VIN_RESULT_KEY, RAM_VIN));
        assertEquals(RAM_VIN, ((EditText) add.findViewById(R.id.vinEditText)).getText().toString());
        // Once the returned VIN is in the field, the submit button is enabled without further
        // typing.
        assertTrue(add.findViewById(R.id.submitButton).isEnabled());
    }

    @Test
    public void aVinAlreadyInTheGarageIsRefusedAsSuch() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        AddVehicleActivity add = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
        submitVin(add, "1C4RJFBG5MC512345");

        TextView error = add.findViewById(R.id.errorTV);
        assertTrue(AppTestSupport.runUntil(() -> error.getVisibility() == View.VISIBLE, 20000));
        assertEquals(add.getString(R.string.grg_addVin_dupVin_errError), error.getText().toString());
        // After the duplicate-VIN error, the submit button stays disabled.
        assertFalse(add.findViewById(R.id.submitButton).isEnabled());
    }

    @Test
    public void anUnknownVinGetsTheGeneralError() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        AddVehicleActivity add = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
        submitVin(add, "1C4RJFBG5MC599999");

        TextView error = add.findViewById(R.id.errorTV);
        assertTrue(AppTestSupport.runUntil(() -> error.getVisibility() == View.VISIBLE, 20000));
        assertEquals(add.getString(R.string.grg_addVin_losEnableError), error.getText().toString());
        // The failed lookup adds nothing: the account's garage still holds exactly one vehicle.
        assertEquals(1, PelvizoApp.getInstance().getCurrentUser().getGarage().size());
    }

    private static File photo() throws IOException {
        // Writes an 8 by 8 pixel JPEG at quality 90 into the app's files directory, overwriting
        // any earlier file of that name.
        File file = new File(PelvizoApp.getInstance().getFilesDir(), "found_vehicle_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void submitVin(Activity add, String vin) {
        ((EditText) add.findViewById(R.id.vinEditText)).setText(vin);
        // Checks that typing a VIN enables submit before tapping the button by its "Submit" label.
        assertTrue(add.findViewById(R.id.submitButton).isEnabled());
        AppTestSupport.tap(add, "Submit", 0);
    }

    /** Taps the first entry of the list dialog on screen and returns its words. */
    private static String pickFirst() {
        // The latest dialog must be an AlertDialog with a list. The first entry's text is read
        // before the click so it can be returned.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue("the list is empty", list.getAdapter().getCount() > 0);
        String entry = String.valueOf(list.getAdapter().getItem(0));
        // Clicks position 0 with a freshly made row view and id 0, as a tap on the first row
        // would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppTestSupport.waitFor(() -> true, 0);
        return entry;
    }

    /** Takes the vehicle out of the account's garage (the stand-in's accounts last for the whole run). */
    public static void remove(UserManagerInterface user, String vin) {
        // Returns at once for a null VIN or one not in the garage, so calling this on a garage
        // that lacks the VIN does nothing.
        if (vin == null || !user.getGarage().containsKey(vin)) {
            return;
        }
        // Success and failure are both ignored; only complete sets the flag, and the wait for it
        // lasts up to 20 seconds.
        AtomicBoolean done = new AtomicBoolean();
        user.removeVehicleFromGarage("test", vin, new PelvizoAsyncCallback<Void, Exception>() {
            public void start() {
            }

            public void success(Void result) {
            }

            public void failure(Exception error) {
            }

            public void complete() {
                done.set(true);
            }
        });
        AppTestSupport.waitFor(done::get, 20000);
    }
}
