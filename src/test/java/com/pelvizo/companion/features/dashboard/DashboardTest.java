/*
 * Checks the home tab's cards for a signed-in user and for a guest, and what tapping the warranty,
 * specs, service contract and membership cards shows or starts. Each test sets the app's current
 * user, by a sign-in or directly for the guest, before MainActivity is built. The card helpers
 * read the RecyclerView by scrolling to each position and forcing a fixed-size layout, and tapCard
 * waits for a card, brings it into layout and taps its text.
 */
package com.pelvizo.companion.features.dashboard;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.components.WebviewActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Dashboard tab: the current vehicle and its cards, and the pages the cards open. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void theHomeShowsTheCurrentVehicleAndTheCardsForIt() {
        AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Read after sign-in, so the expected line uses the VIN of whichever vehicle the app made
        // current.
        String vin = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN();

        // The list is fetched twice: once for the failure message, once for the check.
        assertTrue(AppTestSupport.visibleTexts(main).toString(), AppTestSupport.visibleTexts(main).contains("VIN: " + vin));
        List<String> cards = cards(main);
        assertTrue(cards.toString(), cards.contains("SCHEDULE AN APPOINTMENT"));
        assertTrue(cards.toString(), cards.contains("CHECK FOR RECALLS"));
        assertTrue(cards.toString(), cards.contains("PAIR YOUR PHONE"));
        // cardLine renders the sign-in card's string the way the card shows it, so a signed-in
        // user's list must not hold that exact line.
        assertFalse(cards.toString(), cards.contains(cardLine(main, R.string.dashboard_card_sign_in_main)));
    }

    @Test
    public void theWarrantyCardOpensTheCoverageSectionsAndTheWarrantyBooklet() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapCard(main, "YOUR WARRANTY");
        // Opens the basic limited warranty section by its heading.
        AppTestSupport.tap(main, "BASIC LIMITED WARRANTY", 1000);

        List<String> texts = AppTestSupport.visibleTexts(main);
        assertTrue(texts.toString(), texts.contains("1C4RJFBG5MC512345"));
        assertTrue(texts.toString(), texts.contains("36 Months / 36,000 Miles"));
        // A section whose heading was not tapped stays closed, so its coverage term must not show.
        assertFalse(texts.toString(), texts.contains("60 Months / 60,000 Miles"));

        // The booklet is the Grand Cherokee's warranty publication of the owner-information service.
        AppTestSupport.tap(main, "See PDF", 0);
        // Tapping See PDF asks for a permission first; the test grants it in the shadow
        // application and hands the activity a result array of zeros, zero being
        // PackageManager.PERMISSION_GRANTED for each entry.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // The intent taken here is the one started after the grant was handed over.
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfDownloadActivity.class.getName(), pdf.getComponent().getClassName());
        // Only the end of the URL is checked, not its host.
        assertTrue(pdf.getStringExtra("url"), pdf.getStringExtra("url").endsWith("/files/vk-2021-jeep-grand-cherokee-wt.pdf"));
    }

    @Test
    public void theVehicleSpecsCardOpensTheEquipmentAndPaintOfTheVin() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapCard(main, "VEHICLE SPECS");
        AppTestSupport.tap(main, "Optional equipment", 1000);
        AppTestSupport.tap(main, "Paint", 1000);

        List<String> texts = AppTestSupport.visibleTexts(main);
        // Each option row is drawn with a leading bullet character and a space, so the expected
        // text includes them.
        assertTrue(texts.toString(), texts.contains("\u2022 Uconnect 4C NAV with 8.4-inch display"));
        assertTrue(texts.toString(), texts.contains("Diamond Black Crystal Pearl (PXJ)"));
        // A section shows its rows only once opened.
        assertFalse(texts.toString(), texts.contains("\u2022 3.6L V6 24V VVT engine"));
    }

    @Test
    public void theServiceContractsCardOpensTheVehiclesContract() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapCard(main, "SERVICE CONTRACTS");

        List<String> texts = AppTestSupport.visibleTexts(main);
        // containsAll needs each value to be one whole visible text, so the number, dates and
        // surname must sit in separate views.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("MC2103150417",
                "Maximum Care 7 years / 100,000 miles", "2021-03-15", "2028-03-15", "Rivera")));
    }

    @Test
    public void theJeepWaveCardShowsForAJeepWithAnActiveContractOnly() throws Exception {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity jeep = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapCard(jeep, "YOUR JEEP WAVE MEMBERSHIP");
        // The card starts a web screen instead of opening a page inside the tab.
        Intent site = shadowOf(jeep).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(jeep.getString(R.string.jeepwave_website_prod), site.getStringExtra("webview_activity_arg_url"));
        // Fetches the address with java.net.URL, so the test also fails if that address serves
        // nothing readable.
        String page = new String(new URL(site.getStringExtra("webview_activity_arg_url")).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<h1>Jeep Wave</h1>")); // the page the web screen loads

        // Signing in as the second user replaces the current user before a new MainActivity is
        // built.
        AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77");
        MainActivity ram = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ram", PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrandDisplay());
        // Its warranty and service cards have come by now; a Jeep Wave card would have too.
        assertTrue(AppTestSupport.runUntil(() -> cards(ram).contains("YOUR WARRANTY"), 20000));
        // The never-true condition makes this run its whole 1000 ms, giving any late card time to
        // arrive before its absence is asserted.
        AppTestSupport.runUntil(() -> false, 1000);
        assertFalse(cards(ram).toString(), cards(ram).contains("YOUR JEEP WAVE MEMBERSHIP"));
    }

    @Test
    public void aGuestWithAVehicleWithoutVinIsAskedToSignInAndAddTheVin() {
        // The guest is made current directly, with no sign-in.
        PelvizoApp app = PelvizoApp.getInstance();
        UserManagerInterface guest = app.getGuestUser();
        app.setCurrentUser(guest);
        // Adds a 2021 vehicle with no VIN to the guest's garage; a failure reported to the
        // callback throws an AssertionError.
        guest.addVehicleToGarage("test", "2021", "Wrangler", 4, new PelvizoAsyncCallback<Void, Exception>() {
            public void start() {
            }

            public void success(Void result) {
            }

            public void failure(Exception error) {
                throw new AssertionError(error);
            }

            public void complete() {
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> cards = cards(main);
        assertTrue(cards.toString(), cards.contains(cardLine(main, R.string.dashboard_card_sign_in_main)));
        assertTrue(cards.toString(), cards.contains(cardLine(main, R.string.dashboard_card_add_vin_main)));
        // Cards that a signed-in user with a VIN sees must be absent here.
        assertFalse(cards.toString(), cards.contains("SCHEDULE AN APPOINTMENT"));
        assertFalse(cards.toString(), cards.contains("CHECK FOR RECALLS"));
    }

    /** The main lines of the home's cards, top to bottom (the list draws only what fits: each is scrolled to). */
    private static List<String> cards(MainActivity main) {
        // The position count comes from the adapter, not from the list's children, because the
        // list holds views only for rows it has laid out.
        RecyclerView list = main.findViewById(R.id.dashboard_home_cards);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(mainText(cardAt(list, i)));
        }
        return texts;
    }

    /** A card's main line as the card shows it (upper case, its HTML marks read). */
    private static String cardLine(MainActivity main, int string) {
        // Upper-cases the raw string before parsing, so markup such as a bold tag still parses and
        // only the visible words change: "<b>Sign in</b>" becomes "SIGN IN".
        return Html.fromHtml(main.getString(string).toUpperCase()).toString();
    }

    /**
     * Waits for the card whose main line is text, scrolls the list to it and taps its words, then
     * lets the page or screen it opens come in.
     */
    public static void tapCard(MainActivity main, String text) {
        // Fails with the card's text as message if it has not appeared within 20000 ms.
        assertTrue(text, AppTestSupport.runUntil(() -> cards(main).contains(text), 20000));
        RecyclerView list = main.findViewById(R.id.dashboard_home_cards);
        // The returned view is not used; the call scrolls and lays the list out so the card's
        // words are on a laid-out view when tap searches for them.
        cardAt(list, cards(main).indexOf(text));
        AppTestSupport.tap(main, text, 0);
        AppTestSupport.runUntil(() -> false, 1000);
    }

    private static View cardAt(RecyclerView list, int position) {
        // scrollToPosition only records the target; the measure and layout below at an exact 480
        // by 800 px make the list place rows around it.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Without that layout pass the holder lookup finds nothing for a position that was never
        // laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String mainText(View card) {
        // Every card in the list is read through this one id, so each card layout the home uses
        // must contain it.
        return ((TextView) card.findViewById(R.id.dashboard_scheduled_service_card_main_text)).getText().toString();
    }
}
