/*
 * Builds the instructions tab of the Bluetooth pairing screen. It reads guide sections from the
 * hosting BluetoothPairingInstructionsActivity and renders them into a container in the activity's
 * view tree as section headers, numbered guide titles and numbered step rows, followed by a share
 * button. The share button runs BuildBluetoothPairingEmailTask with the instructions and features
 * to produce an HTML body, then sends it as plain text through an ACTION_SEND intent. A progress
 * view owned by the activity is shown and hidden around that task and tinted with the current
 * brand, which is read again on each vehicle change event. The host must be a
 * BluetoothPairingInstructionsActivity, because getActivity() is cast to it.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.obdaren.nextgenclient.data.NextGenFeatureSection;
import com.obdaren.nextgenclient.data.NextGenQuickGuideSection;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BuildBluetoothPairingEmailTask;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.SectionHeader;

import java.util.Locale;

public class BluetoothPairingFragmentInstructions extends PelvizoFragment{

    PelvizoApp pelvizoApp;
    /**
     * Re-read from the app in setBrandColors, so after a vehicle change it holds the new brand.
     */
    protected int filteredBrand;
    private View rootview;
    /**
     * Lives in the activity's layout, not this fragment's, and may be absent; every use checks for
     * null.
     */
    private FullPageBrandedProgress progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        filteredBrand = pelvizoApp.getCurrentBrand();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_bluetooth_pairing_instructions, container, false);
        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be looked up before setBrandColors runs, because that call tints this view.
        progress = (FullPageBrandedProgress) getActivity().findViewById(R.id.quick_guides_progress);

        PropsAndEvars propsAndEvars = new PropsAndEvars();
        propsAndEvars.addBothEvarAndProp("onBluetoothNavTab", "instructions");
        AnalyticsUtil.adobeTrackAction("onBluetoothNavTab", propsAndEvars);

        // Brand colours are applied before setup builds the guide views; setup itself does not use
        // the brand.
        setBrandColors();
        setup();
    }

    private void setBrandColors() {
        // Read again rather than reusing the value from onCreate, because this method also runs
        // when the current vehicle changes.
        filteredBrand = pelvizoApp.getCurrentBrand();

        if (progress != null) {
            progress.setBrand(filteredBrand);
        }
    }

    @Override
    protected void onFragmentTransactionStart(Animation animation, boolean enter) {
        View root = getView();
        if (root != null)
            root.setAlpha(0);
    }

    @Override
    protected void onFragmentTransactionEnd(Animation animation, boolean enter) {
        View root = getView();
        if (root != null)
            root.setAlpha(1);
    }

    /**
     * Created with the fragment, but getActivity() is only evaluated on click, so it uses
     * whichever activity the fragment is attached to at that time.
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Kept in a final local so the failure callback can still show its dialog after the
            // task finishes.
            final Activity activity = getActivity();
            // When the device cannot send, the same error dialog as a task failure is shown and no
            // task is started.
            if (DeviceFeatureUtil.hasSendCapacity(getActivity())) {
                NextGenQuickGuideSection[] instructions = ((BluetoothPairingInstructionsActivity) getActivity()).getInstructions();
                NextGenFeatureSection[] features = ((BluetoothPairingInstructionsActivity) getActivity()).getFeatures();

                // Progress is shown in start and hidden in complete, so the same spinner covers
                // both the success path and the failure path.
                BuildBluetoothPairingEmailTask task = new BuildBluetoothPairingEmailTask(getActivity(), instructions, features, new PelvizoAsyncCallback<String, Exception>() {
                    @Override
                    public void start() {
                        if (progress != null)
                            progress.show();
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void success(String body) {

                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/html");

                        // The subject is a fixed English literal, unlike the other user-facing
                        // text, which comes from resources.
                        String subject = "Your bluetooth pairing instructions";
                        send.putExtra(Intent.EXTRA_SUBJECT, subject);

                        // The intent type is text/html, but Html.fromHtml(...).toString() strips
                        // the markup, so recipients get plain text.
                        send.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body).toString());

                        startActivity(send);
                    }

                    @Override
                    public void failure(Exception exception) {
                        // Uses the captured activity rather than getActivity(), which may return
                        // null if the fragment detached while the task ran.
                        AlertDialogUtil.showDefaultDialog(activity,
                                R.string.quickguides_email_error_title,
                                R.string.quickguides_email_error_message,
                                R.string.quickguides_dialog_ok, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null);
                    }

                    @Override
                    public void complete() {
                        if (progress != null)
                            progress.hide();
                    }
                });

                // The email body is built by the task; this listener only reacts through the
                // callback.
                task.execute();

            } else {
                AlertDialogUtil.showDefaultDialog(activity,
                        R.string.quickguides_email_error_title,
                        R.string.quickguides_email_error_message,
                        R.string.quickguides_dialog_ok, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null);
            }
        }
    };

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        setBrandColors();
    }

    /**
     *  Can only be called once views have been created
     */
    private void setup()
    {
        // Views are looked up in the activity, not in this fragment's root. The containers are
        // cleared first, so each call replaces the headers, guides and share button.
        NextGenQuickGuideSection[] instructions = ((BluetoothPairingInstructionsActivity) getActivity()).getInstructions();
        LinearLayout quickGuidesContainer = (LinearLayout) getActivity().findViewById(R.id.system_guide_contents);

        // When the container is missing or the activity returned null instructions, no guides are
        // drawn, but the share button below is still built.
        if (quickGuidesContainer != null && instructions != null) {
            quickGuidesContainer.removeAllViews();

            // These two param objects are shared by every header and guide title added below;
            // margins are in pixels.
            LinearLayout.LayoutParams sectionHeaderLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sectionHeaderLayoutParams.setMargins(0, 0, 0, 25);

            LinearLayout.LayoutParams guideTitleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            guideTitleLayoutParams.setMargins(0, 30, 0, 40);

            // Views are added in order: header, then for each guide its title followed by its
            // steps, so the container reads top to bottom like the data.
            for (NextGenQuickGuideSection section : instructions) {
                // Add header
                SectionHeader headerView = new SectionHeader(getActivity());
                headerView.setText(section.getName());
                headerView.setLayoutParams(sectionHeaderLayoutParams);
                quickGuidesContainer.addView(headerView);

                // A section with no guides shows its own error text in place of guide content.
                if (section.getGuides() != null && !section.getGuides().isEmpty()) {
                    // Guide numbers restart at 1 in each section: the third guide in any section
                    // is titled with 3.
                    for (int i = 0; i < section.getGuides().size(); i++) {
                        NextGenQuickGuideSection.NextGenQuickGuide g = section.getGuides().get(i);

                        // Add guide title (1, 2, etc)
                        CustomFontTextView guideTitle = new CustomFontTextView(new ContextThemeWrapper(getActivity(), R.style.Subhead_Teal_Text), null, 0);

                        // A case-insensitive match on "system" picks the system-guide title
                        // format; any other type, including null, uses the feature-guide format.
                        if ("system".equalsIgnoreCase(g.getType())) {
                            guideTitle.setText(String.format(Locale.US, getString(R.string.quickguides_system_guide_name), i + 1));
                        } else {
                            guideTitle.setText(String.format(Locale.US, getString(R.string.quickguides_feature_guide_name), i + 1));
                        }

                        guideTitle.setLayoutParams(guideTitleLayoutParams);

                        quickGuidesContainer.addView(guideTitle);

                        // Add steps
                        for (int s = 0; s < g.getSteps().size(); s++) {
                            NextGenQuickGuideSection.NextGenQuickGuideStep step = g.getSteps().get(s);

                            // Inflated with attachToRoot false so the row gets layout params from
                            // the container but is attached only by addView below.
                            LinearLayout stepRow = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.row_step_body, quickGuidesContainer, false);
                            CustomFontTextView stepLabel = (CustomFontTextView) stepRow.findViewById(R.id.step_label);
                            CustomFontTextView stepText = (CustomFontTextView) stepRow.findViewById(R.id.step_text);

                            stepLabel.setVisibility(View.VISIBLE);
                            // Step labels also restart per guide, giving "1.", "2.", and so on.
                            stepLabel.setText(String.format(Locale.US, "%d.", s + 1));

                            stepText.setText(step.getText());

                            quickGuidesContainer.addView(stepRow);
                        }
                    }

                } else {
                    CustomFontTextView errorTextView = new CustomFontTextView(new ContextThemeWrapper(getActivity(), R.style.Body_Black_Bold_Text), null, 0);
                    errorTextView.setText(section.getError());
                    quickGuidesContainer.addView(errorTextView);
                }
            }

            // A null array never gets here, so this branch covers only an empty array, where the
            // loop added nothing and a centred placeholder message is shown.
            if (instructions.length == 0) {
                CustomFontTextView emptyView = new CustomFontTextView(new ContextThemeWrapper(getActivity(), R.style.Body_Teal_Bold_Text), null, 0);
                emptyView.setText(getString(R.string.quickguides_system_empty));

                LinearLayout.LayoutParams emptyViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                emptyViewParams.setMargins(0, 45, 0, 0);

                emptyView.setGravity(Gravity.CENTER);
                emptyView.setLayoutParams(emptyViewParams);

                quickGuidesContainer.addView(emptyView);
            }

            // Makes the container visible only after it has been filled.
            quickGuidesContainer.setVisibility(View.VISIBLE);
        }

        // Handled separately from the guide list, so the share button appears even when there are
        // no instructions.
        LinearLayout shareGuidesContainer = (LinearLayout) getActivity().findViewById(R.id.share_guides_container);

        if (shareGuidesContainer != null)
        {
            shareGuidesContainer.removeAllViews();

            LinearLayout buttonContainer = new LinearLayout(getActivity());
            buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Padding is in pixels and puts space between the last guide and the button.
            buttonContainer.setPadding(0,60,0,10);
            buttonContainer.setGravity(Gravity.CENTER);

            CallToActionButton button = new CallToActionButton(getActivity());
            button.setButtonText(getString(R.string.quickguides_share_guides_msg));
            button.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_email));
            // Every rebuild attaches the same listener instance, so repeated setup calls do not
            // create new handlers.
            button.setOnClickListener(shareListener);

            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(16, 0, 16, 0);
            button.setGravity(Gravity.CENTER);
            button.setLayoutParams(buttonParams);

            buttonContainer.addView(button);

            shareGuidesContainer.addView(buttonContainer);
        }

    }

}
