/*
 * Lets the signed-in user edit their name, email, postal address and three phone numbers, then
 * send the changes to the remote profile service. Values are loaded once from the current user
 * into paired fields: an original snapshot, and working copies that the edit texts read from and
 * write back to. Saving first runs the required-field and phone-length checks and asks for
 * confirmation if the email changed. It then runs three asynchronous steps in order: the profile
 * update, a backend update trigger, and a local user sync. Each step starts the next, and only the
 * sync reports success or failure to the screen. Back navigation compares the edit texts with the
 * originals and asks before discarding unsaved changes.
 */
package com.pelvizo.companion.features.more.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.vadb.UpdateProfileRequest.Request.UpdateProfileVADBUser;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.StateUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

/**
 * Base fragment for the account-edit screen; subclasses can override the protected hooks (setup,
 * validation, request building and the save chain) while keeping the same flow.
 */
public class UpdateAccountInformationBaseFragment extends PelvizoFragment {

    /**
     * Implemented by whatever object onCreate pulls out of the main activity's tab list; onBack
     * uses it to leave the account screen toward home instead of popping one level.
     */
    public interface Callback {
        void goHomeFromAccount();
    }

    /**
     * Stays null unless the host is a MainActivity, so every use must check for null first.
     */
    private Callback callback;

    /**
     * Holds the state-picker dialog so cancelListener can dismiss it; it is replaced each time the
     * picker opens.
     */
    protected AlertDialog alertDialog;
    /**
     * Starts false in onCreate; it chooses the email field's setState code in setup, in the touch
     * toggle and in missingRequiredField.
     */
    protected boolean emailEditable;
    protected FullPageBrandedProgress progress;
    protected PelvizoApp pelvizoApp;
    protected UserManagerInterface currentUser;

    /**
     * Working copies. They are filled from the user in onCreate, overwritten from the edit texts
     * by saveFields, fieldsChanged and buildVADBUser, and read back by setup when the view is
     * rebuilt.
     */
    protected String firstName;
    protected String lastName;
    protected String email;
    protected String address;
    protected String city;
    protected String state;
    protected String zipCode;
    protected String homePhoneNumber;
    protected String mobilePhoneNumber;
    protected String workPhoneNumber;

    /**
     * Snapshot taken once in onCreate and never reassigned here; fieldsChanged compares against
     * it, and the email toggle and the save listener use originalEmail.
     */
    protected String originalFirstName;
    protected String originalLastName;
    protected String originalEmail;
    protected String originalAddress;
    protected String originalCity;
    protected String originalState;
    protected String originalZipCode;
    protected String originalHomePhoneNumber;
    protected String originalMobilePhoneNumber;
    protected String originalWorkPhoneNumber;

    protected CustomFontEditText firstNameEditText;
    protected CustomFontEditText lastNameEditText;
    protected CustomFontEditText emailEditText;
    protected CustomFontEditText addressEditText;
    protected CustomFontEditText cityEditText;
    protected CustomFontEditText stateEditText;
    protected CustomFontEditText zipEditText;
    protected CustomFontEditText homePhoneEditText;
    protected CustomFontEditText mobilePhoneEditText;
    protected CustomFontEditText workPhoneEditText;
    protected CallToActionButton saveButton;
    protected CustomFontTextView emailEditCancelTextView;

