/*
 * Shows a read-only FAQ page: the activity adds FAQFragment on first creation, and the fragment
 * parses the asset json/faqs.json with Gson into sections and questions. It then fills a vertical
 * list with one inflated header per section followed by that section's question rows. Each row
 * keeps its FAQ object, whose opened flag drives the answer's visibility and the arrow's rotation;
 * the flag is flipped on tap, and the answer view is built on its first opening. The device back
 * key closes the activity unless a full-page progress is showing.
 */
package com.pelvizo.companion.navigation_drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.more.faqs.data.FAQ;
import com.pelvizo.companion.features.more.faqs.data.FAQS;
import com.pelvizo.companion.features.more.faqs.data.FAQSection;
import com.pelvizo.companion.util.CharacterSetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Frequently asked questions, read from the asset json/faqs.json: one header per section and one
 * row per question; tapping a question opens or closes its answer.
 */
public class FAQActivity extends ToolbarFragmentActivity {

    public static final String TAG_FRAGMENT_HOME = "fragment_tag_home";
    /**
     * Path inside the app's assets, opened through the AssetManager in loadFaqs.
     */
    public static final String FAQS_JSON_FILE = "json/faqs.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            FAQFragment fragment = new FAQFragment();
            fragment.setIsCurrentFragment(true);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .add(R.id.flMainBase, fragment, TAG_FRAGMENT_HOME)
                    .commit();
        }
    }

    @Override
    public void goBack() {
        // Closes with the reverse of the slide used when the fragment came in.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        if (!fullPageProgressVisible()) {
            goBack();
        }
    }

    /**
     * Kept static so the framework can recreate the fragment through its no-argument constructor.
     */
    public static class FAQFragment extends PelvizoFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_faq, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.faq_title), getString(R.string.faq_title), false);
            pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.go_back), null);

            LinearLayout list = view.findViewById(R.id.faq_list);
            FAQS faqs = loadFaqs();
            // A missing or unreadable file, or parsed data without sections, leaves the list
            // empty.
            if (faqs == null || faqs.getSections() == null) {
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (FAQSection section : faqs.getSections()) {
                // Inflated with attachToRoot false so the list's layout params apply, then added
                // explicitly.
                View header = inflater.inflate(R.layout.faq_section_header, list, false);
                ((android.widget.TextView) header.findViewById(R.id.faq_section_title)).setText(section.getName());
                list.addView(header);
                // A section with no questions still shows its header.
                if (section.getFaqs() == null) {
                    continue;
                }
                for (FAQ faq : section.getFaqs()) {
                    list.addView(buildQuestionRow(inflater, list, faq));
                }
            }
        }

        private View buildQuestionRow(final LayoutInflater inflater, ViewGroup parent, final FAQ faq) {
            final View row = inflater.inflate(R.layout.faq_question, parent, false);
            ((android.widget.TextView) row.findViewById(R.id.faq_question_text)).setText(faq.getDisplayableQuestion());
            final ImageView arrow = row.findViewById(R.id.faq_question_arrow);
            final FrameLayout answer = row.findViewById(R.id.faq_answer_container);
            // Sets the row's first state from the parsed flag; because each view creation parses
            // the asset again, open rows reset to the JSON's values.
            showAnswer(inflater, faq, answer, arrow);
            row.findViewById(R.id.faq_question_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag lives on the FAQ object, so the click just flips it and redraws the
                    // row from it.
                    faq.setOpened(!faq.isOpened());
                    showAnswer(inflater, faq, answer, arrow);
                }
            });
            return row;
        }

        /**
         * The answer view is built the first time the question is opened.
         */
        private void showAnswer(LayoutInflater inflater, FAQ faq, FrameLayout answer, ImageView arrow) {
            if (faq.isOpened()) {
                // An empty container means the answer was never built; later openings reuse the
                // built view. If getAnswerUI returns null, the next opening tries again.
                if (answer.getChildCount() == 0) {
                    View answerView = faq.getAnswerUI(getActivity(), inflater);
                    if (answerView != null) {
                        answer.addView(answerView);
                    }
                }
                answer.setVisibility(View.VISIBLE);
                // 180 degrees turns the arrow over to mark the row as open; 0 restores it.
                arrow.setRotation(180f);
            } else {
                answer.setVisibility(View.GONE);
                arrow.setRotation(0f);
            }
        }

        private FAQS loadFaqs() {
            // The asset is decoded as UTF-8, and try-with-resources closes the reader and the
            // stream even when Gson throws.
            try (InputStream is = getActivity().getAssets().open(FAQS_JSON_FILE);
                 Reader reader = new InputStreamReader(is, CharacterSetUtil.UTF_8)) {
                return new Gson().fromJson(reader, FAQS.class);
            } catch (IOException e) {
                stacktrace(e);
                return null;
            }
        }
    }
}
