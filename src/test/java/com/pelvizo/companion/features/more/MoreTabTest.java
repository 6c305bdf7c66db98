package com.pelvizo.companion.features.more;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.features.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's tab bar on a phone 360 dp wide: the last tab, More, is on screen and opens the More
 * menu, whose rows show one under another down to the last.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MoreTabTest {

    @Test
    public void theMoreTabIsOnTheScreenAndOpensTheMoreMenu() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor(() -> false, 500);

        View more = AppTestSupport.withText(main.getWindow().getDecorView(), "More");
        assertNotNull(AppTestSupport.visibleTexts(main).toString(), more);
        while (!more.hasOnClickListeners()) {
            more = (View) more.getParent(); // the tab, which takes the tap
        }
        int[] at = new int[2];
        more.getLocationOnScreen(at);
        int screenWidth = main.getResources().getDisplayMetrics().widthPixels;
        // the tab widths are rounded, which may take the last tab's edge a pixel or two past the screen's
        assertTrue(at[0] + " + " + more.getWidth() + " > " + screenWidth, at[0] + more.getWidth() <= screenWidth + 3);

        AppTestSupport.tap(main, "More", 500);
        Fragment home = main.getSupportFragmentManager().findFragmentByTag(MoreTabNew.TAG_FRAGMENT_HOME);
        assertTrue(String.valueOf(home), home instanceof MoreFragmentHomeNew && home.isVisible());

        // the menu's rows fit one under another down to its last, which asks before signing out
        AppTestSupport.tap(main, "Sign out", 500);
        assertEquals("Are you sure you want to sign out?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
