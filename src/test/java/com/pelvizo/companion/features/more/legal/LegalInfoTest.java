/*
 * Opens the legal screens from the navigation drawer of a signed-in account and checks what they
 * show. The terms of use are reached through the legal menu, the data note through the about row,
 * and the privacy policy through its own drawer entry. After each opening or tap, the main looper
 * is idled for 500 ms of simulated time, so posted work and list layout run before any view is
 * read.
 */
package com.pelvizo.companion.features.more.legal;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegalInfoTest {

    @Test
    public void readsTheTermsOfUseFromTheLegalMenu() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        Activity legal = AppTestSupport.openFromDrawer(R.id.vw_legal_information);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView menu = legal.findViewById(R.id.more_fragment_legal_info_recycler_view);
        View terms = null;
        // Only rows currently laid out as children of the RecyclerView are scanned. The terms row
        // is the one whose title equals the terms string resource.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView title = menu.getChildAt(i).findViewById(R.id.more_fragment_legal_info_item_title);
            if (title.getText().toString().equals(legal.getString(R.string.more_fragment_legal_info_terms))) {
                terms = menu.getChildAt(i);
            }
        }
        terms.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> texts = AppTestSupport.visibleTexts(legal);
        // contains on the list needs an exact entry, so it is used for the title. contains on the
        // joined string matches a phrase inside a longer paragraph, so it is used for the body
        // text.
        assertTrue(texts.toString(), texts.contains("Terms of use") && texts.toString().contains("Your account: You are responsible"));
    }

    @Test
    public void aboutsDataRowNamesWhereTheDataComesFrom() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        Activity legal = AppTestSupport.openFromDrawer(R.id.vw_legal_information);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The about row is tapped by its label, with 500 ms given for the screen to update before
        // the texts are read.
        AppTestSupport.tap(legal, legal.getString(R.string.more_fragment_legal_info_about), 500);
        List<String> texts = AppTestSupport.visibleTexts(legal);
        assertTrue(texts.toString(), texts.contains("Data") && texts.contains(
                "Vehicle information, recalls and dealer details are shown as received from external data, and may change without notice."));
    }

    @Test
    public void privacyRowOpensThePrivacyPolicy() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        // The privacy policy has its own drawer entry, so it opens directly without going through
        // the legal menu.
        Activity privacy = AppTestSupport.openFromDrawer(R.id.vw_privacy_policy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> texts = AppTestSupport.visibleTexts(privacy);
        assertTrue(texts.toString(), texts.contains("Privacy policy") && texts.toString().contains("Your location is used only"));
    }
}
