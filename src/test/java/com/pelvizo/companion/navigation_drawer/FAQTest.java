package com.pelvizo.companion.navigation_drawer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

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
        assertTrue(AppTestSupport.visibleTexts(faqs).contains("How do I change my password?"));
        assertFalse(AppTestSupport.visibleTexts(faqs).toString().contains("choose Your account and then the Password tab"));

        ViewGroup list = faqs.findViewById(R.id.faq_list);
        View question = null;
        for (int i = 0; i < list.getChildCount() && question == null; i++) {
            View header = list.getChildAt(i).findViewById(R.id.faq_question_header);
            if (header != null) {
                question = header;
            }
        }
        question.performClick();
        assertTrue(AppTestSupport.visibleTexts(faqs).toString(),
                AppTestSupport.visibleTexts(faqs).toString().contains("choose Your account and then the Password tab"));
    }
}
