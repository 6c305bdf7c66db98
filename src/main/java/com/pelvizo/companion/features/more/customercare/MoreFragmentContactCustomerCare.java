/*
 * Runs a customer care contact form. When the view is created, the inputs get character filters
 * and pick-list dialogs, and for a signed-in, non-guest user the form is filled from the profile,
 * current vehicle and preferred dealer. Each filled value is recorded as an "original", and the
 * last odometer reading is fetched in the background. Submitting runs a chain of field checks,
 * turns the fields into a flat parameter map and sends it through the email client; success and
 * failure both show a dialog and then leave the screen. Leaving by the toolbar or the host's back
 * press compares the current text with the originals and asks for confirmation when anything
 * differs.
 */
package com.pelvizo.companion.features.more.customercare;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.obdaren.fcaclient.FCASendEmailClient;
import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.send_email.SendEmailResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.CustomFontEditTextUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.StateUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.HashMap;
import java.util.Map;

/**
 * Needs a CustomerCareActivity as host, which onAttach enforces. It uses the base class's
 * pelvizoFragmentCallback for the toolbar, the full-page progress and back navigation.
 */
public class MoreFragmentContactCustomerCare extends PelvizoFragment {

  /**
   * Argument key read in onViewCreated as an int position into reasonsChoices that picks the
   * preselected reason; if the key is absent the value 4 is used.
   */
  public static final String FEEDBACK_ARG = "customer_care_contact_is_app_feedback";

  /**
   * Event names sent to analytics: the start key each time the view is created, and the submit key
   * after validation passes, with the chosen reason text as its value.
   */
  public static final String CUSTOMER_CARE_START_ANALYTICS_KEY = "customerCareStart";
  public static final String CUSTOMER_CARE_SUBMIT_ANALAYTICS_KEY = "customerCareSubmit";

  /**
   * Fixed values put into every request map as "action", "franchise" and "service".
   */
  private static final String ACTION = "sendEmail";
  private static final String FRANCHISE = "PELVIZO";
  private static final String SERVICE = "json";

  /**
   * Sent as "description": the feedback text when the reason equals the choice at
   * HIDE_VEHICLE_INFORMATION_INDEX, and the support text for any other reason, including none.
   */
  private static final String DESCRIPTION_FEEDBACK = "App Feedback";
  private static final String DESCRIPTION_SUPPORT = "App Customer Support Request";
  /**
   * Positions in reasonsChoices. Choosing the entry at 0 hides and omits the vehicle fields;
   * choosing the entry at 2 sends category code "S" instead of "U". Reordering the string array
   * changes both behaviours.
   */
  private static final int HIDE_VEHICLE_INFORMATION_INDEX = 0;
  private static final int VEHICLE_ISSUE_INDEX = 2;

  private CustomFontEditText reasonSelector;
  private CustomFontEditText description;
  private CustomFontEditText vin;
  private CustomFontEditText currentMileage;
  private CustomFontEditText lastName;
  private CustomFontEditText firstName;
  private CustomFontEditText phoneNumber;
  private CustomFontEditText email;
  private CustomFontEditText address1;
  private CustomFontEditText address2;
  private CustomFontEditText city;
  private CustomFontEditText state;
  private CustomFontEditText zip;
  private CustomFontEditText servicingDealer;
  private CustomFontTextView indicates;
  private CallToActionButton submitButton;
  private AlertDialog alertDialog;
  private LinearLayout errorContainer;
  private LinearLayout vehicleInformationWrapper;

  /**
   * Loaded from a string array resource; the index constants and the FEEDBACK_ARG value all point
   * into it by position.
   */
  private String[] reasonsChoices;
  private int reason; // Index of the preselected reason; 4 means none is preselected.

  /**
   * Snapshot of each field's text right after population, used by dataHasChanged. All of them are
   * reset to "" before population, so any field that is never filled is compared against "".
   */
  private String originalReason;
  private String originalVin;
  private String originalMileage;
  private String originalDealer;
  private String originalFirstName;
  private String originalLastName;
  private String originalPhoneNumber;
  private String originalEmail;
  private String originalAddress;
  private String originalCity;
  private String originalState;
  private String originalZip;

