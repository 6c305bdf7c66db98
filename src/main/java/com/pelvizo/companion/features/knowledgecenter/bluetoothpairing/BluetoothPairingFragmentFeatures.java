/*
 * Fills the host activity's features list and share button from data held by
 * BluetoothPairingInstructionsActivity. Once the view exists, it logs a tab analytics event,
 * brands the shared progress view and builds, for each feature section, a bold heading followed by
 * one row per feature marked with a check or a faded cross. The share button builds an HTML
 * message through BuildBluetoothPairingEmailTask and passes it to a send intent. If the device
 * can't send or the build fails, it shows an error dialog instead. Progress shows during the
 * build.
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
import android.widget.ImageView;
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

public class BluetoothPairingFragmentFeatures extends PelvizoFragment {

  private View rootview;
  PelvizoApp pelvizoApp;
  private FullPageBrandedProgress progress;

  /**
   * The current brand, refreshed by setBrandColors and applied only to the progress view.
   */
  protected int filteredBrand;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pelvizoApp = PelvizoApp.getInstance();
    filteredBrand = pelvizoApp.getCurrentBrand();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootview = inflater.inflate(R.layout.fragment_bluetooth_pairing_features, container, false);
    return rootview;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Looked up in the activity's layout rather than this fragment's, so it can be null and is
    // checked everywhere it is used.
    progress = getActivity().findViewById(R.id.full_page_progress_view);

    PropsAndEvars propsAndEvars = new PropsAndEvars();
    propsAndEvars.addBothEvarAndProp("onBluetoothNavTab", "features");
    AnalyticsUtil.adobeTrackAction("onBluetoothNavTab", propsAndEvars);

    // Branding comes first, and setup then hides this same progress view at its end.
    setBrandColors();
    setup();
  }

  /**
   * Keeps the page invisible while a transition runs, and onFragmentTransactionEnd shows it again.
   * getView is null once the view is gone, hence the checks.
   */
  @Override protected void onFragmentTransactionStart(Animation nextAnim, boolean enter) {
    View rootView = getView();
    if (rootView != null) {
      rootView.setAlpha(0.0f);
    }
  }

  @Override protected void onFragmentTransactionEnd(Animation nextAnim, boolean enter) {
    View rootView = getView();
    if (rootView != null) {
      rootView.setAlpha(1.0f);
    }
  }

  /**
   * A vehicle change only recolors the progress view. The lists built by setup are not rebuilt.
   */
  @Override protected void onReceiveCurrentVehicleChangeEvent() {
    setBrandColors();
  }

  private void setup() {
    // The host must be BluetoothPairingInstructionsActivity or this cast throws. Both containers
    // below come from the activity's view tree, not from rootview.
    NextGenFeatureSection[] features =
        ((BluetoothPairingInstructionsActivity) getActivity()).getFeatures();

    LinearLayout featuresListContainer =
        (LinearLayout) getActivity().findViewById(R.id.features_list_container);
    if (featuresListContainer != null) {
      // Cleared first so a second call to setup replaces the rows instead of appending to them.
      featuresListContainer.removeAllViews();
      if (features != null) {
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object, with a 30-pixel top margin and a 40-pixel bottom margin, is shared by
        // every section heading.
        params.setMargins(0, 30, 0, 40);
        for (NextGenFeatureSection feature : features) {
          CustomFontTextView featureSectionTextView;
          featureSectionTextView = new CustomFontTextView(
              new ContextThemeWrapper(getActivity(), R.style.CustomFontBoldedBlackTextView), null,
              0);

          featureSectionTextView.setText(feature.getSection());
          featureSectionTextView.setLayoutParams(params);

          featuresListContainer.addView(featureSectionTextView);
          // Each section adds one heading and then one inflated bullet row per feature, all as
          // direct children of the same container.
          for (NextGenFeatureSection.NextGenFeature nextGenFeature : feature.getFeatures()) {
            LinearLayout child =
                (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_bullet_view,
                    featuresListContainer, false);
            ImageView featureCheckmark = child.findViewById(R.id.item_checkmark_view);
            CustomFontTextView desc = (CustomFontTextView) child.findViewById(R.id.item_desc_view);
            featureCheckmark.setVisibility(View.VISIBLE);
            desc.setText(nextGenFeature.getTopFeature());
            // "yes" in any letter case, such as "Yes" or "YES", gets the check. Any other result,
            // including null, gets the cross, grey text and 0.25 alpha on the icon.
            if ("yes".equalsIgnoreCase(nextGenFeature.getResult())) {
              featureCheckmark.setImageDrawable(
                  ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkmark));
            } else {
              featureCheckmark.setImageDrawable(
                  ContextCompat.getDrawable(getActivity(), R.drawable.ic_xmark));
              desc.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_9b9b9b));
              featureCheckmark.setAlpha(0.25f);
            }

            featuresListContainer.addView(child);
          }
        }
        // An empty array shows a centered message instead of headings. A null array skips this
        // whole block, so the container is neither filled nor made visible.
        if (features.length == 0) {
          CustomFontTextView descriptionTextView;
          descriptionTextView = new CustomFontTextView(
              new ContextThemeWrapper(getActivity(), R.style.CustomFontGreyTextView), null, 0);
          descriptionTextView.setText(getString(R.string.onvehicle_features_none));
          // Reassigning the variable leaves the headings above with their own object. The message
          // spans the full width with a 45-pixel top margin.
          params =
              new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT);
          params.setMargins(0, 45, 0, 0);
          descriptionTextView.setGravity(Gravity.CENTER);
          descriptionTextView.setLayoutParams(params);
          featuresListContainer.addView(descriptionTextView);
        }

        featuresListContainer.setVisibility(View.VISIBLE);
      }
    }

    LinearLayout ctaContainer = (LinearLayout) getActivity().findViewById(R.id.cta_container);
    if (ctaContainer != null) {
      // Cleared for the same reason as the list, so repeated setup leaves exactly one share
      // button.
      ctaContainer.removeAllViews();

      LinearLayout buttonWrapper = new LinearLayout(getActivity());
      buttonWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT) );
      // These padding and margin values are raw pixels, not density-scaled.
      buttonWrapper.setPadding(0,60,0,10);
      buttonWrapper.setGravity(Gravity.CENTER);

      CallToActionButton sendInstructionsButton = new CallToActionButton(getActivity());
      sendInstructionsButton.setButtonText(getString(R.string.bt_button_share_instructions));
      sendInstructionsButton.setButtonIcon(
          ContextCompat.getDrawable(getActivity(), R.drawable.ic_share));
      sendInstructionsButton.setOnClickListener(shareListener);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      params.setMargins(16,0,16,0);
      sendInstructionsButton.setGravity(Gravity.CENTER);

      sendInstructionsButton.setLayoutParams(params);
      buttonWrapper.addView(sendInstructionsButton);

      ctaContainer.addView(buttonWrapper);
    }

    // Hides the shared progress once the page is built, whether or not either container was found.
    if (progress != null) {
      progress.hide();
    }
  }

  private void setBrandColors() {
    filteredBrand = pelvizoApp.getCurrentBrand();
    if (progress != null) {
      progress.setBrand(filteredBrand);
    }
  }

  /**
   * As an instance field, this is created with the fragment before onCreate, so it is already set
   * when setup attaches it.
   */
  private View.OnClickListener shareListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Captured at click time, so the failure dialog uses this activity even if the fragment is
      // detached and getActivity() returns null by the time the task reports back.
      final Activity activity = getActivity();
      // Without send capacity no task runs, and the same error dialog as a failed build is shown.
      if (DeviceFeatureUtil.hasSendCapacity(getActivity())) {
        NextGenQuickGuideSection[] sections =
                ((BluetoothPairingInstructionsActivity) getActivity()).getInstructions();

        NextGenFeatureSection[] features =
                ((BluetoothPairingInstructionsActivity) getActivity()).getFeatures();

        // Both the instructions and the features are read from the host activity again at click
        // time, so the message reflects its current data.
        BuildBluetoothPairingEmailTask task =
                new BuildBluetoothPairingEmailTask(getActivity(), sections, features,
                        new PelvizoAsyncCallback<String, Exception>() {
                          @Override public void start() {
                            if (progress != null) {
                              progress.show();
                            }
                          }

                          @Override public void success(String result) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/html");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    "Your bluetooth pairing instructions");
                            // The task's result is HTML. Html.fromHtml turns it into styled text
                            // for EXTRA_TEXT, matching the text/html type.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(result));
                            startActivity(shareIntent);
                          }

                          @Override public void failure(Exception ex) {
                            AlertDialogUtil.showDefaultDialog(activity, R.string.share_instructions_error_title,
                                    R.string.share_instructions_error_message, R.string.ok_generic,
                                    0, new DialogInterface.OnClickListener() {
                                      @Override public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                      }
                                    }, null);
                          }

                          // Pairs with start to hide the progress view shown for the build.
                          @Override public void complete() {
                            if (progress != null) {
                              progress.hide();
                            }
                          }
                        });
        task.execute();
      } else {

        AlertDialogUtil.showDefaultDialog(activity, R.string.share_instructions_error_title,
                R.string.share_instructions_error_message, R.string.ok_generic,
                0, new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }, null);

      }

    }
  };
}
