/*
 * Checks the parts store entry. From the main screen's fifth navigation tab, the parts store row
 * must open a WebviewActivity whose WebView last loaded the store address. findWebView walks the
 * window's view tree depth first to reach that WebView.
 */
package com.pelvizo.companion.features.shop;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;
import com.pelvizo.companion.components.WebviewActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void opensThePartsStore() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = main.findViewById(R.id.ll_activity_content);
        ((NavigationBar) content.getChildAt(content.getChildCount() - 1)).getTabs().get(4).performClick();
        // The collection is checked for an exact entry, so the tab must show exactly "Parts store"
        // as one text.
        assertTrue(AppTestSupport.visibleTexts(main).contains("Parts store"));
        // Drains the intents the main screen started on its own, so nextScreen below meets the
        // store screen.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen started before
        }

        main.findViewById(R.id.linear_layout_parts_store).performClick();
        Activity store = AppTestSupport.nextScreen(main, 2000);
        assertTrue(String.valueOf(store), store instanceof WebviewActivity);
        // The decor view is the window's root, so the search covers every view in the store
        // screen.
        WebView page = findWebView((ViewGroup) store.getWindow().getDecorView());
        // The WebView's shadow records the last URL passed to loadUrl, and that is what is
        // compared.
        assertEquals("https://store.shop.example/parts/", shadowOf(page).getLastLoadedUrl());
    }

    private static WebView findWebView(ViewGroup group) {
        // Children are checked in order, and each ViewGroup child is searched fully before its
        // next sibling, so the first WebView in depth-first order is returned.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WebView) {
                return (WebView) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                WebView found = findWebView((ViewGroup) group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no WebView anywhere below this group.
        return null;
    }
}
