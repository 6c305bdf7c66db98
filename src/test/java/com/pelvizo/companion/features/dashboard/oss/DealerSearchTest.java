package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.widget.EditText;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The drawer's "Find a dealer": dealers near a place found through the place suggestions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a screen tall enough that every row of a list is laid out
public class DealerSearchTest {

    @Test
    public void aTypedCityIsPickedFromTheSuggestionsAndItsDealersAreListed() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.openDrawer(main);
        AppTestSupport.tap(main, "Find a dealer", 0);
        AppTestSupport.allowLocation(main);
        Activity search = AppTestSupport.nextScreen(main, 2000);

        EditText field = search.findViewById(R.id.location_search_field);
        field.requestFocus();
        field.setText("Auburn Hills"); // over a mile from any street address the geocoder knows
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(search).contains("1 . Auburn Hills"), 10000));
        AppTestSupport.tap(search, "1 . Auburn Hills", 0);
        assertTrue(AppTestSupport.visibleTexts(search).toString(),
                AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(search).contains("1 . Summit Ridge Dealership"), 15000));
        // a dealer's row offers no collision shop's estimate
        assertFalse(AppTestSupport.visibleTexts(search).contains("Get estimate"));
    }
}
