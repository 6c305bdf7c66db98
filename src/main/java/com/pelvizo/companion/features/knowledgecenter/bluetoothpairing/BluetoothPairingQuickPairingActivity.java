/*
 * Builds the quick pairing help page once, in onCreate. After setting the toolbar title and a back
 * button that finishes the activity, it reads three string arrays and appends three sections to
 * one body LinearLayout. Each section is a Subtitle_1 heading, all sharing one LayoutParams,
 * followed by one inflated step row per array element. Each row's title view shows its 1-based
 * position within that section.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

public class BluetoothPairingQuickPairingActivity extends DebugLoggingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_pairing_quick_pairing_template);

        // The toolbar lookups are null-guarded, so a template without these views still builds the
        // body.
        CustomFontTextView titleView = findViewById(R.id.toolbar_title_textView);
        if (titleView != null) {
            titleView.setText(R.string.bluetooth_pairing_heading_quick_pairing);
        }

        ImageView backButton = findViewById(R.id.toolbar_back_button);
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_back));
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // This single instance is shared by all three headings, giving each 16 px above and 32 px
        // below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 16, 0, 32);

        // The headings placed before these arrays are, in order, bluetooth_pairing_2_heading, then
        // bluetooth_pairing_2_heading_qp_1 before the second array, then
        // bluetooth_pairing_2_heading_qp_2 before the third.
        String[] headingQP1 = getResources().getStringArray(R.array.bluetooth_pairing_2_heading_qp_1);
        String[] headingQP2 = getResources().getStringArray(R.array.bluetooth_pairing_2_heading_qp_2);
        String[] headingQP3 = getResources().getStringArray(R.array.bluetooth_pairing_2_heading_qp_3);

        LinearLayout bodyLinearLayout = findViewById(R.id.bluetooth_quick_pairing_body_linear_layout);
        // Without the body container, nothing below is added.
        if (bodyLinearLayout != null) {
            CustomFontTextView headingTextView = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Subtitle_1), null, 0);
            headingTextView.setText(getString(R.string.bluetooth_pairing_2_heading));
            headingTextView.setLayoutParams(params);
            bodyLinearLayout.addView(headingTextView);

            for (int i = 0; i < headingQP1.length; i++) {
                // attachToRoot is false, so the returned view is the row itself, and it is added
                // explicitly once its texts are set.
                LinearLayout bodyItemLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bluetooth_pairing_steps_layout, bodyLinearLayout, false);

                // Both IDs must exist in the row layout, since the results are dereferenced
                // without checks.
                CustomFontTextView prevTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_title_textView);
                CustomFontTextView nextTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_content_textView);

                prevTxtView.setVisibility(View.VISIBLE);
                // Numbering comes from the loop index plus one: index 0 shows "1." and index 2
                // shows "3.". Locale.US keeps the digits ASCII whatever the device locale.
                prevTxtView.setText(String.format(Locale.US,"%d.", (i + 1)));
                nextTxtView.setText(headingQP1[i]);
                bodyLinearLayout.addView(bodyItemLinearLayout);
            }

            // Placed after the first list, using the qp_1 string.
            CustomFontTextView headingTextView2 = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Subtitle_1), null, 0);
            headingTextView2.setText(getString(R.string.bluetooth_pairing_2_heading_qp_1));
            headingTextView2.setLayoutParams(params);
            bodyLinearLayout.addView(headingTextView2);

            for (int i = 0; i < headingQP2.length; i++) {
                LinearLayout bodyItemLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bluetooth_pairing_steps_layout, bodyLinearLayout, false);

                CustomFontTextView prevTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_title_textView);
                CustomFontTextView nextTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_content_textView);

                prevTxtView.setVisibility(View.VISIBLE);
                // Numbering restarts at 1 here, because each loop uses its own index.
                prevTxtView.setText(String.format(Locale.US,"%d.", (i + 1)));
                nextTxtView.setText(headingQP2[i]);
                bodyLinearLayout.addView(bodyItemLinearLayout);
            }

            // Uses the qp_2 string and precedes the rows from headingQP3.
            CustomFontTextView headingTextView3 = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Subtitle_1), null, 0);
            headingTextView3.setText(getString(R.string.bluetooth_pairing_2_heading_qp_2));
            headingTextView3.setLayoutParams(params);
            bodyLinearLayout.addView(headingTextView3);

            for (int i = 0; i < headingQP3.length; i++) {
                LinearLayout bodyItemLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bluetooth_pairing_steps_layout, bodyLinearLayout, false);

                CustomFontTextView prevTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_title_textView);
                CustomFontTextView nextTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_content_textView);

                prevTxtView.setVisibility(View.VISIBLE);
                // An empty headingQP3 leaves this last heading with no numbered rows after it.
                prevTxtView.setText(String.format(Locale.US,"%d.", (i + 1)));
                nextTxtView.setText(headingQP3[i]);
                bodyLinearLayout.addView(bodyItemLinearLayout);
            }
        }
    }
}
