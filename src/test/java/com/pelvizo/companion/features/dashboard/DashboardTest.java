package com.pelvizo.companion.features.dashboard;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Dashboard tab: the current vehicle and its cards, and the warranty page a card opens. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void theHomeShowsTheCurrentVehicleAndTheCardsForIt() {
        AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String vin = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN();

        assertTrue(AppTestSupport.visibleTexts(main).toString(), AppTestSupport.visibleTexts(main).contains("VIN: " + vin));
        List<String> cards = cards(main);
        assertTrue(cards.toString(), cards.contains("SCHEDULE AN APPOINTMENT"));
        assertTrue(cards.toString(), cards.contains("CHECK FOR RECALLS"));
        assertTrue(cards.toString(), cards.contains("PAIR YOUR PHONE"));
        assertFalse(cards.toString(), cards.contains(cardLine(main, R.string.dashboard_card_sign_in_main)));
    }

    @Test
    public void theWarrantyCardOpensTheVehiclesCoverage() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card appears once VADB has answered the warranty of the current vehicle.
        assertTrue(AppTestSupport.runUntil(() -> cards(main).contains("YOUR WARRANTY"), 20000));
        card(main, "YOUR WARRANTY").performClick();
        AppTestSupport.waitFor(() -> main.findViewById(R.id.dashboard_warranty_basic_collapsable) != null, 5000);

        View basic = main.findViewById(R.id.dashboard_warranty_basic_collapsable);
        assertEquals(View.VISIBLE, basic.getVisibility());
        assertEquals("1C4RJFBG5MC512345", ((TextView) basic.findViewById(R.id.dashboard_warranty_item_vin)).getText().toString());
        assertFalse(((TextView) basic.findViewById(R.id.dashboard_warranty_item_expires)).getText().toString().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dashboard_warranty_powertrain_collapsable).getVisibility());
    }

    @Test
    public void aGuestWithAVehicleWithoutVinIsAskedToSignInAndAddTheVin() {
        PelvizoApp app = PelvizoApp.getInstance();
        UserManagerInterface guest = app.getGuestUser();
        app.setCurrentUser(guest);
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
        assertFalse(cards.toString(), cards.contains("SCHEDULE AN APPOINTMENT"));
        assertFalse(cards.toString(), cards.contains("CHECK FOR RECALLS"));
    }

    /** The main lines of the home's cards, top to bottom (the list draws only what fits: each is scrolled to). */
    private static List<String> cards(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.dashboard_home_cards);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(mainText(cardAt(list, i)));
        }
        return texts;
    }

    /** A card's main line as the card shows it (upper case, its HTML marks read). */
    private static String cardLine(MainActivity main, int string) {
        return Html.fromHtml(main.getString(string).toUpperCase()).toString();
    }

    public static View card(MainActivity main, String text) {
        RecyclerView list = main.findViewById(R.id.dashboard_home_cards);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View card = cardAt(list, i);
            if (text.equals(mainText(card))) {
                return card.findViewById(R.id.dashboard_scheduled_service_card_container);
            }
        }
        throw new AssertionError("no card " + text);
    }

    private static View cardAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String mainText(View card) {
        return ((TextView) card.findViewById(R.id.dashboard_scheduled_service_card_main_text)).getText().toString();
    }
}
