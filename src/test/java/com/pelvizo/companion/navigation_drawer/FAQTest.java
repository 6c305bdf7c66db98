/*
 * Signs in, opens the FAQ screen from the drawer, and checks that an answer's text is absent until
 * its question is tapped.
 */
package com.pelvizo.companion.navigation_drawer;

import android.app.Activity;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FAQTest {

    @Test
    public void tappingAQuestionShowsItsAnswer() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        Activity faqs = AppTestSupport.openFromDrawer(R.id.vw_faqs);
        // The question is matched as a whole text, while the answer is matched inside all visible
        // texts joined together, since it sits within a longer passage.
        assertTrue(AppTestSupport.visibleTexts(faqs).contains("How do I change my password?"));
        assertFalse(AppTestSupport.visibleTexts(faqs).toString().contains("choose Your account and then the Password tab"));

        // After the tap the answer must be visible; the failure message lists the texts shown at
        // that point.
        AppTestSupport.tap(faqs, "How do I change my password?", 0);
        assertTrue(AppTestSupport.visibleTexts(faqs).toString(),
                AppTestSupport.visibleTexts(faqs).toString().contains("choose Your account and then the Password tab"));
    }
}
