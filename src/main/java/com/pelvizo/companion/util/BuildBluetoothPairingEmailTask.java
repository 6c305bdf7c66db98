/*
 * Builds the HTML body of an email listing Bluetooth pairing instructions and feature
 * availability, off the main thread. The constructor snapshots the section arrays. AsyncTask then
 * calls onPreExecute on the UI thread to signal start and doInBackground on a worker to assemble
 * the welcome, instructions, features and help blocks, with divider rules between the first three.
 * onPostExecute, back on the UI thread, hands the string to the callback's success or failure and
 * then to complete. The user's name and all section text pass through Html.escapeHtml before being
 * appended; the layout markup comes from the style constants.
 */
package com.pelvizo.companion.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.obdaren.nextgenclient.data.NextGenFeatureSection;
import com.obdaren.nextgenclient.data.NextGenQuickGuideSection;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.statemanagement.UserManagerInterface;

import java.util.Arrays;
import java.util.Locale;

public class BuildBluetoothPairingEmailTask extends AsyncTask<Void, Void, String> {

    /**
     * Paired open and close tags: each opener appended in doInBackground is followed later by its
     * matching *_END constant so the nesting stays balanced.
     */
    private static final String HEADER_DIV = "<h2 style='font-family: Helvetica, Arial, sans-serif; font-size: 24px; font-weight: bold'>";
    private static final String HEADER_DIV_END = "</h2>\n";

    private static final String CONTENT_DIV = "<p style='font-family: Helvetica, Arial, sans-serif; font-size:15px; color: rgb(31,40,51); line-height:25px'>";
    private static final String CONTENT_DIV_END = "</p>\n";

    private static final String WELCOME_STYLE = "<p style='font-family: Helvetica, Arial, sans-serif; font-size: 20px; color: rgb(31, 41, 51)'>\n";
    private static final String WELCOME_STYLE_END = "</p>\n";

    private static final String SECTION_DIV = "<div style='width: 80%'>\n";
    private static final String SECTION_DIV_END = "</div>\n";

    /**
     * A self-contained 2px grey rule with no closing partner, appended between blocks.
     */
    private static final String SECTION_DIVIDER = "<div style='width: 80%; height: 2px; background-color: rgb(218,223,230); margin-bottom: 30px;'></div>\n";


    NextGenQuickGuideSection[] instructionSections;
    NextGenFeatureSection[] featureSections;
    Context context;
    PelvizoAsyncCallback<String, Exception> callback;


    public BuildBluetoothPairingEmailTask(
            Context context,
            NextGenQuickGuideSection[] instructionSections,
            NextGenFeatureSection[] featureSections,
            PelvizoAsyncCallback<String, Exception> callback
    ) {

        this.context = context;
        // Arrays.copyOf makes a shallow copy, so later reassignments in the caller's array don't
        // change what is rendered, though the section objects are shared. A null array stays null,
        // and its block then renders with only its heading.
        this.instructionSections = instructionSections != null ? Arrays.copyOf(instructionSections, instructionSections.length) : null;
        this.featureSections = featureSections != null ? Arrays.copyOf(featureSections, featureSections.length) : null;
        this.callback = callback;
    }

    @Override protected void onPreExecute() {
        if(callback != null)
            callback.start();
    }