    /**
     * Tapping the state field opens a list of state names instead of letting the user type a
     * value; the choice is handled by stateDialogOnTouchListener.
     */
    protected OnClickListener stateSelectorListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.more_account_select_state_title, StateUtil.getStatesArray(),
                    R.string.maint_dialog_cancel, stateDialogOnTouchListener, cancelListener);
        }
    };

    /**
     * Turns the tapped row into a state abbreviation. The bounds check guards against an index
     * outside the names array, and the map lookup converts the display name to the text stored in
     * the field.
     */
    protected DialogInterface.OnClickListener stateDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String[] states = StateUtil.getStatesArray();
            if (which < states.length && which >= 0) {
                String stateString = states[which];
                String stateAbbreviation = StateUtil.getStatesMap().get(stateString);
                // A name with no map entry, or an empty abbreviation, leaves the current field
                // text unchanged.
                if (!TextUtils.isEmpty(stateAbbreviation)) {
                    if (stateEditText != null) {
                        stateEditText.setText(stateAbbreviation);
                    }
                }
            }
        }
    };

    protected DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismisses through the stored field rather than the dialog argument, so it depends on
            // alertDialog having been set by the state picker.
            alertDialog.dismiss();
        }
    };

    protected OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onBack();
        }
    };

    /**
     * Switches the email field between its editable and read-only setState codes each time this
     * listener fires. Returning false lets the touch event continue to other handlers.
     */
    protected OnTouchListener emailEditCancelListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            emailEditable = !emailEditable;
            if (emailEditable) {
                emailEditCancelTextView.setText("Cancel");
                emailEditText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
            } else {
                // Going back to read-only also puts originalEmail back in the field, which drops
                // any email edit. The save listener and fieldsChanged then see no email change.
                emailEditCancelTextView.setText("Edit");
                emailEditText.setState(3, R.color.more_field_state_normal, R.color.maint_history_field_text);
                emailEditText.setText(originalEmail);
            }
            return false;
        }
    };

    protected OnClickListener saveListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The footer views are looked up on the activity rather than this fragment's view, so
            // either may be absent; only footerLayout is null-checked before use.
            final CustomFontTextView footerTextView = (CustomFontTextView) getActivity().findViewById(R.id.textView_errorFooter);
            final LinearLayout footerLayout = (LinearLayout) getActivity().findViewById(R.id.layout_errorFooter);
            if (footerLayout != null) {
                // Hides any footer left from an earlier failed attempt before validating again.
                footerLayout.setVisibility(View.GONE);
            }

            // Both checks run before they are combined so that every empty and every invalid field
            // gets its setState marking. Writing them inside one || would skip the phone check
            // whenever a required field was empty.
            boolean missingRequiredFields = missingRequiredField();
            boolean invalidFieldsContents = invalidFieldContent();
            if (missingRequiredFields || invalidFieldsContents) {
                if (footerLayout != null) {
                    footerTextView.setText(getString(R.string.more_account_required_fields_footer));
                    footerLayout.setVisibility(View.VISIBLE);
                }
                ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.faq_scrollView);
                if (scrollView != null) {
                    final ScrollView finalScrollView = scrollView;
                    // Scrolling is posted so it runs after the footer's visibility change has been
                    // laid out; otherwise fullScroll could stop short of the newly shown footer.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            finalScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            } else {
                // An email change needs an extra confirmation that shows the new address.
                // stringsEqual treats an empty original and an empty field as the same, so
                // clearing a null email does not prompt, though missingRequiredField would already
                // have blocked an empty email.
                if (!stringsEqual(emailEditText.getText().toString(), originalEmail)) {
                    AlertDialogUtil.showDefaultDialog(
                            getActivity(),
                            getString(R.string.more_account_email_change_title),
                            String.format(getString(R.string.more_account_email_change_message_format), emailEditText.getText().toString()),
                            getString(R.string.more_account_email_change_confirm),
                            getString(R.string.maint_dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    saveProfile();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    saveProfile();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        emailEditable = false;

        callback = null;
        if (getActivity() instanceof MainActivity) {
            // The tab entry is cast straight to Callback, so that entry must implement the
            // interface or this line throws ClassCastException.
            callback = (Callback) ((MainActivity) getActivity()).getTabs().get(6);
        }

        // With no current user, both the working and the original fields stay null, and setup
        // later does nothing.
        if (currentUser != null) {
            // Working and original copies start equal, so fieldsChanged reports false until an
            // edit text differs from what was loaded.
            firstName = originalFirstName = currentUser.getUserFirstName();
            lastName = originalLastName = currentUser.getUserLastName();
            email = originalEmail = currentUser.getUserEmail();
            address = originalAddress = currentUser.getUserAddress();
            city = originalCity = currentUser.getUserCity();
            state = originalState = currentUser.getUserState();
            zipCode = originalZipCode = currentUser.getUserZip();
            homePhoneNumber = originalHomePhoneNumber = currentUser.getUserHomePhoneNumber();
            mobilePhoneNumber = originalMobilePhoneNumber = currentUser.getUserMobilePhoneNumber();
            workPhoneNumber = originalWorkPhoneNumber = currentUser.getUserWorkPhoneNumber();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_account_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backType = 1;

        progress = (FullPageBrandedProgress) view.findViewById(R.id.fullPageBrandedProgress);

        firstNameEditText = (CustomFontEditText) view.findViewById(R.id.editText_firstName);
        lastNameEditText = (CustomFontEditText) view.findViewById(R.id.editText_lastName);
        emailEditText = (CustomFontEditText) view.findViewById(R.id.editText_email);
        addressEditText = (CustomFontEditText) view.findViewById(R.id.editText_address);
        cityEditText = (CustomFontEditText) view.findViewById(R.id.editText_city);
        stateEditText = (CustomFontEditText) view.findViewById(R.id.editText_state);
        zipEditText = (CustomFontEditText) view.findViewById(R.id.editText_zip);
        homePhoneEditText = (CustomFontEditText) view.findViewById(R.id.editText_homePhone);
        mobilePhoneEditText = (CustomFontEditText) view.findViewById(R.id.editText_mobilePhone);
        workPhoneEditText = (CustomFontEditText) view.findViewById(R.id.editText_workPhone);
        saveButton = (CallToActionButton) view.findViewById(R.id.save_button);
        emailEditCancelTextView = (CustomFontTextView) view.findViewById(R.id.updateAccount_emailEditCancelTextView);


        if (saveButton != null) {
            saveButton.setOnClickListener(saveListener);
        }

        if (emailEditCancelTextView != null) {
            emailEditCancelTextView.setOnTouchListener(emailEditCancelListener);
            // The toggle text colour comes from the current brand, so it follows whichever brand
            // the app is running under.
            emailEditCancelTextView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
        }
        setup();
    }

    @Override
    public void onStop() {
        saveFields();
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        super.onStop();
    }

    /**
     * Applies length limits and input types and fills each field from its working copy. Nothing is
     * applied when there is no current user. Null values leave the edit text as the layout
     * inflated it.
     */
    protected void setup() {
        if (currentUser != null) {
            // Names, email, address and city are capped at 200 characters, ZIP at 10 (room for a
            // hyphenated 9-digit code) and phones at 12. The state field gets no filter because it
            // is filled from the picker list.
            InputFilter textFilter = new InputFilter.LengthFilter(200);
            InputFilter[] textFilters = new InputFilter[]{
                    textFilter
            };
            InputFilter zipFilter = new InputFilter.LengthFilter(10);
            InputFilter[] zipFilters = new InputFilter[]{
                    zipFilter
            };
            InputFilter phoneFilter = new InputFilter.LengthFilter(12);
            InputFilter[] phoneFilters = new InputFilter[]{
                    phoneFilter
            };

            if (firstNameEditText != null) {
                firstNameEditText.setFilters(textFilters);
                if (firstName != null) {
                    firstNameEditText.setText(firstName);
                }
            }

            if (lastNameEditText != null) {
                lastNameEditText.setFilters(textFilters);
                if (lastName != null) {
                    lastNameEditText.setText(lastName);
                }
            }

            if (emailEditText != null) {
                emailEditText.setFilters(textFilters);
                if (email != null) {
                    emailEditText.setText(email);
                }
                // The email field's setState code follows emailEditable, so a rebuilt view keeps
                // the edit mode the user had chosen.
                if (emailEditable) {
                    emailEditText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
                } else {
                    emailEditText.setState(3, R.color.more_field_state_normal, R.color.maint_history_field_text);
                }
            }

            if (addressEditText != null) {
                addressEditText.setFilters(textFilters);
                if (address != null) {
                    addressEditText.setText(address);
                }
            }

            if (cityEditText != null) {
                cityEditText.setFilters(textFilters);
                if (city != null) {
                    cityEditText.setText(city);
                }
            }

            if (stateEditText != null) {
                if (state != null) {
                    stateEditText.setText(state);
                }
                stateEditText.setOnClickListener(stateSelectorListener);
            }

            if (zipEditText != null) {
                // ZIP and phone fields ask for numeric or phone keyboards; the length filters
                // below still limit what can be typed or pasted.
                zipEditText.addInputToNoSuggestions(InputType.TYPE_CLASS_NUMBER);
                zipEditText.setFilters(zipFilters);
                if (zipCode != null) {
                    zipEditText.setText(zipCode);
                }
            }

            if (homePhoneEditText != null) {
                homePhoneEditText.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
                homePhoneEditText.setFilters(phoneFilters);
                if (homePhoneNumber != null) {
                    homePhoneEditText.setText(homePhoneNumber);
                }
            }

            if (mobilePhoneEditText != null) {
                mobilePhoneEditText.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
                mobilePhoneEditText.setFilters(phoneFilters);
                if (mobilePhoneNumber != null) {
                    mobilePhoneEditText.setText(mobilePhoneNumber);
                }
            }

            if (workPhoneEditText != null) {
                workPhoneEditText.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
                workPhoneEditText.setFilters(phoneFilters);
                if (workPhoneNumber != null) {
                    workPhoneEditText.setText(workPhoneNumber);
                }
            }
        }
    }

    /**
     * Pulls each present edit text into its working field. Fields whose view is missing keep their
     * previous value.
     */
    protected void saveFields() {
        if (firstNameEditText != null) {
            firstName = firstNameEditText.getText().toString();
        }
        if (lastNameEditText != null) {
            lastName = lastNameEditText.getText().toString();
        }
        if (emailEditText != null) {
            email = emailEditText.getText().toString();
        }
        if (addressEditText != null) {
            address = addressEditText.getText().toString();
        }
        if (cityEditText != null) {
            city = cityEditText.getText().toString();
        }
        if (stateEditText != null) {
            state = stateEditText.getText().toString();
        }
        if (zipEditText != null) {
            zipCode = zipEditText.getText().toString();
        }
        if (homePhoneEditText != null) {
            homePhoneNumber = homePhoneEditText.getText().toString();
        }
        if (mobilePhoneEditText != null) {
            mobilePhoneNumber = mobilePhoneEditText.getText().toString();
        }
        if (workPhoneEditText != null) {
            workPhoneNumber = workPhoneEditText.getText().toString();
        }
    }

    /**
     * Null-safe equality: null and an empty string count as equal. This means an empty edit text
     * ("") matches an original value of null.
     */
    protected boolean stringsEqual(String string1, String string2) {
        if (TextUtils.isEmpty(string1)) {
            return TextUtils.isEmpty(string2);
        }
        // Reached only when string1 has text; a null or different string2 then gives false, e.g.
        // ("abc", null) is false and ("abc", "abc") is true.
        return string1.equals(string2);
    }

    /**
     * Reads every edit text into its working field as a side effect, then reports whether any
     * differs from its original under stringsEqual. Every field is read even after a difference is
     * found, so the working copies are always fully refreshed.
     */
    protected boolean fieldsChanged() {
        boolean fieldsChanged = false;
        if (firstNameEditText != null) {
            firstName = firstNameEditText.getText().toString();
            // The first check assigns instead of setting true, which is fine because it runs
            // before any other field can have set the flag.
            fieldsChanged = !stringsEqual(firstName, originalFirstName);
        }
        if (lastNameEditText != null) {
            lastName = lastNameEditText.getText().toString();
            if (!stringsEqual(lastName, originalLastName)) {
                fieldsChanged = true;
            }
        }
        if (emailEditText != null) {
            email = emailEditText.getText().toString();
            if (!stringsEqual(email, originalEmail)) {
                fieldsChanged = true;
            }
        }
        if (addressEditText != null) {
            address = addressEditText.getText().toString();
            if (!stringsEqual(address, originalAddress)) {
                fieldsChanged = true;
            }
        }
        if (cityEditText != null) {
            city = cityEditText.getText().toString();
            if (!stringsEqual(city, originalCity)) {
                fieldsChanged = true;
            }
        }
        if (stateEditText != null) {
            state = stateEditText.getText().toString();
            if (!stringsEqual(state, originalState)) {
                fieldsChanged = true;
            }
        }
        if (zipEditText != null) {
            zipCode = zipEditText.getText().toString();
            if (!stringsEqual(zipCode, originalZipCode)) {
                fieldsChanged = true;
            }
        }
        if (homePhoneEditText != null) {
            homePhoneNumber = homePhoneEditText.getText().toString();
            if (!stringsEqual(homePhoneNumber, originalHomePhoneNumber)) {
                fieldsChanged = true;
            }
        }
        if (mobilePhoneEditText != null) {
            mobilePhoneNumber = mobilePhoneEditText.getText().toString();
            if (!stringsEqual(mobilePhoneNumber, originalMobilePhoneNumber)) {
                fieldsChanged = true;
            }
        }
        if (workPhoneEditText != null) {
            workPhoneNumber = workPhoneEditText.getText().toString();
            if (!stringsEqual(workPhoneNumber, originalWorkPhoneNumber)) {
                fieldsChanged = true;
            }
        }

        return fieldsChanged;
    }

    /**
     * Required fields are the names, email, address, city, state and ZIP; phones are optional
     * here. Each empty field gets setState code 2 and each filled one is reset, so the marks from
     * an earlier attempt are cleared. The locals shadow the working fields, so this check does not
     * update them.
     */
    protected boolean missingRequiredField() {
        boolean hasEmptyField = false;

        if (firstNameEditText != null) {
            String firstName = firstNameEditText.getText().toString();
            if (TextUtils.isEmpty(firstName)) {
                firstNameEditText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
                hasEmptyField = true;
            } else {
                firstNameEditText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
            }
        }
        if (lastNameEditText != null) {
            String lastName = lastNameEditText.getText().toString();
            if (TextUtils.isEmpty(lastName)) {
                lastNameEditText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
                hasEmptyField = true;
            } else {
                lastNameEditText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
            }
        }
        if (emailEditText != null) {
            String email = emailEditText.getText().toString();
            if (TextUtils.isEmpty(email)) {
                emailEditText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
                hasEmptyField = true;
            } else {
                // A filled email goes back to the code matching its edit mode, so an error mark is
                // cleared without making the field editable.
                emailEditText.setState(emailEditable ? 1 : 3, R.color.more_field_state_normal, R.color.maint_history_field_text);
            }
        }
        if (addressEditText != null) {
            String address = addressEditText.getText().toString();
            if (TextUtils.isEmpty(address)) {
                addressEditText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
                hasEmptyField = true;
            } else {
                addressEditText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
            }
        }
        if (cityEditText != null) {
            String city = cityEditText.getText().toString();
            if (TextUtils.isEmpty(city)) {
                cityEditText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
                hasEmptyField = true;
            } else {
                cityEditText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
            }
        }
        if (stateEditText != null) {
            String state = stateEditText.getText().toString();
            if (TextUtils.isEmpty(state)) {
                stateEditText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
                hasEmptyField = true;
            } else {
                stateEditText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
            }
        }
        if (zipEditText != null) {
            String zip = zipEditText.getText().toString();
            if (TextUtils.isEmpty(zip)) {
                zipEditText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
                hasEmptyField = true;
            } else {
                zipEditText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
            }
        }

        return hasEmptyField;
    }

    /**
     * An empty phone passes and keeps its current setState. A non-empty phone must normalize to at
     * least 10 characters: e.g. a normalized "5551234" (7) is marked with code 2, while
     * "5551234567" (10) passes. The raw text is also copied into the working phone fields.
     */
    protected boolean invalidFieldContent() {
        boolean hasInvalidField = false;

        if (homePhoneEditText != null) {
            String phone = homePhoneEditText.getText().toString();
            homePhoneNumber = phone;
            if (!TextUtils.isEmpty(phone)) {
                if (Util.normalizePhoneNumber(phone).length() < 10) {
                    homePhoneEditText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
                    hasInvalidField = true;
                } else {
                    homePhoneEditText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
                }
            }

        }

        if (mobilePhoneEditText != null) {
            String mobilePhone = mobilePhoneEditText.getText().toString();
            mobilePhoneNumber = mobilePhone;
            if (!TextUtils.isEmpty(mobilePhone)) {
                if (Util.normalizePhoneNumber(mobilePhone).length() < 10) {
                    mobilePhoneEditText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
                    hasInvalidField = true;
                } else {
                    mobilePhoneEditText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
                }
            }

        }

        if (workPhoneEditText != null) {
            String workPhone = workPhoneEditText.getText().toString();
            workPhoneNumber = workPhone;
            if (!TextUtils.isEmpty(workPhone)) {
                if (Util.normalizePhoneNumber(workPhone).length() < 10) {
                    workPhoneEditText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
                    hasInvalidField = true;
                } else {
                    workPhoneEditText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
                }
            }

        }
        return hasInvalidField;
    }

    /**
     * Refreshes all working fields from the edit texts, then builds the update request from them,
     * keyed by the current user's id. currentUser must be non-null here.
     */
    protected UpdateProfileVADBUser buildVADBUser() {
        if (firstNameEditText != null) {
            firstName = firstNameEditText.getText().toString();
        }
        if (lastNameEditText != null) {
            lastName = lastNameEditText.getText().toString();
        }
        if (emailEditText != null) {
            email = emailEditText.getText().toString();
        }
        if (addressEditText != null) {
            address = addressEditText.getText().toString();
        }
        if (cityEditText != null) {
            city = cityEditText.getText().toString();
        }
        if (stateEditText != null) {
            state = stateEditText.getText().toString();
        }
        if (zipEditText != null) {
            zipCode = zipEditText.getText().toString();
        }
        if (homePhoneEditText != null) {
            homePhoneNumber = homePhoneEditText.getText().toString();
        }
        if (mobilePhoneEditText != null) {
            mobilePhoneNumber = mobilePhoneEditText.getText().toString();
        }
        if (workPhoneEditText != null) {
            workPhoneNumber = workPhoneEditText.getText().toString();
        }

        UpdateProfileVADBUser updateProfileVADBUser = new UpdateProfileVADBUser();
        updateProfileVADBUser.setUid(currentUser.getUserId());
        updateProfileVADBUser.setFirstName(firstName);
        updateProfileVADBUser.setLastName(lastName);
        updateProfileVADBUser.setEMail(email);
        updateProfileVADBUser.setAddressLine1(address);
        updateProfileVADBUser.setCity(city);
        updateProfileVADBUser.setState(state);
        // The ZIP is stripped of hyphens, plus signs and spaces, then split after five characters.
        // For example "12345-6789" becomes "123456789", sent as zip "12345" and zip4 "6789"; a
        // plain "12345" is sent with no zip4.
        if (!TextUtils.isEmpty(zipCode)) {
            String zip = zipCode.replaceAll("[\\-\\+ ]", "");
            if (zip.length() <= 5) {
                updateProfileVADBUser.setZip(zip);
            } else {
                updateProfileVADBUser.setZip(zip.substring(0, 5));
                updateProfileVADBUser.setZip4(zip.substring(5));
            }
        }

        // The normalized phone is split so the last seven characters are the number. Up to 7 sends
        // the number alone; 8 to 10 puts everything before the last seven in the area code
        // ("5551234567" gives area "555", number "1234567"). Above 10, only the three characters
        // before the last seven form the area code, so "15551234567" gives area "555" and the
        // leading "1" is dropped.
        if (!TextUtils.isEmpty(homePhoneNumber)) {
            String homePhone = Util.normalizePhoneNumber(homePhoneNumber);
            if (homePhone.length() <= 7) {
                updateProfileVADBUser.setHomePhoneNumber(homePhone);
            } else if (homePhone.length() > 7 && homePhone.length() <= 10) {
                int subStringIndex = homePhone.length() - 7;
                updateProfileVADBUser.setHomePhoneAreaCode(homePhone.substring(0, subStringIndex));
                updateProfileVADBUser.setHomePhoneNumber(homePhone.substring(subStringIndex));
            } else { // > 10
                int subStringIndex = homePhone.length() - 7;
                updateProfileVADBUser.setHomePhoneAreaCode(homePhone.substring(subStringIndex - 3, subStringIndex));
                updateProfileVADBUser.setHomePhoneNumber(homePhone.substring(subStringIndex));
            }
        }

        // Same length-based split as the home phone, written to the mobile setters.
        if (!TextUtils.isEmpty(mobilePhoneNumber)) {
            String mobilePhone = Util.normalizePhoneNumber(mobilePhoneNumber);
            if (mobilePhone.length() <= 7) {
                updateProfileVADBUser.setMobilePhoneNumber(mobilePhone);
            } else if (mobilePhone.length() > 7 && mobilePhone.length() <= 10) {
                int subStringIndex = mobilePhone.length() - 7;
                updateProfileVADBUser.setMobileAreaCode(mobilePhone.substring(0, subStringIndex));
                updateProfileVADBUser.setMobilePhoneNumber(mobilePhone.substring(subStringIndex));
            } else { // > 10
                int subStringIndex = mobilePhone.length() - 7;
                updateProfileVADBUser.setMobileAreaCode(mobilePhone.substring(subStringIndex - 3, subStringIndex));
                updateProfileVADBUser.setMobilePhoneNumber(mobilePhone.substring(subStringIndex));
            }
        }

        // Same length-based split again, written to the work phone setters.
        if (!TextUtils.isEmpty(workPhoneNumber)) {
            String workPhone = Util.normalizePhoneNumber(workPhoneNumber);
            if (workPhone.length() <= 7) {
                updateProfileVADBUser.setWorkPhoneNumber(workPhone);
            } else if (workPhone.length() > 7 && workPhone.length() <= 10) {
                int subStringIndex = workPhone.length() - 7;
                updateProfileVADBUser.setWorkAreaCode(workPhone.substring(0, subStringIndex));
                updateProfileVADBUser.setWorkPhoneNumber(workPhone.substring(subStringIndex));
            } else { // > 10
                int subStringIndex = workPhone.length() - 7;
                updateProfileVADBUser.setWorkAreaCode(workPhone.substring(subStringIndex - 3, subStringIndex));
                updateProfileVADBUser.setWorkPhoneNumber(workPhone.substring(subStringIndex));
            }
        }
        return updateProfileVADBUser;
    }

    /**
     * Runs the full save chain through updateProfile and owns the UI side: the progress overlay,
     * analytics on success, and a success dialog whose OK pops the screen.
     */
    protected void saveProfile() {
        updateProfile(new PelvizoAsyncCallback<VADBUpdateResponse, Exception>() {

            @Override
            public void start() {
                if (progress != null) {
                    progress.show();
                }
            }

            @Override
            public void success(VADBUpdateResponse result) {
                if (progress != null) {
                    progress.hide();
                }
                ArrayMap<String, String> dataMap = new ArrayMap<>();
                dataMap.put("updateProfile", "default");
                AnalyticsUtil.adobeTrackAction("updateProfile", dataMap);
                AlertDialogUtil.showDefaultDialog(
                        getActivity(),
                        R.string.more_account_update_saved_title,
                        R.string.more_account_update_saved_message,
                        R.string.maint_dialog_ok,
                        0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Leaving only after the user dismisses the dialog keeps the
                                // screen in place until the confirmation has been seen.
                                pelvizoFragmentCallback.goBack();
                            }
                        },
                        null);
            }

            @Override
            public void failure(Exception reason) {
                // If the fragment is no longer attached to a context, the failure is dropped
                // without touching views or resources.
                if (getContext() != null) {
                    if (progress != null) {
                        progress.hide();
                    }
                    String alertMessage = null;
                    if (reason instanceof FCAClientException) {
                        FCAClientException fcaClientException = (FCAClientException) reason;
                        // An API error code of 9998 selects the email-in-use message. Any other
                        // client error gets the generic message plus the exception's own message
                        // when it has one.
                        if ("9998".equalsIgnoreCase(fcaClientException.getApiErrorCode())) {
                            alertMessage = getString(R.string.more_account_email_in_use_message);
                        } else {
                            alertMessage = getString(R.string.more_account_update_error_message);
                            String message = fcaClientException.getMessage();
                            if (!TextUtils.isEmpty(message)) {
                                alertMessage += "\n\n" + message;
                            }
                        }
                    }
                    // Exceptions that are not FCAClientException, such as a failure from the user
                    // sync, fall through to the generic message.
                    if (TextUtils.isEmpty(alertMessage)) {
                        alertMessage = getString(R.string.more_account_update_error_message);
                    }
                    if (getActivity() != null) {
                        AlertDialogUtil.showDefaultDialog(getActivity(), null,
                                alertMessage,
                                getString(R.string.maint_dialog_ok),
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                null);
                    }
                }
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * First step of the chain: it builds the request from the current field text and sends it with
     * the user's OAuth credentials, the social-login flag and the encoded token and secret from
     * SignInUtil. The caller's start fires here. Success goes on to updateBackend without
     * reporting, so the caller's success comes from syncProfile and not from this call.
     */
    protected void updateProfile(final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        UpdateProfileVADBUser updateProfileVADBUser = buildVADBUser();
        // The social flag is read from the app's current user at call time, not from the
        // currentUser field cached in onCreate.
        boolean socialLogin =  pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();

        FCAVADBClient.updateProfile(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), getActivity(), getLoggingTag(),
                currentUser.getVADBOauthCredentials(), updateProfileVADBUser, socialLogin, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
                    @Override
                    public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void complete() { }

                    @Override
                    public void success(final VADBUpdateResponse vadbUpdateResponse) {
                        updateBackend(vadbUpdateResponse, callback);
                    }

                    @Override
                    public void failure(FCAClientException reason) {
                        if (callback != null) {
                            callback.failure(reason);
                            // On failure the chain stops, so this step must send complete as well,
                            // since neither later step will run.
                            callback.complete();
                        }
                    }
                });
    }

    /**
     * Second step: it triggers a backend update for the user's id with the same credentials and
     * social flag. The sync is started from complete(), and success and failure are empty, so this
     * call's own outcome is never examined. The response from the first step is passed on
     * unchanged.
     */
    protected void updateBackend(final VADBUpdateResponse vadbUpdateResponse, final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        boolean socialLogin =  pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        FCAVADBClient.triggerUserBackendUpdate(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), getActivity(), getLoggingTag(), currentUser.getUserId(),
                currentUser.getVADBOauthCredentials(), socialLogin, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),  new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void complete() {
                        syncProfile(vadbUpdateResponse, callback);
                    }

                    @Override
                    public void success(VADBUpdateResponse updateUserAccountsResponse) {
                    }

                    @Override
                    public void failure(FCAClientException reason) {
                    }
                });
    }

    /**
     * Last step: it syncs the current user and converts the sync's result into the caller's
     * callbacks. Success sends the first step's response, not anything from the sync. complete is
     * sent after either outcome.
     */
    protected void syncProfile(final VADBUpdateResponse vadbUpdateResponse, final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        currentUser.syncUser(getLoggingTag(), new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(Void result) {
                if (callback != null) {
                    callback.success(vadbUpdateResponse);
                }
            }

            @Override
            public void failure(Exception reason) {
                if (callback != null) {
                    callback.failure(reason);
                }
            }

            @Override
            public void complete() {
                if (callback != null) {
                    callback.complete();
                }
            }
        });
    }

    @Override
    protected boolean shouldRetainInstance() {
        return false;
    }

    /**
     * Records how back was triggered. onViewCreated sets it to 1 and preventFragmentPop replaces
     * it, and only values 1 and 0 lead anywhere in onBack's confirm handler.
     */
    private int backType;

    @Override
    public boolean preventFragmentPop(int methodType) {
        backType = methodType;
        onBack();
        return true;
    }

    /**
     * Without changes it always calls goBack, whatever backType is. With changes, confirming
     * follows backType: 1 pops one level, 0 uses the tab callback to go home when one was found.
     * fieldsChanged also refreshes the working fields before the dialog appears.
     */
    private void onBack() {
        if (fieldsChanged()) {
            AlertDialogUtil.showDefaultDialog(
                    getActivity(),
                    R.string.more_account_unsaved_changes_title,
                    R.string.more_account_unsaved_changes_message,
                    R.string.maint_dialog_ok,
                    R.string.maint_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (backType == 1) {
                                pelvizoFragmentCallback.goBack();
                            } else if (backType == 0 && callback != null) {
                                callback.goHomeFromAccount();
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            pelvizoFragmentCallback.goBack();
        }
    }
}
