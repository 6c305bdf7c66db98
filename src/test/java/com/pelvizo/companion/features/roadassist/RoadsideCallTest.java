package com.pelvizo.companion.features.roadassist;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;

import android.content.Intent;
import android.os.Looper;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoadsideCallTest {

    @Test
    public void callsTheBrandsRoadsideNumber() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        ActionSheetRoadAssistActivity sheet = Robolectric.buildActivity(ActionSheetRoadAssistActivity.class).setup().get();
        sheet.findViewById(R.id.action_sheet_road_assist_button_call).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent dial = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        String number = BrandUtil.getBrandRoadsideAssistancePhoneNumber(PelvizoApp.getInstance().getCurrentBrand());
        assertEquals("tel:" + number.replaceAll("[^0-9+]", ""), dial.getDataString());
    }
}
