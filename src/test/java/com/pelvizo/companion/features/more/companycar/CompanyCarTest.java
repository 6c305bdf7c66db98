/*
 * Opens the company-car screen from the drawer for a vehicle flagged as a company car. Its third
 * menu row opens the tire-repair page, where picking the first state and the first city shows a
 * dealer with a name and a phone number. Each picker is an AlertDialog list chosen through pick,
 * and the main looper is idled between steps so layouts and page changes take place.
 */
package com.pelvizo.companion.features.more.companycar;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CompanyCarTest {

    /**
     * Clicks the item at that position in the latest dialog's list. No row view is passed, only
     * the position, which is also given as the id.
     */
    private static void pick(int position) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, position, position);
    }

    @Test
    public void aCompanyCarsDrawerRowOpensItsServicesAndFindsATireRepairDealer() {
        // Jordan's Wrangler is a company car: its warranty answer says so
        UserManagerInterface user = AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77");
        user.switchCurrentlySelectedVehicleTo("1C4HJXEG2KW512347");
        // The company-car flag arrives asynchronously after the vehicle switch, so it is awaited
        // before the main screen is built.
        assertTrue(AppTestSupport.waitFor(() -> user.getCurrentVehicle().isCompanyCar(), 10000));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.openDrawer(main);
        AppTestSupport.tap(main, "Company car", 100);
        Activity car = AppTestSupport.nextScreen(main, 2000);
        assertTrue(String.valueOf(car), car instanceof CompanyCarActivity);
        RecyclerView menu = car.findViewById(R.id.more_fragment_company_car_home_recycler_view);
        // Idles 500 ms so the recycler view lays out its rows before one is clicked by index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Index 2 is the third row, the one leading to the tire-repair page used below.
        menu.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        car.findViewById(R.id.more_company_car_page_tire_repair_state_picker).performClick();
        pick(0);
        car.findViewById(R.id.more_company_car_page_tire_repair_city_picker).performClick();
        pick(0);
        TextView name = car.findViewById(R.id.more_company_car_page_tire_repair_dealer_info_name);
        // The dealer card is filled asynchronously and counts as ready once the name view is shown
        // and not empty.
        assertTrue(AppTestSupport.waitFor(() -> name.isShown() && name.getText().length() > 0, 10000));
        // the dealer picked from the shipped list, with the contact details the dealer service gives
        assertEquals(((TextView) car.findViewById(R.id.more_company_car_page_tire_repair_dealer_picker)).getText().toString(),
                name.getText().toString());
        // The phone number comes from the dealer service, not from the picker's list.
        assertTrue(AppTestSupport.visibleTexts(car).toString(), AppTestSupport.visibleTexts(car).contains("(602) 555-0512"));
    }
}