  /**
   * Set in onAttach. It is used to post the mileage result to the UI thread and, when backType is
   * 0, to leave through onBackPressed.
   */
  private CustomerCareActivity activity;
  private Callback callback;
  private int backType; // Determines back type so you can exit by going home or popping a fragment.

  public interface Callback {
    public void onHomeFromForm();

    public void onBackFromForm();
  }

  /**
   * The cast is wrapped so that any failure surfaces at attach time as a ClassCastException with a
   * readable message, rather than later where activity is first used.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      activity = (CustomerCareActivity) context;
    } catch (Exception e) {
      throw new ClassCastException("Must be hosted by CustomerCareActivity");
    }
  }

  /**
   * Both analytics events fire on every view creation, so returning to this fragment counts as a
   * new start. The layout is inflated without attaching it to the container.
   */
  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    ArrayMap<String, String> sectionData = new ArrayMap<>();
    sectionData.put("section", "sectionOptions");
    sectionData.put("subsection", "subSectionCustomerCareForm");
    AnalyticsUtil.adobeTrackAction("subsection", sectionData);
    AnalyticsUtil.adobeTrackAction(CUSTOMER_CARE_START_ANALYTICS_KEY, true,
        CUSTOMER_CARE_START_ANALYTICS_KEY, "default", null);
    return layoutInflater.inflate(R.layout.pelvizo_fragment, viewGroup, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // A tap on the background hides the keyboard and clears focus from whichever field holds it.
    view.findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Hide the keyboard and defocus whatever is focused.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        View edittextFocused = null;
        if ((edittextFocused = getActivity().getCurrentFocus()) != null) {
          edittextFocused.clearFocus();
        }
      }
    });

    // The default exit is pelvizoFragmentCallback.goBack(); preventFragmentPop overwrites this.
    backType = 1;

    setUpToolbar();

    // The progress shown here is hidden in both branches below; for a signed-in user it is hidden
    // again by the mileage request's complete callback.
    pelvizoFragmentCallback.showFullPageProgress();

    reasonsChoices = getResources().getStringArray(R.array.customer_care_contact_reason_options);

    reasonSelector = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_reason);

    // The reason field opens a list dialog instead of taking typed text. Picking an entry goes
    // through reasonViewListener, which also sets the vehicle section's visibility.
    reasonSelector.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        showDialog(R.string.customer_care_contact_reason, reasonsChoices, reasonViewListener);
      }
    });

    description = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_description);

    vehicleInformationWrapper = (LinearLayout) view.findViewById(R.id.customer_care_linear_layout4);
    vin = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_vin);
    // The VIN field takes text with characters capitalised and no suggestions.
    vin.addInputToNoSuggestions(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    servicingDealer = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_dealer);

    // Each field gets a filter built from an allowed-character string taken from resources. For
    // address and city a space is appended to that string so spaces can be entered.
    String regexLetter = getString(R.string.form_allowed_characters_letters);

    firstName = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_first_name);
    Util.addFilterInputBasedOnCharacters(firstName, regexLetter);
    lastName = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_last_name);
    Util.addFilterInputBasedOnCharacters(lastName, regexLetter);

    String regexAddress = getString(R.string.form_allowed_characters_address) + " ";
    address1 = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_address1);
    Util.addFilterInputBasedOnCharacters(address1, regexAddress);
    address2 = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_address2);
    Util.addFilterInputBasedOnCharacters(address2, regexAddress);
    city = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_city);
    Util.addFilterInputBasedOnCharacters(city,
        getString(R.string.form_allowed_characters_letters_space) + " ");
    email = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_email);
    Util.addFilterInputBasedOnCharacters(email, getString(R.string.form_allowed_characters_email));

    String regexNumber = getString(R.string.form_allowed_characters_numbers);
    zip = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_zip);
    zip.addInputToNoSuggestions(InputType.TYPE_CLASS_NUMBER);
    Util.addFilterInputBasedOnCharacters(zip, regexNumber);

    currentMileage =
        (CustomFontEditText) view.findViewById(R.id.customer_care_contact_current_mileage);
    currentMileage.addInputToNoSuggestions(InputType.TYPE_CLASS_NUMBER);
    Util.addFilterInputBasedOnCharacters(currentMileage, regexNumber);

    String regexPhoneNumber = getString(R.string.form_allowed_characters_phone_number);
    phoneNumber = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_phone);
    phoneNumber.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
    Util.addFilterInputBasedOnCharacters(phoneNumber, regexPhoneNumber);

    // The state field, like the reason field, is filled only through a list dialog; stateListener
    // writes the chosen value.
    state = (CustomFontEditText) view.findViewById(R.id.customer_care_contact_state);
    state.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        showDialog(R.string.query_text_profile_edit_state, StateUtil.getStatesArray(),
            stateListener);
      }
    });

    indicates = (CustomFontTextView) view.findViewById(R.id.customer_care_contact_indicates);
    indicates.setCustomFont(2);

    errorContainer = (LinearLayout) view.findViewById(R.id.customer_care_linear_layout1);

    submitButton = (CallToActionButton) view.findViewById(R.id.customer_care_contact_submit_button);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        submit();
      }
    });

    // With no arguments, or no FEEDBACK_ARG key, the reason stays 4 and populateForm leaves the
    // reason field empty.
    reason = 4;
    if (getArguments() != null) {
      reason = getArguments().getInt(FEEDBACK_ARG, 4);
    }

    // Originals must be reset before populateForm runs. A guest keeps all originals as "", so any
    // text typed later counts as a change.
    initializeOriginals();

    UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
    // Guests and signed-out users get an empty form with no mileage request; the progress is
    // hidden with a listener that does nothing.
    if (user == null || user.isGuestUser()) {
      pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
        @Override public void onTryHideSuccessful() {

        }
      });
    } else {
      populateForm(reason);
      pelvizoFragmentCallback.hideFullPageProgress();
    }
  }

  /**
   * Gives every original a non-null "" so the equals calls in dataHasChanged cannot hit null,
   * including for fields that populateForm skips.
   */
  private void initializeOriginals() {
    this.originalZip = "";
    this.originalState = "";
    this.originalCity = "";
    this.originalAddress = "";
    this.originalEmail = "";
    this.originalPhoneNumber = "";
    this.originalLastName = "";
    this.originalFirstName = "";
    this.originalDealer = "";
    this.originalMileage = "";
    this.originalVin = "";
    this.originalReason = "";
  }

  /**
   * Requests the recommended maintenance for the current vehicle's VIN using the user's id,
   * credentials and tokens. The social flag is true only when a current user exists and has a
   * social state. On success the reading is written on the UI thread and also stored as
   * originalMileage, so a fetched value is not later treated as a user edit. complete hides the
   * progress on the UI thread while the fragment is still attached.
   */
  private void acquireVehicleMileage() {
    PelvizoApp pelvizoApp = PelvizoApp.getInstance();
    UserManagerInterface user = pelvizoApp.getCurrentUser();
    boolean socialState =
        pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
    FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(),
        getLoggingTag(), user.getCurrentVehicle().getVIN(), user.getUserId(),
        user.getVADBOauthCredentials(), socialState, SignInUtil.getEncodedGigyaToken(),
        SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
      @Override public void start() {
      }

      @Override public void success(final MaintenanceStatusData result) {
        if (activity != null) {
          activity.runOnUiThread(new Runnable() {
            @Override public void run() {
              // For example, a last reading of 12345 is shown as "12345", and originalMileage
              // becomes "12345" as well.
              currentMileage.setText(String.valueOf(result.getMileageSchedule().getLastOdometerReading()));
              originalMileage = currentMileage.getText().toString();
            }
          });
        }
      }

      @Override public void failure(FCAClientException e) {
        pelvizoFragmentCallback.hideFullPageProgress();
      }

      @Override public void complete() {
        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
              pelvizoFragmentCallback.hideFullPageProgress(null);
            }
          });
        }
      }
    });
  }

  /**
   * Fills the form for a signed-in user. A reason other than 4 preselects reasonsChoices[reason]
   * and sets the vehicle section's visibility; for example, 0 selects the first choice and hides
   * the section. The VIN is filled only for a valid-VIN vehicle and the dealer only when one is
   * preferred. Each original is read back from its field rather than copied from the user data, so
   * it equals exactly what dataHasChanged will later read from that field.
   */
  private void populateForm(int reason) {
    if (reason != 4) {
      originalReason = reasonsChoices[reason];
      setReasons(originalReason);
    }

    UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
    if (user != null) {
      VehicleManagerInterface currentVehicle = user.getCurrentVehicle();
      if (currentVehicle.isValidVINVehicle()) {
        originalVin = currentVehicle.getVIN();
        vin.setText(originalVin);
      }

      if (user.getPreferredDealer() != null) {
        servicingDealer.setText(user.getPreferredDealer().getLocationTitle());
        originalDealer = servicingDealer.getText().toString();
      }

      firstName.setText(user.getUserFirstName());
      originalFirstName = firstName.getText().toString();

      lastName.setText(user.getUserLastName());
      originalLastName = lastName.getText().toString();

      email.setText(user.getUserEmail());
      originalEmail = email.getText().toString();

      // The phone number comes from the first non-null of the home, mobile and work numbers. If
      // all three are null the field keeps its text and originalPhoneNumber records that text.
      if (user.getUserHomePhoneNumber() != null) {
        phoneNumber.setText(user.getUserHomePhoneNumber());
      } else if (user.getUserMobilePhoneNumber() != null) {
        phoneNumber.setText(user.getUserMobilePhoneNumber());
      } else if (user.getUserWorkPhoneNumber() != null) {
        phoneNumber.setText(user.getUserWorkPhoneNumber());
      }
      originalPhoneNumber = phoneNumber.getText().toString();

      address1.setText(user.getUserAddress());
      originalAddress = address1.getText().toString();

      city.setText(user.getUserCity());
      originalCity = city.getText().toString();

      state.setText(user.getUserState());
      originalState = state.getText().toString();

      zip.setText(user.getUserZip());
      originalZip = zip.getText().toString();
    }

    // Called whether or not the user fields were filled; this is where the mileage field and
    // originalMileage get their values.
    acquireVehicleMileage();
  }

  /**
   * Exact string match against the choice at index 0. An empty reason does not match, so the
   * vehicle fields stay visible and are sent.
   */
  private boolean shouldHideVehicleInfo() {
    return reasonSelector.getText().toString().equals(reasonsChoices[HIDE_VEHICLE_INFORMATION_INDEX]);
  }

  /**
   * The only place the reason text and the vehicle section's visibility are changed together,
   * which keeps the two in step.
   */
  private void setReasons(String reason) {
    reasonSelector.setText(reason);
    vehicleInformationWrapper.setVisibility(shouldHideVehicleInfo() ? View.GONE : View.VISIBLE);
  }

  private DialogInterface.OnClickListener reasonViewListener =
      new DialogInterface.OnClickListener() {
        // which is the tapped position, used directly as an index into reasonsChoices.
        @Override public void onClick(DialogInterface dialogInterface, int which) {
          setReasons(reasonsChoices[which]);
          alertDialog.dismiss();
        }
      };

  private DialogInterface.OnClickListener stateListener = new DialogInterface.OnClickListener() {
    @Override public void onClick(DialogInterface dialogInterface, int i) {
      // The field receives the map's value for the tapped list entry, not the entry's own text.
      state.setText(StateUtil.getStatesMap().get(StateUtil.getStatesArray()[i]));
      alertDialog.dismiss();
    }
  };

  /**
   * Keeps the returned dialog in alertDialog, which the close button and both list listeners
   * dismiss. Because the field is shared, it always refers to the most recently shown dialog.
   */
  private void showDialog(int title, String[] list, DialogInterface.OnClickListener clickListener) {
    View dialogView = getActivity().getLayoutInflater()
        .inflate(R.layout.custom_dialog_list, null);
    Button closeButton = (Button) dialogView.findViewById(R.id.custom_dialog_list_close);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        alertDialog.dismiss();
      }
    });
    alertDialog =
        AlertDialogUtil.showListDialog(getActivity(), title, list, R.string.alert_cancel,
            clickListener, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
              }
            });
  }

  /**
   * The toolbar back button goes through onBack, so it gets the unsaved-change check. The
   * right-hand text button calls the same submit as the form's own button.
   */
  private void setUpToolbar() {
    pelvizoFragmentCallback.setToolbarTitle(getString(R.string.navigation_drawer_more_item_6),
        getString(R.string.customer_care_contact_header_text), true);
    pelvizoFragmentCallback.showToolbarBackButton(true,
        getString(R.string.toolbar_back_button_text), new View.OnClickListener() {
          @Override public void onClick(View view) {
            onBack();
          }
        });
    pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.form_submit),
        new View.OnClickListener() {
          @Override public void onClick(View view) {
            submit();
          }
        });
  }

  /**
   * Treats only a zero-length string as empty; text made of spaces counts as filled.
   */
  private boolean isFieldEmpty(CustomFontEditText editText) {
    return TextUtils.isEmpty(editText.getText().toString());
  }

  /**
   * Builds the request body from the current field text. Vehicle mileage and dealer are left out
   * when the vehicle section is hidden, and the optional address, city, state and zip keys appear
   * only when their fields are non-empty. Required keys such as the names, phone number and "from"
   * are always present, even if empty.
   */
  private Map<String, String> getAllFieldValues() {
    Map<String, String> formParameters = new HashMap<>(11);

    // Example: choosing the entry at index 2 sends "S"; any other reason, or none, sends "U".
    if (reasonSelector.getText().toString().equals(reasonsChoices[VEHICLE_ISSUE_INDEX])) {
      formParameters.put("category_code", "S");
    } else {
      formParameters.put("category_code", "U");
    }

    // A VIN is always sent; an all-zero VIN stands in when none applies.
    String vin = this.vin.getText().toString();
    if (shouldHideVehicleInfo() || vin.isEmpty()) {
      formParameters.put("vin_number",
          "00000000000000000");
    } else {
      formParameters.put("vin_number", vin);
    }
    // Mileage and dealer are added only when the vehicle section is shown and the field is
    // non-empty.
    if (!shouldHideVehicleInfo() && !isFieldEmpty(this.currentMileage)) {
      formParameters.put("mileage", this.currentMileage.getText().toString());
    }
    if (!shouldHideVehicleInfo() && !isFieldEmpty(this.servicingDealer)) {
      formParameters.put("service_center_name", this.servicingDealer.getText().toString());
    }
    formParameters.put("first_name", this.firstName.getText().toString());
    formParameters.put("last_name", this.lastName.getText().toString());
    if (!isFieldEmpty(this.address1)) {
      formParameters.put("address_1", this.address1.getText().toString());
    }
    if (!isFieldEmpty(address2)) {
      formParameters.put("address_2", address2.getText().toString());
    }
    if (!isFieldEmpty(this.city)) {
      formParameters.put("city", this.city.getText().toString());
    }
    if (!isFieldEmpty(this.state)) {
      formParameters.put("state", this.state.getText().toString());
    }
    if (!isFieldEmpty(this.zip)) {
      formParameters.put("zip", this.zip.getText().toString());
    }
    // Dashes are removed before sending: "555-123-4567" becomes "5551234567". Other characters
    // allowed by the phone filter are kept.
    formParameters.put("phone_number",
        this.phoneNumber.getText().toString().replace("-", ""));
    // The user's email address is sent under the key "from".
    formParameters.put("from", this.email.getText().toString());
    formParameters.put("description", shouldHideVehicleInfo() ? DESCRIPTION_FEEDBACK
        : DESCRIPTION_SUPPORT);
    formParameters.put("comments", this.description.getText().toString());
    formParameters.put("action", ACTION);
    formParameters.put("franchise", FRANCHISE);
    formParameters.put("service", SERVICE);

    return formParameters;
  }

  /**
   * Runs the checks from VIN through reason, then sends the request only when none of them flagged
   * an error.
   */
  private void submit() {
    // Each check marks its own field and carries the accumulated error state forward.
    boolean hasError = CustomFontEditTextUtil.setErrorOnBadVIN(vin, false);
    hasError = CustomFontEditTextUtil.setErrorStateOnEmpty(email, hasError);
    hasError = CustomFontEditTextUtil.setErrorStateOnBadEmail(getActivity(), email, hasError);
    hasError = CustomFontEditTextUtil.setErrorStateOnEmpty(phoneNumber, hasError);
    hasError = CustomFontEditTextUtil.setErrorStateOnBadPhoneNumber(phoneNumber, hasError);
    hasError = CustomFontEditTextUtil.setErrorStateOnEmpty(lastName, hasError);
    hasError = CustomFontEditTextUtil.setErrorStateOnEmpty(firstName, hasError);
    hasError = CustomFontEditTextUtil.setErrorStateOnEmpty(description, hasError);
    hasError = CustomFontEditTextUtil.setErrorStateOnEmpty(reasonSelector, hasError);

    // On error nothing is sent and the error container is shown. A valid submit hides the
    // container and records the submit event with the reason text.
    if (hasError) {
      errorContainer.setVisibility(View.VISIBLE);
      return;
    } else {
      errorContainer.setVisibility(View.GONE);
      AnalyticsUtil.adobeTrackAction(CUSTOMER_CARE_SUBMIT_ANALAYTICS_KEY, true,
          CUSTOMER_CARE_SUBMIT_ANALAYTICS_KEY, this.reasonSelector.getText().toString(), null);
    }

    // start shows the progress and hides the keyboard. A response without success status is passed
    // to failure with a new VolleyError, so both outcomes share the error dialog. Either way the
    // progress is hidden first, and its hide listener shows the dialog and then calls animateBack,
    // so the form closes after both success and failure. complete hides the progress once more.
    FCASendEmailClient.sendEmail(PelvizoApp.getInstance().getFCAEnvironment(), getActivity(), getLoggingTag(), getAllFieldValues(),
        new FCAAsyncCallback<SendEmailResponse, VolleyError>() {
          @Override public void start() {
            pelvizoFragmentCallback.showFullPageProgress();
            SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
          }

          @Override public void success(SendEmailResponse result) {
            if (result.hasSuccessStatus()) {
              if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                  @Override public void run() {
                    pelvizoFragmentCallback.hideFullPageProgress(
                        new FullPageBrandedProgress.HideListener() {
                          @Override public void onTryHideSuccessful() {
                            if (getActivity() != null) {
                              // The success text is chosen by the same check that hides the
                              // vehicle fields: feedback gets the suggestion message, and any
                              // other reason gets the standard message.
                              int message =
                                  shouldHideVehicleInfo() ? R.string.customer_care_contact_submit_success_suggestion
                                      : R.string.customer_care_contact_submit_success_message;
                              AlertDialogUtil.showDefaultDialog(getActivity(),
                                  R.string.customer_care_contact_submit_success_title, message,
                                  R.string.query_text_ok, 0, new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                                      dialogInterface.dismiss();
                                    }
                                  }, null);
                            }
                            // Runs even when no dialog could be shown because the fragment was
                            // detached.
                            animateBack();
                          }
                        });
                  }
                });
              }
            } else {
              // Sends an unsuccessful status down the same path as a transport error.
              failure(new VolleyError());
            }
          }

          @Override public void failure(VolleyError error) {
            if (getActivity() != null) {
              getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                  pelvizoFragmentCallback.hideFullPageProgress(
                      new FullPageBrandedProgress.HideListener() {
                        @Override public void onTryHideSuccessful() {
                          if (getActivity() != null) {
                            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.error_title,
                                R.string.error_customer_care_contact_send_email,
                                R.string.query_text_ok, 0, new DialogInterface.OnClickListener() {
                                  @Override public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                  }
                                }, null);
                          }
                          // On failure the screen is also left, so the typed form content is not
                          // kept for a retry.
                          animateBack();
                        }
                      });
                }
              });
            }
          }

          // Runs in addition to the hides in success and failure.
          @Override public void complete() {
            pelvizoFragmentCallback.hideFullPageProgress();
          }
        });
  }

  /**
   * Reads each field's text, using "" for null, and compares it with its original. The description
   * has no original, so any non-empty description counts as a change. Example: a guest types "Jo"
   * as first name, "Jo" differs from "", and the method returns true.
   */
  private boolean dataHasChanged() {
    String reason =
        this.reasonSelector.getText() == null ? "" : this.reasonSelector.getText().toString();
    String vin = this.vin.getText() == null ? "" : this.vin.getText().toString();
    String mileage =
        this.currentMileage.getText() == null ? "" : this.currentMileage.getText().toString();
    String dealer =
        this.servicingDealer.getText() == null ? "" : this.servicingDealer.getText().toString();
    String firstName =
        this.firstName.getText() == null ? "" : this.firstName.getText().toString();
    String lastName =
        this.lastName.getText() == null ? "" : this.lastName.getText().toString();
    String phoneNumber =
        this.phoneNumber.getText() == null ? "" : this.phoneNumber.getText().toString();
    String email =
        this.email.getText() == null ? "" : this.email.getText().toString();
    String address =
        this.address1.getText() == null ? "" : this.address1.getText().toString();
    String city =
        this.city.getText() == null ? "" : this.city.getText().toString();
    String state =
        this.state.getText() == null ? "" : this.state.getText().toString();
    String zip =
        this.zip.getText() == null ? "" : this.zip.getText().toString();

    return !originalReason.equals(reason) ||
        !this.description.getText().toString().isEmpty() ||
        !originalVin.equals(vin) ||
        !originalMileage.equals(mileage) ||
        !originalDealer.equals(dealer) ||
        !originalFirstName.equals(firstName) ||
        !originalLastName.equals(lastName) ||
        !originalPhoneNumber.equals(phoneNumber) ||
        !originalEmail.equals(email) ||
        !originalAddress.equals(address) ||
        !originalCity.equals(city) ||
        !originalState.equals(state) ||
        !originalZip.equals(zip);
  }

  /**
   * When something changed, a confirmation dialog appears: yes leaves through animateBack, and
   * cancel only dismisses it, so the user stays on the form. With no changes the fragment leaves
   * at once.
   */
  private void onBack() {
    if (dataHasChanged()) {
      AlertDialogUtil.showDefaultDialog(getActivity(), R.string.edit_contact_back_alert_title,
          R.string.edit_contact_back_alert_message, R.string.alert_yes,
          R.string.alert_cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
              animateBack();
            }
          }, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          });
    } else {
      animateBack();
    }
  }

  /**
   * backType 1 leaves through pelvizoFragmentCallback.goBack(), and 0 through the host activity's
   * onBackPressed(). Any other value does nothing.
   */
  private void animateBack() {
    // The keyboard is hidden only while a host activity is attached; the backType branch below
    // runs regardless.
    if (getActivity() != null) {
      SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
    }
    if (backType == 1) {
      pelvizoFragmentCallback.goBack();
    } else if (backType == 0) {
      activity.onBackPressed();
    }
  }

  /**
   * Stores the exit path the caller asks for, so animateBack later uses it, then runs the same
   * check as the toolbar back button. It always returns true, and the fragment leaves only through
   * animateBack.
   */
  @Override public boolean preventFragmentPop(int backType) {
    this.backType = backType;
    onBack();
    return true;
  }
}
