/*
 * Lets the user build the service part of an appointment request: choose repairs and maintenance
 * items in another activity, add a note to each, write general concerns and see a price estimate.
 * The selection comes back from that activity as JSON in onActivityResult. It is kept in
 * selectedServices, drawn as one row per service into listWrapper, and priced by an asynchronous
 * request whose result fills the three summary labels. The concerns text, the selection and the
 * summary are copied into the OSSHost object whenever they change, so they survive leaving and
 * re-entering this screen. Company cars show zero for every price.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesMerged;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.OSSFragment;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.BrandedIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class OSSFragmentServices extends OSSFragment {
  /**
   * Request code used when starting the service picker; onActivityResult ignores results that
   * carry any other code.
   */
  public static final int REQUEST_SERVICES = 5;
  private CallToActionButton addRepairsBtn, nextButton;
  private LinearLayout listWrapper;
  private VehicleManagerInterface currentVehicle;
  private CustomFontTextView headerText, iconText, subtotalTV, salesTaxTv, estimatedTotalTv, headerNumberText;
  private CustomFontEditText textField;
  /**
   * Rows built for the current selection, kept so they can be added to listWrapper in one pass and
   * so removeFocusFromOtherViews can walk the note fields.
   */
  private List<View> inflatedViews;
  private ImageView checkMark, iconIndicator;
  private ScrollView mScrollView;
  private View mRoot;
  private ImageView previousIndicator;

  PelvizoApp pelvizoApp;
  OSSSelectedServicesSorted selectedServices;
  OSSServicesPriceSummary priceSummary;

  /**
   * Shared by the toolbar's right button and nextButton; the state is saved before moving on so
   * the date step sees the latest concerns and services.
   */
  private View.OnClickListener nextListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      saveToOSSHost();
      OSSHost.showDateFragment();
    }
  };

  @Override
  protected OSSFragment newInstance() {
    return new OSSFragmentServices();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled results, and results for other request codes, leave the current selection and rows
    // untouched.
    if (requestCode == REQUEST_SERVICES && resultCode == Activity.RESULT_OK) {
      String json = null;
      try {
        // Reset services list
        inflatedViews = new ArrayList<>();
        // Old rows are removed before rebuilding; listWrapper is only made visible by
        // fillServicesViews after rows were added, so a hidden wrapper holds no rows from this
        // code.
        if (listWrapper.getVisibility() == View.VISIBLE)
          listWrapper.removeAllViews();
        json = data.getStringExtra("oss_activity_servies_arg_selected");
        OSSSelectedServicesSorted newSelectedServices = OSSSelectedServicesSorted.deserialize(json);
        // Comments must be copied before selectedServices is replaced, since the old selection is
        // their only source; the picker's result can arrive without the notes the user typed here.
        if (selectedServices != null) {
          transferCommentsToServices(newSelectedServices.getSelectedRepairs(), selectedServices.getSelectedRepairs());
          transferCommentsToServices(newSelectedServices.getSelectedFactoryRequiredServices(),
                  selectedServices.getSelectedFactoryRequiredServices());
          transferCommentsToServices(newSelectedServices.getSelectedDealerRecommendedServices(),
                  selectedServices.getSelectedDealerRecommendedServices());
        }
        selectedServices = newSelectedServices;
        getPriceSummary();
        saveToOSSHost();
      } catch (JsonParseException e) {
        log("Unable to deserialize selected services!");
      }
      // Runs even after a parse failure, and then rebuilds the rows from the previous selection,
      // because the list was already cleared above.
      fillServicesViews();
    }
  }

  // Transfers comments from passed services to the selected services.
  private void transferCommentsToServices(ArrayList<? extends OSSService> selectedServices,
                                          ArrayList<? extends OSSService> ossServices) {
    // Either list may be absent when a category has no selections; nothing is copied then.
    if (selectedServices == null || ossServices == null)
      return;
    // Matches by id in a nested loop, so every old entry is checked against every new one; an
    // empty old comment never overwrites the new one, and with duplicate ids the last non-empty
    // match wins.
    for (OSSService selectedService : selectedServices) {
      for (OSSService ossService : ossServices) {
        if (selectedService.getId().equals(ossService.getId())) {
          if (!TextUtils.isEmpty(ossService.getComment())) {
            selectedService.setComment(ossService.getComment());
          }
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pelvizoApp = PelvizoApp.getInstance();
    // Read once here, so price display for the whole screen follows this vehicle's company-car
    // flag.
    currentVehicle = pelvizoApp.getCurrentUser().getCurrentVehicle();
  }

  @Override
  public void onStop() {
    // Drops any pending price request tagged with this fragment's logging tag, so its callbacks do
    // not touch views after the screen stops.
    FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
    super.onStop();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRoot = inflater.inflate(R.layout.oss_screen_services, container, false);
    return mRoot;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Starting values come from the booking request; the stored host values below replace them
    // when present.
    selectedServices = OSSHost.getApptRequestObject().getServices();
    if (selectedServices != null)
      priceSummary = selectedServices.getSummary();

    pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_main_toolbar_title),
        getString(R.string.oss_main_toolbar_title_more_info), true);
    pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.nav_back), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pelvizoFragmentCallback.goBack();
      }
    });

    pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.schedule_appt_hint_next), nextListener);

    mScrollView = (ScrollView) view.findViewById(R.id.oss_scrollView_screen_services);
      // These three settings let the scroll view itself take focus, which the touch listener below
      // relies on.
      mScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
      mScrollView.setFocusable(true);
      mScrollView.setFocusableInTouchMode(true);
      mScrollView.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              // Touching the scroll area while the concerns field is focused moves focus to the
              // scroll view, so the field loses focus; returning false lets the touch still
              // scroll.
              if (textField.hasFocus())
                  v.requestFocusFromTouch();
              return false;
          }
      });

    //setup colored indicator icon
    iconText = (CustomFontTextView) view.findViewById(R.id.makeScheduleIndicatorIconText);
    iconText.setVisibility(View.GONE);
    checkMark = (ImageView) view.findViewById(R.id.progressIndicatorCheckMark);
    checkMark.setVisibility(View.VISIBLE);
    iconIndicator = (ImageView) view.findViewById(R.id.progressIndicatorCircle);
    iconIndicator.setVisibility(View.VISIBLE);
    iconIndicator.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
    int brandForegroundColor = ContextCompat.getColor(getActivity(),
            BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));

    headerNumberText =
            ((CustomFontTextView) view.findViewById(R.id.oss_progress_indicator_step_number));
    headerNumberText.setTextColor(ContextCompat.getColor(getContext(),
            BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

    headerText = (CustomFontTextView) view.findViewById(R.id.oss_progress_indicator_step_name);
    // Setting text color for the header.
    headerText.setTextColor(brandForegroundColor);

    CustomFontTextView pilotLabel = (CustomFontTextView)view.findViewById(R.id.labelPilotText);
    if(pilotLabel!=null){
      // The pilot label is optional in the layout, hence the null check; company cars hide it.
      if (currentVehicle.isCompanyCar())
        pilotLabel.setVisibility(View.GONE);
    }

    addRepairsBtn = (CallToActionButton) view.findViewById(R.id.buttonAddServicesOutline);
    // Opens the service picker, whose result returns through onActivityResult.
    addRepairsBtn.setOnClickListener(addServicesAndRepairsListener);
    addRepairsBtn.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.pelvizo_selector_plus_icon));

    textField = (CustomFontEditText) view.findViewById(R.id.multilineTextField);
    String concerns = OSSHost.getApptCustomerConcernsComment();
    // Restores concerns typed earlier, before the watcher is attached, so this setText does not
    // trigger a save.
    if (!TextUtils.isEmpty(concerns))
      textField.setText(concerns);
    textField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Saving on every edit keeps the host's concerns text current even if the user leaves by
        // the back button.
        saveToOSSHost();
      }
    });

    subtotalTV = (CustomFontTextView) view.findViewById(R.id.priceLabelTv);
    salesTaxTv = (CustomFontTextView) view.findViewById(R.id.salesTaxTv);
    estimatedTotalTv = (CustomFontTextView) view.findViewById(R.id.estimatedTotalPriceTv);

    nextButton = (CallToActionButton) view.findViewById(R.id.buttonAgreeNext);
    nextButton.setOnClickListener(nextListener);

    listWrapper = (LinearLayout) view.findViewById(R.id.listWrapper);
    
    // When the view is recreated, rows from the old view hierarchy must be dropped, otherwise
    // fillServicesViewForList would append a second copy of every row.
    if (inflatedViews != null)
      inflatedViews.clear();
    // Restore selected services and summary
    OSSSelectedServicesSorted storedServices = OSSHost.getApptRequestServices();
    // The host's stored services win over the request object's, so edits and deletions made
    // earlier on this screen are kept.
    if (storedServices != null)
      selectedServices = storedServices;
    OSSServicesPriceSummary storedSummary = OSSHost.getApptRequestedServicesSummary();
    if (storedSummary != null)
      priceSummary = storedSummary;
    
    // Restore selected services list
    fillServicesViews();

  }

  /**
   * Inflates one row per service and appends it to inflatedViews without attaching it;
   * fillServicesViews adds the rows afterwards. Each row's listeners capture its own service and
   * view.
   */
  private void fillServicesViewForList(final ArrayList<? extends OSSService> services, @StringRes int title) {
    if (services == null)
      return;
    // May still be null on the first fill after onViewCreated, since it is only created here or in
    // onActivityResult.
    if (inflatedViews == null)
      inflatedViews = new ArrayList<>();
    for (int index = 0; index < services.size(); index++) {
      final OSSService service = services.get(index);
      // Inflated with no parent, so the row is attached later by addView rather than here.
      final View view = getActivity().getLayoutInflater().inflate(R.layout.oss_list_item_service, null);
      BrandedIconButton deleteButton = (BrandedIconButton) view.findViewById(R.id.serviceDeleteButton);
      CustomFontTextView titleTv = (CustomFontTextView) view.findViewById(R.id.serviceTitle);
      CustomFontTextView serviceNameTv = (CustomFontTextView) view.findViewById(R.id.serviceName);
      CustomFontTextView priceLabel = (CustomFontTextView) view.findViewById(R.id.priceLabelTv);
      final CustomFontTextView notesLink = (CustomFontTextView) view.findViewById(R.id.serviceNotesLink);
      final LinearLayout notesWrapper = (LinearLayout) view.findViewById(R.id.serviceNotesWrapper);
      final CustomFontEditText notesEditText = (CustomFontEditText) view.findViewById(R.id.serviceNotes);

      deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View button) {
          //unregister service from selected list
          button.requestFocus();
          // A deleted row is dropped from the cached list, the screen and the selection, then the
          // price is fetched again for the remaining services.
          inflatedViews.remove(view);
          listWrapper.removeView(view);
          selectedServices.removeServiceById(service.getId());
          OSSFragmentServices.this.mRoot.invalidate();
          // Get price summary after deleting a service.
          getPriceSummary();
        }
      });

      titleTv.setText(title);
      serviceNameTv.setText(service.getName());
      // Company cars always show a zero price per row, whatever the service price is.
      priceLabel.setText(formatNumber(currentVehicle.isCompanyCar() ? 0 : service.getPrice()));

      notesLink.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(
              PelvizoApp.getInstance().getCurrentBrand())));
      // Tapping the notes link swaps it for the edit field and focuses it.
      notesLink.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          notesWrapper.setVisibility(View.GONE);
          notesEditText.setVisibility(View.VISIBLE);
          notesEditText.requestFocus();
        }
      });

      if (!TextUtils.isEmpty(service.getComment())) {
        notesWrapper.setVisibility(View.GONE);
        notesEditText.setVisibility(View.VISIBLE);
        notesEditText.setText(service.getComment());
      }

      // The row's own service is captured, so removing other rows does not move its note to
      // another service.
      notesEditText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Writes into the service object held by selectedServices, so the note is part of what
          // saveToOSSHost stores and what the picker receives next time.
          service.setComment(s.toString());
          saveToOSSHost();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
      });

      notesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          // Runs on both gaining and losing focus, collapsing every other empty note back to its
          // link.
          removeFocusFromOtherViews();
        }
      });

      inflatedViews.add(view);
      // Because the watcher is already attached, this setText runs onTextChanged, which writes the
      // text back into the service and saves to the host.
      notesEditText.setText(service.getComment());
    }
  }

  // Fills the views with selected services and summary
  private void fillServicesViews() {
    // With no selection, no rows are drawn and the summary labels keep whatever they showed.
    if (selectedServices == null)
      return;
    // Add Repairs
    fillServicesViewForList(selectedServices.getSelectedRepairs(), R.string.oss_service_type_repair);
    // Required Maintenance
    fillServicesViewForList(selectedServices.getSelectedFactoryRequiredServices(),
        R.string.oss_service_type_factory_required);
    // Recommended Maintenance
    fillServicesViewForList(selectedServices.getSelectedDealerRecommendedServices(),
        R.string.oss_service_type_dealer_recommended);
    // Fill the summary
    if (selectedServices.getSummary() != null) {
      // The summary stored on the selection replaces any restored priceSummary. Example: total
      // 120, taxes 8, taxesGt 2 gives subtotal 110, tax 10 and total 120; a company car shows 0
      // for all three.
      priceSummary = selectedServices.getSummary();
      subtotalTV.setText(
              formatNumber(currentVehicle.isCompanyCar() ? 0 : priceSummary.getTotal() - priceSummary.getTaxes() - priceSummary.getTaxesGt()));
      salesTaxTv.setText(formatNumber(currentVehicle.isCompanyCar() ? 0 : priceSummary.getTaxesGt() + priceSummary.getTaxes()));
      estimatedTotalTv.setText(formatNumber(!currentVehicle.isCompanyCar() ? priceSummary.getTotal() : 0));
    }
    // Show the populated views if any
    if (inflatedViews != null && inflatedViews.size() > 0) {
      // The wrapper stays in its previous visibility when there are no rows.
      listWrapper.setVisibility(View.VISIBLE);
      for (View inflatedView : inflatedViews)
        if (inflatedView != null)
          listWrapper.addView(inflatedView);

      mRoot.invalidate();
    }
  }

  // Clear focus from other views and reset state of the note item.
  private void removeFocusFromOtherViews() {
    // Only note fields without focus are touched, so the one being edited stays open.
    for (View view : inflatedViews) {
      final CustomFontEditText notesEditText = (CustomFontEditText) view.findViewById(R.id.serviceNotes);
      if (notesEditText.hasFocus())
        continue;
      String notesEditTextValue = notesEditText.getText().toString();
      // A note that still has text stays open; only empty ones go back to the link.
      if (notesEditTextValue == null || notesEditTextValue.isEmpty()) {
        notesEditText.setVisibility(View.GONE);
        LinearLayout notesWrapper = (LinearLayout) view.findViewById(R.id.serviceNotesWrapper);
        notesWrapper.setVisibility(View.VISIBLE);
      }
    }
  }

  // Stores the concerns comment, the selected services and the price summary in the host.
  private void saveToOSSHost() {
    // Saves the three values together, so the host's summary always belongs to the services stored
    // with it at that moment.
    if (textField.getText() != null)
      OSSHost.setApptCustomerConcernsComment(textField.getText().toString());
    OSSHost.setApptRequestServices(selectedServices);
    OSSHost.setApptRequestedServicesSummary(priceSummary);
  }

  // Add Repairs button click listener
  private View.OnClickListener addServicesAndRepairsListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      view.requestFocus();
      // The picker receives the vehicle and mileage from the host plus the current selection, so
      // it can start with the current choices already selected.
      Intent servicesAndRepairsIntent = new Intent(getActivity(), OSSActivityServices.class);
      // Put OSSVehicle
      servicesAndRepairsIntent.putExtra("oss_activity_services_arg_oss_vehicle", OSSVehicle.serialize(OSSHost.getOssCurrentVehicle()));
      // Put the mileage
      servicesAndRepairsIntent.putExtra("oss_activity_services_arg_oss_mileage", OSSHost.getApptRequestObject().getMileage().getValue());
      // Only if the selected services exist
      if (selectedServices != null)
        servicesAndRepairsIntent.putExtra("oss_activity_servies_arg_selected",
            OSSSelectedServicesSorted.serialize(selectedServices));
      // The result returns to onActivityResult with REQUEST_SERVICES.
      startActivityForResult(servicesAndRepairsIntent, REQUEST_SERVICES);
    }
  };

  // Retrieves price summary. Success passes price summary in previously defined model.
  private void getPriceSummary() {
    // With no selection there is nothing to price, so the labels are zeroed without a request.
    if (selectedServices == null) {
      subtotalTV.setText(formatNumber(0));
      salesTaxTv.setText(formatNumber(0));
      estimatedTotalTv.setText(formatNumber(0));
      return;
    }
    // The request carries the favorite dealer's id and pilot flag and the selection merged into
    // one list; the result arrives through the callbacks below.
    FCAOSSClient.getInstance()
            .getAppointmentServicesPriceSummary(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(),
                        new OSSSelectedServicesMerged(selectedServices),
                new FCAAsyncCallback<OSSServicesPriceSummary, FCAClientException>() {
                  @Override
                  public void start() {
                    // disable user input - show full page progress
                    pelvizoFragmentCallback.showFullPageProgress();
                  }

                  @Override
                  public void success(final OSSServicesPriceSummary result) {
                    // The labels and summary change only after the progress overlay has been
                    // hidden.
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                      @Override
                      public void onTryHideSuccessful() {
                        // Storing the result on the selection makes fillServicesViews show it when
                        // the rows are rebuilt.
                        selectedServices.setSummary(result);
                        priceSummary = result;
                        // The labels may be null if the request completes before onViewCreated has
                        // looked them up.
                        if (subtotalTV != null) {
                          subtotalTV.setText(formatNumber(currentVehicle.isCompanyCar() ? 0
                                  : priceSummary.getTotal() - priceSummary.getTaxes() - priceSummary.getTaxesGt()));
                        }
                        if (salesTaxTv != null)
                          salesTaxTv.setText(formatNumber(currentVehicle.isCompanyCar() ? 0
                                  : priceSummary.getTaxesGt() + priceSummary.getTaxes()));
                        if (estimatedTotalTv != null)
                          estimatedTotalTv.setText(formatNumber(!currentVehicle.isCompanyCar() ? priceSummary.getTotal()
                                  : 0));
                      }
                    });
                  }

                  @Override
                  public void failure(FCAClientException e) {
                    // On failure the labels show zero, and the old summary is dropped so it is
                    // not saved to the host with the changed services.
                    selectedServices.setSummary(null);
                    priceSummary = null;
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                      @Override
                      public void onTryHideSuccessful() {
                        subtotalTV.setText(formatNumber(0));
                        salesTaxTv.setText(formatNumber(0));
                        estimatedTotalTv.setText(formatNumber(0));
                      }
                    });
                    // No error is displayed for this network call
                  }

                  @Override
                  public void complete() {
                    // nothing special if failure or success
                  }
                });
  }

  /**
   * Formats with the default locale's currency, for example 12.5 becomes "$12.50" in a US locale.
   */
  private String formatNumber(float number){
    return NumberFormat.getCurrencyInstance().format(number);
  }
}
