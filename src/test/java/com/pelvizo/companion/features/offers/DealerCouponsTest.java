/*
 * Drives the Offers tab of the main screen through a postal-code search. Each test starts with
 * openOffers, which signs in, taps the fourth navigation tab and declines the location request,
 * and then fires the search from the field's editor action. One test follows a dealer row to a
 * coupon dialog. The other leaves the tab during the search and checks that the screen settles on
 * a result rather than a spinner. navigationBar finds the bar as the last child of the content
 * layout, so both tests depend on that layout order.
 */
package com.pelvizo.companion.features.offers;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a phone 640 dp high, where the opened dealer sheet leaves its coupon list room. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DealerCouponsTest {

    @Test
    public void opensACouponFromTheDealersSheet() {
        MainActivity main = openOffers();

        EditText search = main.findViewById(R.id.offers_search_edit_text);
        search.setText("48226");
        // Firing IME_ACTION_SEARCH on the field does what the keyboard's search key would do, and
        // this is how both tests start the search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The visible texts are joined into one string here, so the dealer name only has to appear
        // inside some text; the test waits up to 10000 ms for results.
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(main).toString().contains("Lakeside Motors"), 10000));
        RecyclerView dealers = main.findViewById(R.id.offers_dealer_list);
        // The list must already hold a row, or getChildAt(0) returns null; clicking the first row
        // opens that dealer's sheet.
        dealers.getChildAt(0).performClick();
        // the dealer's sheet lists its coupons; the person taps the second to read it
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(main).contains("Oil change and tire rotation"), 10000));
        // The coupon is tapped by its title, and the dialog it opens is then the most recently
        // shown one that ShadowDialog.getLatestDialog returns.
        AppTestSupport.tap(main, "Fourth tire free", 0);
        Dialog coupon = ShadowDialog.getLatestDialog();
        assertTrue(coupon != null && coupon.isShowing());
        // The expected text has two spaces after the colon, so it must match the dialog's own
        // formatting exactly.
        assertEquals("Coupon ID :  601102", ((TextView) coupon.findViewById(R.id.txvCouponID)).getText().toString());
    }

    @Test
    public void returningToTheTabDuringASearchShowsAnAnswer() {
        MainActivity main = openOffers();
        NavigationBar navbar = navigationBar(main);

        // the person searches, and leaves the tab before the answer comes, then returns
        EditText search = main.findViewById(R.id.offers_search_edit_text);
        search.setText("48226");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Tab index 2 takes the person away from Offers, which is index 3 as in openOffers, while
        // the search is still pending.
        navbar.getTabs().get(2).performClick();
        // Because the condition never holds, this runs the full 500 ms, so the pending search can
        // progress while the tab is away.
        AppTestSupport.runUntil(() -> false, 500);
        navbar.getTabs().get(3).performClick();
        // Passes once the progress view is hidden and either the not-found wrapper is visible or
        // the dealer list has rows; a spinner left showing, or a screen with neither, fails after
        // 10000 ms.
        assertTrue(AppTestSupport.runUntil(() -> main.findViewById(R.id.offers_progress).getVisibility() != View.VISIBLE
                && (main.findViewById(R.id.offers_not_found_wrapper).getVisibility() == View.VISIBLE
                || ((RecyclerView) main.findViewById(R.id.offers_dealer_list)).getChildCount() > 0), 10000));
    }

    /** Signs in and opens the Offers tab, which asks for the location first; the person declines. */
    private static MainActivity openOffers() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 3 is the Offers tab; the location request it raises is read back from the
        // activity's shadow so the test can answer it.
        navigationBar(main).getTabs().get(3).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Each -1 is PackageManager.PERMISSION_DENIED, given for both of the results passed back.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        // Waits up to 2000 ms for the search field to be in the layout once the denial is handled;
        // this wait is not asserted.
        AppTestSupport.runUntil(() -> main.findViewById(R.id.offers_search_edit_text) != null, 2000);
        return main;
    }

    private static NavigationBar navigationBar(MainActivity main) {
        ViewGroup content = main.findViewById(R.id.ll_activity_content);
        // The last child of ll_activity_content is taken as the bar; if any other view were last,
        // the cast would throw ClassCastException.
        return (NavigationBar) content.getChildAt(content.getChildCount() - 1);
    }
}
