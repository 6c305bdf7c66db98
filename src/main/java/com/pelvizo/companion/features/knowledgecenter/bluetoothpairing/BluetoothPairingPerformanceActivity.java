/*
 * Builds a fixed instruction page once, when the activity is created. After inflating the
 * template, onCreate sets the toolbar title and wires a back button that finishes the activity. It
 * then reads one shared title string and seven string arrays from resources. It appends views to a
 * single body LinearLayout in code order: an intro heading, then seven sections, each a Subtitle_1
 * heading followed by one inflated step row per array element, and finally a coloured footnote.
 * Nothing is kept in fields, so each recreation rebuilds the whole body from resources.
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

/**
 * Has no fields. All content lives in the view hierarchy built in onCreate, so text or step counts
 * change through resources alone, not code.
 */
public class BluetoothPairingPerformanceActivity extends DebugLoggingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewById call below; without it every lookup
        // returns null and each guarded block is skipped.
        setContentView(R.layout.bluetooth_pairing_performance_template);

        CustomFontTextView titleView = findViewById(R.id.toolbar_title_textView);
        // Toolbar views come from the template. If the layout lacks one, that part of the toolbar
        // setup is skipped and the rest of the page is still built.
        if (titleView != null) {
            titleView.setText(R.string.bluetooth_pairing_heading);
        }

        ImageView backButton = findViewById(R.id.toolbar_back_button);
        if (backButton != null) {
            // The back button is made visible and given its icon here, so the template may declare
            // it hidden.
            backButton.setVisibility(View.VISIBLE);
            backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_back));
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing returns to whatever activity started this one, the same result as
                    // the system back action.
                    finish();
                }
            });
        }

        // One LayoutParams instance is shared by the heading-list view and all six section
        // headings below, so any later change to it moves all of them at once.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // LayoutParams margins are raw pixels: 16 above and 32 below each heading that uses these
        // params.
        params.setMargins(0, 16, 0, 32);

        // Read once and reused as the title text of every step row in all seven lists, so each row
        // shows this same leading text rather than a number.
        String headingOf = getString(R.string.bluetooth_pairing_1_heading);
        // Each array supplies the steps of one section. Rows follow array order, and an empty
        // array leaves its heading with no rows beneath it.
        String[] turnOnRadioArray = getResources().getStringArray(R.array.bluetooth_pairing_1_body_turn_on_radio);
        String[] checkAlertH = getResources().getStringArray(R.array.bluetooth_pairing_1_body_check_alert_h);
        String[] connectToRadioH = getResources().getStringArray(R.array.bluetooth_pairing_1_body_connect_to_radio_h);
        String[] connectPairedDeviceH = getResources().getStringArray(R.array.bluetooth_pairing_1_body_connect_with_paired_device_h);
        String[] pairNewDeviceH = getResources().getStringArray(R.array.bluetooth_pairing_1_body_pair_new_device_h);
        String[] disconnectDelete = getResources().getStringArray(R.array.bluetooth_pairing_1_body_disconnect_delete);
        String[] reconnect = getResources().getStringArray(R.array.bluetooth_pairing_1_body_reconnect);

        LinearLayout bodyLinearLayout = findViewById(R.id.bluetooth_pairing_body_linear_layout);
        // If the template has no body container, none of the content below is built and only the
        // toolbar appears.
        if (bodyLinearLayout != null) {
        // HEADING TEXT
            LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top heading gets its own params, 8 px above and 45 px below, which sets it
            // further apart from the heading list than the shared 32 px would.
            headingParams.setMargins(0, 8, 0, 45);
            // Built in code on a context themed with Subtitle_1, so that style reaches the view
            // through the context theme rather than an XML attribute.
            CustomFontTextView headingTextView = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Subtitle_1), null, 0);
            headingTextView.setText(getString(R.string.bluetooth_pairing_1_body_heading));
            headingTextView.setLayoutParams(headingParams);
            bodyLinearLayout.addView(headingTextView);
        // HEADING LIST
            CustomFontTextView headingListTextView = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Subtitle_1), null, 0);
            headingListTextView.setText(getString(R.string.bluetooth_pairing_1_body_heading_list));
            headingListTextView.setLayoutParams(params);
            bodyLinearLayout.addView(headingListTextView);

        // LIST OF TURNING ON BLUETOOTH OF A CAR
            for (int i = 0; i < turnOnRadioArray.length; i++) {
                // attachToRoot is false, so inflate returns the row itself while still taking
                // layout params from bodyLinearLayout. With true it would return bodyLinearLayout,
                // and the cast and lookups below would hit the body instead of the row.
                LinearLayout bodyItemLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bluetooth_pairing_steps_layout, bodyLinearLayout, false);

                // The row layout must contain both IDs, because the results are used without null
                // checks.
                CustomFontTextView prevTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_title_textView);
                CustomFontTextView nextTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_content_textView);

                // Visibility is forced on for every row, whatever the row layout declares for the
                // title view.
                prevTxtView.setVisibility(View.VISIBLE);
                prevTxtView.setText(headingOf);
                nextTxtView.setText(turnOnRadioArray[i]);
                // The row is added only after both texts are set, so every row sits directly under
                // its heading in array order.
                bodyLinearLayout.addView(bodyItemLinearLayout);
            }
        // CHECK AUDIO ALERT OPTIONS HEADING
            CustomFontTextView checkAlertH_TextView = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Subtitle_1), null, 0);
            checkAlertH_TextView.setText(getString(R.string.bluetooth_pairing_1_body_check_alert_settings_h));
            checkAlertH_TextView.setLayoutParams(params);
            bodyLinearLayout.addView(checkAlertH_TextView);

        // LIST OF CHECK AUDIO ALERT OPTIONS
            for (int i = 0; i < checkAlertH.length; i++) {
                // Same row pattern as the first list. The loops differ only in the array they
                // read, so a change to row building must be made in all seven.
                LinearLayout bodyItemLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bluetooth_pairing_steps_layout, bodyLinearLayout, false);

                CustomFontTextView prevTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_title_textView);
                CustomFontTextView nextTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_content_textView);

                prevTxtView.setVisibility(View.VISIBLE);
                prevTxtView.setText(headingOf);
                nextTxtView.setText(checkAlertH[i]);
                bodyLinearLayout.addView(bodyItemLinearLayout);
            }
        // CONNECT TO YOUR RADIO HEADING
            CustomFontTextView connectToRadio_TextView = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Subtitle_1), null, 0);
            // The heading text comes from a plain string resource, while its steps come from the
            // matching array read above.
            connectToRadio_TextView.setText(getString(R.string.bluetooth_pairing_1_body_connect_radio));
            connectToRadio_TextView.setLayoutParams(params);
            bodyLinearLayout.addView(connectToRadio_TextView);

        // LIST OF CONNECTING TO RADIO
            for (int i = 0; i < connectToRadioH.length; i++) {
                LinearLayout bodyItemLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bluetooth_pairing_steps_layout, bodyLinearLayout, false);

                CustomFontTextView prevTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_title_textView);
                CustomFontTextView nextTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_content_textView);

                prevTxtView.setVisibility(View.VISIBLE);
                prevTxtView.setText(headingOf);
                nextTxtView.setText(connectToRadioH[i]);
                bodyLinearLayout.addView(bodyItemLinearLayout);
            }

        // CONNECT WITH PAIRED DEVICE HEADING
            CustomFontTextView connectPairedDev_TextView = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Subtitle_1), null, 0);
            // Uses the shared params, giving the same 16 px above and 32 px below as every other
            // section heading.
            connectPairedDev_TextView.setText(getString(R.string.bluetooth_pairing_1_body_connect_paired_dev));
            connectPairedDev_TextView.setLayoutParams(params);
            bodyLinearLayout.addView(connectPairedDev_TextView);

        // LIST OF CONNECT WITH PAIRED DEVICE
            for (int i = 0; i < connectPairedDeviceH.length; i++) {
                LinearLayout bodyItemLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bluetooth_pairing_steps_layout, bodyLinearLayout, false);
                CustomFontTextView prevTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_title_textView);
                CustomFontTextView nextTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_content_textView);
                prevTxtView.setVisibility(View.VISIBLE);
                prevTxtView.setText(headingOf);
                nextTxtView.setText(connectPairedDeviceH[i]);
                bodyLinearLayout.addView(bodyItemLinearLayout);
            }

        // PAIR NEW BLUETOOTH DEVICE
            CustomFontTextView pairNewDev_TextView = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Subtitle_1), null, 0);
            // This section's rows come from pairNewDeviceH. Its length alone decides how many rows
            // appear.
            pairNewDev_TextView.setText(getString(R.string.bluetooth_pairing_1_body_pair_new_bt_dev));
            pairNewDev_TextView.setLayoutParams(params);
            bodyLinearLayout.addView(pairNewDev_TextView);

        // LIST OF PAIR NEW BLUETOOTH DEVICE
            for (int i = 0; i < pairNewDeviceH.length; i++) {
                LinearLayout bodyItemLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bluetooth_pairing_steps_layout, bodyLinearLayout, false);
                CustomFontTextView prevTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_title_textView);
                CustomFontTextView nextTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_content_textView);
                prevTxtView.setVisibility(View.VISIBLE);
                prevTxtView.setText(headingOf);
                nextTxtView.setText(pairNewDeviceH[i]);
                bodyLinearLayout.addView(bodyItemLinearLayout);
            }

        // DISCONNECT DELETE BLUETOOTH DEVICE
            CustomFontTextView disconnectDelete_TextView = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Subtitle_1), null, 0);
            // The heading is added even when disconnectDelete is empty.
            disconnectDelete_TextView.setText(getString(R.string.bluetooth_pairing_1_body_disconnect_delete_bt));
            disconnectDelete_TextView.setLayoutParams(params);
            bodyLinearLayout.addView(disconnectDelete_TextView);

        // LIST OF DISCONNECT DELETE DEVICE
            for (int i = 0; i < disconnectDelete.length; i++) {
                LinearLayout bodyItemLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bluetooth_pairing_steps_layout, bodyLinearLayout, false);
                CustomFontTextView prevTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_title_textView);
                CustomFontTextView nextTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_content_textView);
                prevTxtView.setVisibility(View.VISIBLE);
                prevTxtView.setText(headingOf);
                nextTxtView.setText(disconnectDelete[i]);
                bodyLinearLayout.addView(bodyItemLinearLayout);
            }

        // RECONNECT BLUETOOTH
            CustomFontTextView reconnect_TextView = new CustomFontTextView(new ContextThemeWrapper(this, R.style.Subtitle_1), null, 0);
            // Reconnect is the last section before the footnote.
            reconnect_TextView.setText(getString(R.string.bluetooth_pairing_1_body_reconnect_bt));
            reconnect_TextView.setLayoutParams(params);
            bodyLinearLayout.addView(reconnect_TextView);

        // LIST OF RECONNECT BLUETOOTH
            for (int i = 0; i < reconnect.length; i++) {
                LinearLayout bodyItemLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.bluetooth_pairing_steps_layout, bodyLinearLayout, false);
                CustomFontTextView prevTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_title_textView);
                CustomFontTextView nextTxtView = bodyItemLinearLayout.findViewById(R.id.instructions_content_textView);
                prevTxtView.setVisibility(View.VISIBLE);
                prevTxtView.setText(headingOf);
                nextTxtView.setText(reconnect[i]);
                bodyLinearLayout.addView(bodyItemLinearLayout);
            }

            // These params are separate from the shared ones so the footnote gets a larger top
            // gap, 45 px, below the last reconnect row.
            LinearLayout.LayoutParams footNoteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

            footNoteParams.setMargins(0, 45, 0, 32);
            // Styled with BodyText_2 rather than Subtitle_1.
            CustomFontTextView footNote = new CustomFontTextView(new ContextThemeWrapper(this, R.style.BodyText_2), null, 0);
            footNote.setText(getString(R.string.bluetooth_pairing_footnote));
            // The colour is set after construction, so it replaces whatever text colour the
            // BodyText_2 theme gave the view.
            footNote.setTextColor(ContextCompat.getColor(this, R.color.toolbar_background));
            footNote.setLayoutParams(footNoteParams);
            bodyLinearLayout.addView(footNote);
        }
    }
}
