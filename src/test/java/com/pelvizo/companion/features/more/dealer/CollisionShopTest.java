/*
 * Drives the roadside-assistance path to the collision-shop list under Robolectric. It goes from
 * the dashboard's toolbar button through an info overlay and the action sheet to the dealer
 * screen, then to a ZIP search whose picked suggestion lists nearby shops. Robolectric records
 * started activities instead of launching them, so each screen is built from the intent the
 * previous one recorded. Results travel back to the dashboard through receiveResult.
 */
package com.pelvizo.companion.features.more.dealer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.roadassist.ActionSheetRoadAssistActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a screen tall enough that every row of a list is laid out
public class CollisionShopTest {

    @Test
    public void roadsideSheetFindsTheCollisionShopsNearATypedZip() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        // Grants both location permissions to the application before any screen is built, so
        // permission checks made while the screens start see them as granted.
        shadowOf(PelvizoApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.toolbarRightButtonIcon).performClick();
        // findFragmentByTag returns null until the overlay fragment is added, so the test waits up
        // to 2000 ms for the tag before reaching into the overlay's view.
        AppTestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("overlay_info_dialog") != null, 2000);
        main.getSupportFragmentManager().findFragmentByTag("overlay_info_dialog").getView().findViewById(R.id.tv_continue).performClick();
        // The overlay's continue button starts the action sheet for a result. The test takes the
        // recorded intent so it can build the sheet itself and later answer the dashboard with the
        // same intent.
        Intent sheetIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActionSheetRoadAssistActivity sheet = Robolectric.buildActivity(ActionSheetRoadAssistActivity.class, sheetIntent).setup().get();
        sheet.findViewById(R.id.action_sheet_road_assist_button_shop).performClick();
        // Robolectric shows no system permission prompt, so the sheet's permission callback is
        // called directly with request code 1 and a granted fine-location result.
        sheet.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Hands the sheet's result code and result intent back to the dashboard, which reacts by
        // starting the dealer screen inspected next.
        shadowOf(main).receiveResult(sheetIntent, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(YourDealerActivity.class.getName(), next.getComponent().getClassName());
        // The defaults of -1 and false mean that a missing extra fails these checks instead of
        // passing by accident.
        assertEquals(5, next.getIntExtra("fragment_type", -1));
        assertTrue(next.getBooleanExtra("location_search_arg_location_permissions_granted", false));
        Activity dealer = Robolectric.buildActivity(YourDealerActivity.class, next).setup().get();
        assertTrue(AppTestSupport.visibleTexts(dealer).contains(dealer.getString(R.string.collision_shop_toolbar_title)));

        // a typed ZIP, picked from the place suggestions, lists the shops around it; one opens
        EditText field = dealer.findViewById(R.id.location_search_field);
        field.requestFocus();
        field.setText("48326");
        // Each suggestion row is expected to read as its position, a dot and its text, so "1 .
        // 48326" is the first suggestion for the typed ZIP. The test polls for up to 10 seconds
        // for it to appear.
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(dealer).contains("1 . 48326"), 10000));
        AppTestSupport.tap(dealer, "1 . 48326", 0);
        // The visible texts are passed as the failure message, so a timeout prints what was on
        // screen instead of only false.
        assertTrue(AppTestSupport.visibleTexts(dealer).toString(), AppTestSupport.runUntil(() ->
                AppTestSupport.visibleTexts(dealer).contains("1 . Auburn Hills Collision Center"), 15000));
        AppTestSupport.tap(dealer, "1 . Auburn Hills Collision Center", 1000);
        // Tapping the first shop is judged open once both its Call and Directions actions are
        // among the visible texts.
        assertTrue(AppTestSupport.visibleTexts(dealer).toString(), AppTestSupport.visibleTexts(dealer).containsAll(Arrays.asList("Call", "Directions")));
    }
}