    @Override
    protected String doInBackground(Void... params) {
        String emailBodyHtml = "";
        // Read on the worker thread. A null user or a guest user gets the generic "Hello" instead
        // of a first name.
        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        StringBuilder emailBodyBuilder = new StringBuilder();

        //Welcome Section
        emailBodyBuilder.append(SECTION_DIV)
                .append(WELCOME_STYLE);

        String userFirstName = user != null && !user.isGuestUser() ? user.getUserFirstName() : null;
        if (!TextUtils.isEmpty(userFirstName)) {
            // The first name is escaped so characters such as < or & print literally rather than
            // becoming markup.
            emailBodyBuilder.append("Hi ").append(Html.escapeHtml(userFirstName));
        } else {
            emailBodyBuilder.append("Hello");
        }
        emailBodyBuilder.append(",<br/>\n")
                .append("Here are your bluetooth pairing instructions.<br/>\n")
                .append(WELCOME_STYLE_END)
                .append(SECTION_DIV_END);

        //Divider
        emailBodyBuilder.append(SECTION_DIVIDER);

        //Instructions
        emailBodyBuilder.append(SECTION_DIV)
                .append(HEADER_DIV)
                .append("Instructions")
                .append(HEADER_DIV_END)
                .append(CONTENT_DIV);

        if(instructionSections != null) {
            for (NextGenQuickGuideSection section : instructionSections) {
                // Guide numbering restarts for each section: a section with two guides labels them
                // 1 and 2 through the format string. The system wording is used when the type
                // equals "system" in any letter case.
                for (int i = 0; i < section.getGuides().size(); i++) {
                    NextGenQuickGuideSection.NextGenQuickGuide quickGuide = section.getGuides().get(i);

                    if ("system".equalsIgnoreCase(quickGuide.getType())) {
                        emailBodyBuilder.append(Html.escapeHtml(String.format(Locale.US, context.getString(R.string.pairing_with_system), i + 1)));
                    } else {
                        emailBodyBuilder.append(Html.escapeHtml(String.format(Locale.US, context.getString(R.string.email_quick_guide_subject), i + 1)));
                    }
                    emailBodyBuilder.append("<br/>\n");

                    for(int j = 0; j < quickGuide.getSteps().size(); j++) {
                        NextGenQuickGuideSection.NextGenQuickGuideStep step = quickGuide.getSteps().get(j);
                        // Steps are numbered from 1 within each guide, so the third step is
                        // prefixed "3. ". A blank line follows each guide.
                        emailBodyBuilder.append(Html.escapeHtml(String.format(Locale.US, "%d. ", (j + 1))));
                        emailBodyBuilder.append(Html.escapeHtml(step.getText()));
                        emailBodyBuilder.append("<br/>\n");
                    }

                    emailBodyBuilder.append("<br/>\n");
                }
            }
        }

        emailBodyBuilder.append(CONTENT_DIV_END)
                .append(SECTION_DIV_END);

        //Divider
        emailBodyBuilder.append(SECTION_DIVIDER);

        //Features
        emailBodyBuilder.append(SECTION_DIV)
                .append(HEADER_DIV)
                .append("Features")
                .append(HEADER_DIV_END)
                .append(CONTENT_DIV);

        if(featureSections != null) {
            for(NextGenFeatureSection section : featureSections) {
                emailBodyBuilder.append(Html.escapeHtml(section.getSection()))
                        .append("<br/>\n");
                for(NextGenFeatureSection.NextGenFeature feature : section.getFeatures()) {
                    // Only a result equal to "yes", ignoring case, is ticked as [X]; any other
                    // value, including null, prints [ ].
                    if("yes".equalsIgnoreCase(feature.getResult())) {
                        emailBodyBuilder.append(Html.escapeHtml("[X] "));
                    } else {
                        emailBodyBuilder.append(Html.escapeHtml("[ ] "));
                    }
                    emailBodyBuilder.append(Html.escapeHtml(feature.getTopFeature()))
                            .append("<br/>\n");
                }
                emailBodyBuilder.append("<br/>\n");
            }
        }

        emailBodyBuilder.append(CONTENT_DIV_END)
                .append(SECTION_DIV_END);

        // The help block takes its three lines from string resources, appended without escaping,
        // each followed by a line break.
        emailBodyBuilder.append(SECTION_DIV)
                .append(HEADER_DIV)
                .append("Help")
                .append(HEADER_DIV_END)
                .append(CONTENT_DIV)
                .append(context.getString(R.string.pairing_email_help))
                .append("<br/>")
                .append(context.getString(R.string.pairing_phone_call))
                .append("<br/>")
                .append(context.getString(R.string.pairing_email))
                .append("<br/>")
                .append(CONTENT_DIV_END)
                .append(SECTION_DIV_END);

        emailBodyHtml = emailBodyBuilder.toString();

        return emailBodyHtml;
    }

    @Override
    protected void onPostExecute(String s) {
        // With no callback the built string is dropped. An empty result goes to failure instead of
        // success, and complete runs after either.
        if(callback != null) {
            if (!TextUtils.isEmpty(s))
                callback.success(s);
            else
                callback.failure(new Exception("Failed to create email"));
            callback.complete();
        }
    }

}
