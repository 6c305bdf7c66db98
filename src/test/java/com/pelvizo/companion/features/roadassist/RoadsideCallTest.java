/*
 * Exercises the roadside assistance action sheet. Its call button raises an AlertDialog, and the
 * dialog's positive button must start ACTION_DIAL with the brand's number, or with a fixed company
 * number when the current vehicle is flagged as a company car. Its accident button must finish the
 * sheet with a result, and when that result is fed back, the main screen must start
 * DocumentAccidentActivity.
 */
package com.pelvizo.companion.features.roadassist;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;

import android.content.Intent;
import android.os.Looper;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.util.BrandUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoadsideCallTest {

    @Test
    public void callsTheBrandsRoadsideNumber() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        ActionSheetRoadAssistActivity sheet = Robolectric.buildActivity(ActionSheetRoadAssistActivity.class).setup().get();
        sheet.findViewById(R.id.action_sheet_road_assist_button_call).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dial is expected only after confirming; idling the main looper runs anything the
        // click posted before the intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent dial = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        String number = BrandUtil.getBrandRoadsideAssistancePhoneNumber(PelvizoApp.getInstance().getCurrentBrand());
        // Everything except digits and plus signs is stripped from the brand's number, so a number
        // written as "1 (555) 010-0100" is expected as "tel:15550100100".
        assertEquals("tel:" + number.replaceAll("[^0-9+]", ""), dial.getDataString());
    }

    @Test
    public void aCompanyCarCallsTheCompanysNumber() {
        // signIn returns the user manager, and its current vehicle is flagged as a company car
        // before the sheet is built.
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!").getCurrentVehicle().setIsCompanyCar(true);
        ActionSheetRoadAssistActivity sheet = Robolectric.buildActivity(ActionSheetRoadAssistActivity.class).setup().get();
        sheet.findViewById(R.id.action_sheet_road_assist_button_call).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The company number is expected already reduced to digits with the tel: scheme.
        assertEquals("tel:15550100100", shadowOf(sheet).getNextStartedActivity().getDataString());
    }

    @Test
    public void documentAnAccidentOpensTheReportScreen() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent sheetIntent = new Intent(main, ActionSheetRoadAssistActivity.class);
        // Starting the sheet for a result under OPEN_COLLISION_FRAGMENT records the request on
        // main's shadow, so receiveResult below can match the reply to it.
        main.startActivityForResult(sheetIntent, MainActivity.OPEN_COLLISION_FRAGMENT); // as the toolbar's icon does
        // Robolectric does not launch a started activity by itself, so the sheet is built here
        // from the same intent.
        ActionSheetRoadAssistActivity sheet = Robolectric.buildActivity(ActionSheetRoadAssistActivity.class, sheetIntent).setup().get();
        sheet.findViewById(R.id.action_sheet_road_assist_button_accident).performClick();
        // The accident button must end the sheet within 3000 ms; its result code and intent are
        // then read from the sheet's shadow.
        assertTrue(AppTestSupport.runUntil(sheet::isFinishing, 3000));

        // Drains the intents started earlier, so the next one read is the one prompted by the
        // result.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen started before
        }
        // receiveResult delivers the sheet's result code and data to main's onActivityResult for
        // the request that matches sheetIntent.
        shadowOf(main).receiveResult(sheetIntent, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        assertEquals(DocumentAccidentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
