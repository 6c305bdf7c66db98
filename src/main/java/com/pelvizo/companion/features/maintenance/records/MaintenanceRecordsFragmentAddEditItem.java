/*
 * Runs a form screen that creates a new service-history record or edits an existing one, chosen in
 * onCreate by whether the arguments carry a history item. onCreate builds a working copy,
 * newOrEditedItem, so the passed item stays untouched, and prefills new records with the current
 * date and time, the preferred dealer and the passed mileage. onViewCreated wires the toolbar and
 * views, and fillViews copies the working item into the fields, loading the category map from the
 * server when the item has none. Field values flow back into the copy through
 * updateNewOrEditedItem or trySaveAndExit, and isItemChangesFound compares it with the original to
 * choose between leaving quietly, warning about unsaved edits, or validating and sending an add or
 * update request. Leaving after a back press, a save or a delete goes through goBack, which
 * reports to the Callback method picked by the stored backType.
 */
package com.pelvizo.companion.features.maintenance.records;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.android.material.textfield.TextInputEditText;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.GoBackType;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedEditTextSelector;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * Displays a page of information about an item in maintenance history for adding a new item or editing an existing one.
 * It's used for both creating a new item and editing an existing item based on whether it was created
 * without passing in a history item (for new) or with a valid history item (for editing).
 */
public class MaintenanceRecordsFragmentAddEditItem extends MainActivityFragment {

    /**
     * Bundle key for the item to edit; its presence alone switches the page into edit mode in
     * onCreate.
     */
    public static final String ARG_HISTORY_ITEM = "arg_maintenance_history_add_edit_item_history_item";
    /**
     * Bundle key for an int mileage; it is used only to prefill the odometer of new records, and
     * only when it is above zero.
     */
    public static final String ARG_CURRENT_VEHICLE_MILEAGE = "arg_maintenance_history_add_edit_item_current_mileage";
    /**
     * Character limits installed as LengthFilters in onViewCreated; input beyond them is cut off
     * as it is typed.
     */
    private static final int DESCRIPTION_MAXIMUM_INPUT_LENGTH = 100;
    private static final int PROVIDER_MAXIMUM_INPUT_LENGTH = 30;
    private static final int LOCATION_MAXIMUM_INPUT_LENGTH = 60;
    /**
     * Seven digits keep any digit-only odometer entry at or below 9,999,999, well inside int
     * range, so Integer.parseInt in the save and sync paths cannot overflow on such input.
     */
    private static final int ODOMETER_MAXIMUM_INPUT_LENGTH = 7;
    // Internal variables.
    CombinedHistoryItem originalItem;
    /**
     * Working copy that the fields, date picker and category taps write into; it is what gets sent
     * to the server and handed back through Callback. originalItem stays null in add mode, which
     * other methods use as the add-mode test.
     */
    CombinedHistoryItem newOrEditedItem;
    PelvizoApp pelvizoApp;
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;
    PelvizoDealer preferredDealer;
    /**
     * Assigned in onViewCreated, so it is null until the view has been created.
     */
    Callback callback;
    /**
     * Environment id from the app, forwarded to every client call; the value 3 also makes
     * trySaveAndExit require the provider, location, description and odometer.
     */
    int environment;
    /**
     * Set to true once leaving has started and exposed through isExiting().
     */
    boolean isExiting;
    /**
     * Holds a GoBackType value; goBack calls historyAddEditItemOnBack for BACK,
     * historyAddEditItemOnHome for HOME and nothing for any other value.
     */
    int backType;
    boolean inEditMode;
    /**
     * Set only by the validation in trySaveAndExit and read by setErrorState to show or hide the
     * error markers.
     */
    boolean inErrorState;
    /**
     * Stays 0 when the mileage argument is absent, and 0 means no odometer prefill.
     */
    int currentVehicleMileage;

    // Views.
    ScrollView scrollView;
    /**
     * Full-page progress shown while an add or update request runs; navigation waits for it to
     * finish hiding.
     */
    FullPageBrandedProgress progress;
    CustomFontTextView pageDescription;
    View pageErrorLayout;
    BrandedEditTextSelector date;
    CustomFontTextView dateError;
    CustomFontEditText location;
    CustomFontEditText odometer;
    CustomFontEditText provider;
    /**
     * This view signals a missing category by changing its text colour, not its visibility.
     */
    CustomFontTextView categoriesRequirementError;
    TextInputEditText description;
    BrandedProgressGif categoriesProgress;
    LinearLayout categoriesContainer;
    /**
     * Shown only in edit mode, since deletion needs an item that already has a server id.
     */
    CallToActionButton removeButton;

    /**
     * Takes no parameters; the item and mileage arrive through the arguments Bundle read in
     * onCreate.
     */
    public MaintenanceRecordsFragmentAddEditItem() {
        // Required empty public constructor
    }

    /**
     * Reports whether this page has begun leaving.
     */
    public boolean isExiting() {
        return isExiting;
    }

    /**
     * Reports a vehicle change straight to the callback with no item and vehicleChanged set,
     * skipping the unsaved-changes check, because the record belongs to the previous vehicle.
     */
    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // If the vehicle was changed, then go back since this page doesn't make sense for other cars.
        isExiting = true;
        callback.historyAddEditItemOnBack(null, false, true, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // User, vehicle and dealer are looked up once here, and the client calls later use these
        // cached references.
        pelvizoApp = PelvizoApp.getInstance();
        environment = pelvizoApp.getFCAEnvironment();
        currentUser = pelvizoApp.getCurrentUser();
        currentVehicle = currentUser.getCurrentVehicle();
        preferredDealer = currentUser.getPreferredDealer();
        isExiting = false;
        inErrorState = false;
        // Every field is then filled into this new object, so edits never touch the item passed in
        // the arguments.
        newOrEditedItem = new CombinedHistoryItem();

        // Read the passed in arguments.
        if (getArguments() != null && getArguments().containsKey(ARG_CURRENT_VEHICLE_MILEAGE))
            this.currentVehicleMileage = getArguments().getInt(ARG_CURRENT_VEHICLE_MILEAGE);
        // Edit mode copies the passed item field by field; add mode seeds defaults instead.
        if (getArguments() != null && getArguments().containsKey(ARG_HISTORY_ITEM)) {
            inEditMode = true;
            originalItem = getArguments().getParcelable(ARG_HISTORY_ITEM);
            // In the new item make a copy of the original item because the original item needs to
            // be unchanged if the user leaves this page.
            newOrEditedItem.setItemType(originalItem.getItemType());
            newOrEditedItem.setDate(originalItem.getDate());
            newOrEditedItem.setOdometer(originalItem.getOdometer());
            newOrEditedItem.setServiceProvider(originalItem.getServiceProvider());
            newOrEditedItem.setServiceProviderLocation(originalItem.getServiceProviderLocation());
            newOrEditedItem.setServiceDescription(originalItem.getServiceDescription());
            newOrEditedItem.setNonChryslerId(originalItem.getNonChryslerId());
            // The performed list is rebuilt as a new ArrayList holding the same strings, so
            // category toggles on the copy leave the original's list as it was; isItemChangesFound
            // relies on that to detect category edits.
            newOrEditedItem.setNonchryslerServicesPerformed(new ArrayList<String>());
            if (originalItem.getNonchryslerServicesPerformed() != null)
                newOrEditedItem.getNonchryslerServicesPerformed().addAll(originalItem.getNonchryslerServicesPerformed());
            // Reusing the original's category map means fillViews skips the server load whenever
            // that map is non-empty.
            newOrEditedItem.setNonchryslerServiceCategoryMap(originalItem.getNonchryslerServiceCategoryMap());
        } else {
            inEditMode = false;
            // For new items, fill in some initial data.
            newOrEditedItem.setItemType(CombinedHistoryItem.NONCHRYSLER_ITEM);
            // new Date() carries the time of day as well, and the date picker later keeps that
            // time while replacing only year, month and day.
            newOrEditedItem.setDate(new Date());
            if (preferredDealer != null) {
                newOrEditedItem.setServiceProvider(preferredDealer.getName());
                // The location is built as "<city>, <state>", for example a city Springfield and
                // state IL give "Springfield, IL".
                newOrEditedItem.setServiceProviderLocation(preferredDealer.getCity() + ", " + preferredDealer.getState());
            }
            // With mileage 0 the odometer is left unset, and fillViews then leaves the field blank
            // because it only fills values above zero.
            if (currentVehicleMileage > 0)
                newOrEditedItem.setOdometer(currentVehicleMileage);
        }

    }

    /**
     * Only inflates the layout; the view lookups and data binding happen in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_maintenance_records_add_edit_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The third entry of the activity's tab list is cast to Callback; if that entry does not
        // implement Callback the cast throws ClassCastException.
        this.callback = (Callback) activity.getTabs().get(2);

        // This defaults to BACK so the toolbar back button, which never goes through
        // preventFragmentPop, returns to the history list. Any other value than HOME or BACK makes
        // goBack do nothing.
        backType = GoBackType.BACK;

        // Set the toolbar, including back button and title.
        if (inEditMode) {
            // The title and subtitle pair follows the mode chosen in onCreate.
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.maint_history_edit_title), getString(R.string.maint_history_edit_subtitle), true);
        } else {
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.maint_history_add_title), getString(R.string.maint_history_add_subtitle), true);
        }
        // The toolbar back button calls tryGoBack directly, so backType keeps the BACK value set
        // just above.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.maint_history_add_edit_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the keyboard.
                SoftwareKeyboardUtil.hideSoftwareKeyboard(MaintenanceRecordsFragmentAddEditItem.this.getActivity());
                MaintenanceRecordsFragmentAddEditItem.this.tryGoBack();
            }
        });
        // The save button hides the keyboard first so the last typed text is committed before
        // trySaveAndExit reads the fields.
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.maint_history_add_edit_save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the keyboard.
                SoftwareKeyboardUtil.hideSoftwareKeyboard(MaintenanceRecordsFragmentAddEditItem.this.getActivity());
                MaintenanceRecordsFragmentAddEditItem.this.trySaveAndExit();
                // Track adding a new record in analytics.
                if (!inEditMode) AnalyticsUtil.adobeTrackAction("maintenanceAdd", "maintenanceAdd", "default", null);

            }
        });

        // Get views.
        scrollView = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_scroll_view);
        progress =  view.findViewById(R.id.fragment_maintenance_records_add_edit_item_progress);
        pageDescription = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_page_description);
        pageErrorLayout = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_page_error);
        date = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_date);
        dateError = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_date_error);
        odometer = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_odometer);
        // Numeric input keeps the odometer text digit-only in normal typing, which the parseInt
        // calls depend on.
        odometer.addInputToNoSuggestions(InputType.TYPE_CLASS_NUMBER);
        odometer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ODOMETER_MAXIMUM_INPUT_LENGTH)});
        description = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_description);
        description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DESCRIPTION_MAXIMUM_INPUT_LENGTH)});
        provider = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_service_provider);
        provider.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PROVIDER_MAXIMUM_INPUT_LENGTH)});
        location = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_service_location);
        location.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LOCATION_MAXIMUM_INPUT_LENGTH)});
        categoriesRequirementError = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_categories_error);
        categoriesContainer = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_categories_container);
        categoriesProgress = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_categories_loading_gif);
        removeButton = view.findViewById(R.id.fragment_maintenance_records_add_edit_item_remove_button);

        // Runs last because it writes into every view looked up above.
        fillViews();
    }

    /**
     * Cancels the client requests issued under this fragment's logging tag before stopping, so
     * category loads and saves still running are cancelled when the page stops.
     */
    @Override
    public void onStop() {
        // Cancel anything in progress.
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    /**
     * Fill in the data that should be shown on the screen and do some other view set up.
     */
    private void fillViews() {
        // Set the text that is displayed at the top of the page.
        if (inEditMode) {
            // Edit mode gets the remove button and its click handler; add mode hides the button.
            pageDescription.setText(R.string.maint_history_edit_description);
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCurrentItem();
                }
            });
        } else {
            pageDescription.setText(R.string.maint_history_add_description);
            removeButton.setVisibility(View.GONE);
        }

        // Set the error state.
        setErrorState();

        // Fill in the data.
        if (!TextUtils.isEmpty(newOrEditedItem.getServiceProvider()))
            provider.setText(newOrEditedItem.getServiceProvider());
        // Empty values are skipped so the field keeps whatever the layout shows for empty text.
        if (!TextUtils.isEmpty(newOrEditedItem.getServiceProviderLocation()))
            location.setText(newOrEditedItem.getServiceProviderLocation());
        // The date is shown with the shared history date format, both here and after each pick in
        // the dialog.
        date.getEditText().setText(Util.getHistoryItemDateFormat().format(newOrEditedItem.getDate()));
        // Tapping the date opens a calendar that starts at the item's current date.
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = AlertDialogUtil.showCalenderDatePicker(getActivity(), newOrEditedItem.getDate(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The calendar starts from the item's stored date when there is one
                                // and only year, month and day are replaced below, so the stored
                                // time of day is kept. Re-picking the original day yields the same
                                // value, so isItemChangesFound reports no change.
                                Calendar chosenDate = Calendar.getInstance();
                                // Starting from the stored date keeps its time of day; for example
                                // a stored day 5 at 14:30 with day 12 picked becomes day 12 at
                                // 14:30.
                                if (newOrEditedItem.getDate() != null)
                                    chosenDate.setTime(newOrEditedItem.getDate());
                                chosenDate.set(Calendar.YEAR, year);
                                // The picker's month is zero-based, the same as Calendar.MONTH, so
                                // it is passed through unchanged.
                                chosenDate.set(Calendar.MONTH, monthOfYear);
                                chosenDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                Date date = chosenDate.getTime();
                                newOrEditedItem.setDate(date);
                                // The local variable named date shadows the field, so the field is
                                // reached through the outer-instance prefix.
                                MaintenanceRecordsFragmentAddEditItem.this.date.getEditText().setText(Util.getHistoryItemDateFormat().format(date));
                            }
                        });
                // The helper may return no dialog; when it does return one, the maximum date is
                // set to now so future days cannot be picked.
                if (dialog != null) {
                    dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                }
            }
        });
        // An odometer of 0 is treated as unset; Locale.US keeps the digits ASCII so parseInt can
        // read them back, for example 45210 becomes "45210".
        if (newOrEditedItem.getOdometer() > 0)
            odometer.setText(String.format(Locale.US, "%d", newOrEditedItem.getOdometer()));
        if (!TextUtils.isEmpty(newOrEditedItem.getServiceDescription()))
            description.setText(newOrEditedItem.getServiceDescription());

        // Show loading gif if needed and then make a service call to get categories, if needed.
        if (newOrEditedItem.getNonchryslerServiceCategoryMap() == null || newOrEditedItem.getNonchryslerServiceCategoryMap().isEmpty()) {
            // Social state is read fresh from the app's current user and passed along with the
            // other credentials on each request.
            boolean hasSocialState = false;
            if (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState())
                hasSocialState = true;
            // Call to get non-chrysler history for this vehicle.
            FCAVADBClient.getNonChryslerVehicleServiceHistory(environment, getActivity(), getLoggingTag(),
                    currentVehicle.getVIN(), currentUser.getUserId(), currentUser.getVADBOauthCredentials(),
                    hasSocialState, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {
                        @Override
                        public void start() {
                            // The loading gif replaces the list while the request runs.
                            categoriesProgress.setVisibility(View.VISIBLE);
                            categoriesContainer.setVisibility(View.GONE);
                        }

                        @Override
                        public void success(NonChryslerHistoryStatusData result) {
                            categoriesProgress.setVisibility(View.GONE);
                            categoriesContainer.setVisibility(View.VISIBLE);
                            // The map is stored on the item even when it is null; only a non-null
                            // map builds rows.
                            ArrayMap<String, String> serviceCategoryMap = result.getServiceCategoryList().getServiceCategoryMap();
                            newOrEditedItem.setNonchryslerServiceCategoryMap(serviceCategoryMap);
                            // Without a category map there is nothing to list.
                            if (serviceCategoryMap != null)
                                fillCategoriesList();
                        }

                        // On failure no rows are added, so the list shows empty and the item keeps
                        // no category map.
                        @Override
                        public void failure(FCAClientException error) {
                            // Not much to do here.  Stop the progress and show the list.
                            categoriesProgress.setVisibility(View.GONE);
                            categoriesContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void complete() {
                            // Do nothing.
                        }
                    });
        } else {
            // Reached when the map came from the edited item, so no request is made.
            fillCategoriesList();
        }

    }

    /**
     * Returns early when the fragment has no context, because ContextCompat.getColor below needs
     * the activity. The error branch only turns markers on; the else branch clears every marker.
     */
    private void setErrorState() {
        if (getContext() == null) return;

        if (inErrorState) {
            // Show error area and item specific errors.
            pageErrorLayout.setVisibility(View.VISIBLE);
            if (newOrEditedItem.getDate() == null) {
                dateError.setVisibility(View.VISIBLE);
            }
            if (newOrEditedItem.getNonchryslerServicesPerformed() == null || newOrEditedItem.getNonchryslerServicesPerformed().isEmpty()) {
                // The missing-category error is shown by recolouring the requirement text rather
                // than by showing a separate view.
                categoriesRequirementError.setTextColor(ContextCompat.getColor(getActivity(), R.color.maint_history_field_error_text));
            }
        } else {
            // Hide error area and item specific errors.
            pageErrorLayout.setVisibility(View.GONE);
            dateError.setVisibility(View.GONE);
            categoriesRequirementError.setTextColor(ContextCompat.getColor(getActivity(), R.color.maint_history_field_text));
        }
    }

    /**
     * Fill in all the categories list.
     */
    private void fillCategoriesList() {
        // Builds one row per map key in the map's iteration order; the key is what goes into the
        // performed list and the value is the label shown.
        categoriesProgress.setVisibility(View.GONE);
        categoriesContainer.setVisibility(View.VISIBLE);
        // Guarantees a non-null list before contains, add and remove are used below.
        if (newOrEditedItem.getNonchryslerServicesPerformed() == null)
            newOrEditedItem.setNonchryslerServicesPerformed(new ArrayList<String>());
        // Iterate through the items.
        for (final String categoryFinal : newOrEditedItem.getNonchryslerServiceCategoryMap().keySet()) {
            // Inflate the layout for this item.
            LinearLayout categoryLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_maintenance_category_item, categoriesContainer, false);
            // Bottom padding adds the spacing between rows.
            categoryLayout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.maint_history_category_item_spacing));
            // Find the views for this layout.
            final ImageView check = categoryLayout.findViewById(R.id.fragment_maintenance_category_item_check);
            // Show the checkmark if the category is selected.
            check.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.maint_history_category_check_box));
            // The initial check uses an exact, case-sensitive contains, while the tap handler
            // below matches ignoring case.
            if (newOrEditedItem.getNonchryslerServicesPerformed().contains(categoryFinal)) {
                check.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.maint_history_category_check_mark));
            } else {
                check.setImageDrawable(null);
            }
            TextView servicePerformed = (TextView) categoryLayout.findViewById(R.id.fragment_maintenance_category_item_description);
            // The row text is the map value for this key.
            servicePerformed.setText(newOrEditedItem.getNonchryslerServiceCategoryMap().get(categoryFinal));

            categoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Find this category in the selected list, if it's there.
                    int indexInPerformedList = -1;
                    // Scans the whole list and keeps the index of the last case-insensitive match,
                    // so each tap removes at most one entry.
                    for (int i = 0; i < newOrEditedItem.getNonchryslerServicesPerformed().size(); i++) {
                        if (categoryFinal.equalsIgnoreCase(newOrEditedItem.getNonchryslerServicesPerformed().get(i))) {
                            indexInPerformedList = i;
                        }
                    }
                    // If we found this item in the selected list, remove it.
                    if (indexInPerformedList != -1) {
                        // Removal is by int index, not by object; for example with performed [A,
                        // B], tapping A leaves [B] and tapping A again gives [B, A].
                        newOrEditedItem.getNonchryslerServicesPerformed().remove(indexInPerformedList);
                        check.setImageDrawable(null);
                    } else { // Add it.
                        // The map key, not its label, is added to the list.
                        newOrEditedItem.getNonchryslerServicesPerformed().add(categoryFinal);
                        check.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.maint_history_category_check_mark));
                    }
                }
            });
            // The whole row takes the click, not just the check mark.
            categoryLayout.setClickable(true);
            // Add this layout to the container.
            categoriesContainer.addView(categoryLayout);
        }
    }

    /**
     * Records the requested back type and always returns true, so the normal pop is blocked; the
     * real exit happens later through goBack, possibly after a dialog.
     */
    @Override
    public boolean preventFragmentPop(int backType) {
        this.backType = backType;
        tryGoBack();
        return true;
    }

    /**
     * In add mode isItemChangesFound always returns true, so leaving a new record always asks for
     * confirmation first.
     */
    public void tryGoBack() {
        // Update the edited item to make sure we have fresh data.
        updateNewOrEditedItem();
        // Changes ask the user before leaving; with no changes the page exits at once.
        if (isItemChangesFound()) {
            AlertDialogUtil.showDefaultDialog(getActivity(),
                    R.string.maint_history_unsaved_title, R.string.maint_history_unsaved_message,
                    R.string.maint_history_unsaved_leave, R.string.maint_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Confirming leave drops the edits, since goBack never saves.
                            isExiting = true;
                            goBack(false);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            // No edits, so exit without saving.
            goBack(false);
        }
    }

    /**
     * removedItem is true only when coming back from the remove activity; it is forwarded only on
     * the BACK path.
     */
    private void goBack(boolean removedItem) {
        isExiting = true;
        if (backType == GoBackType.BACK) {
            // A new record returns no item and sets goBackImmediately; an edit returns the working
            // copy with the removed flag.
            if (originalItem == null)
                callback.historyAddEditItemOnBack(null, false, false, true);
            else
                callback.historyAddEditItemOnBack(newOrEditedItem, removedItem, false, false);
        } else if (backType == GoBackType.HOME) {
            // HOME skips the item and flags entirely.
            callback.historyAddEditItemOnHome();
        }
    }

    /**
     * Checks if any changes are found between the original and the new/edited item.  Returns true if any
     * are found or if this is a new item.
     */
    private boolean isItemChangesFound() {
        // A null originalItem marks add mode, which always counts as changed.
        if (originalItem == null) {
            // New item.
            return true;
        } else {
            // compareTo works on the full timestamp, so a different time of day alone also counts
            // as a change.
            if (newOrEditedItem.getDate().compareTo(originalItem.getDate()) != 0) {
                return true;
            }
            // The odometer is compared as an int, so a cleared field, stored as 0, differs from
            // any original mileage above zero.
            if (newOrEditedItem.getOdometer() != originalItem.getOdometer()) {
                return true;
            }
            // Strings are compared exactly, so a case change or an extra space counts as an edit.
            if (!newOrEditedItem.getServiceDescription().equals(originalItem.getServiceDescription())) {
                return true;
            }
            if (!newOrEditedItem.getServiceProvider().equals(originalItem.getServiceProvider())) {
                return true;
            }
            if (!newOrEditedItem.getServiceProviderLocation().equals(originalItem.getServiceProviderLocation())) {
                return true;
            }
            // Check the categories selected.  To check this, make one set of the original selected categories
            // and make another set of the new selected categories.  Then check the items in each set.
            HashSet<String> newCategories = new HashSet<>();
            if (newOrEditedItem.getNonchryslerServicesPerformed() != null)
                newCategories.addAll(newOrEditedItem.getNonchryslerServicesPerformed());
            HashSet<String> originalCategories = new HashSet<>();
            if (originalItem.getNonchryslerServicesPerformed() != null)
                originalCategories.addAll(originalItem.getNonchryslerServicesPerformed());
            // The original didn't have this category so there was a change.
            for (String item : newCategories)
                if (!originalCategories.contains(item))
                    return true;
            // The new/edited item doesn't have this category so there was a change.
            for (String item : originalCategories)
                if (!newCategories.contains(item))
                    return true;
        }
        // Every field and every category matched.
        return false;
    }

    /**
     * Try to save changes and exit after updating the new or edited item based on user input.
     */
    private void trySaveAndExit() {
        // Reads the fields into the item itself, like updateNewOrEditedItem, but without the null
        // check on the views.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        // A blank odometer becomes 0, which the environment 3 rule below rejects through the raw
        // text length.
        newOrEditedItem.setOdometer(TextUtils.isEmpty(odometer.getText().toString()) ? 0 : Integer.parseInt(odometer.getText().toString()));
        // Newlines are stripped from the description before it is stored and compared.
        newOrEditedItem.setServiceDescription(Util.removeNewLineCharacter(description.getText().toString()));
        newOrEditedItem.setServiceProvider(provider.getText().toString());
        newOrEditedItem.setServiceProviderLocation(location.getText().toString());

        // Only in edit mode can nothing have changed, and then the page exits without a request.
        if (!isItemChangesFound()) {
            // Nothing changed so just exit because there's nothing to save.
            goBack(false);
        } else {
            // The flag is reset and rebuilt on each attempt, so a corrected form clears earlier
            // errors through setErrorState.
            inErrorState = false;
            if (newOrEditedItem.getDate() == null)
                inErrorState = true;
            // At least one category is required; a null or empty list fails validation.
            if (newOrEditedItem.getNonchryslerServicesPerformed() == null || newOrEditedItem.getNonchryslerServicesPerformed().isEmpty())
                inErrorState = true;
            // In the test environment, don't allow blank fields.
            if (environment == 3) {
                if (TextUtils.isEmpty(newOrEditedItem.getServiceProvider()) || TextUtils.isEmpty(newOrEditedItem.getServiceProviderLocation())
                    || TextUtils.isEmpty(newOrEditedItem.getServiceDescription()) || odometer.getText().length() == 0) {
                    inErrorState = true;
                    Toast.makeText(getActivity(), "In DEV_TEST/TEST all fields must be filled", Toast.LENGTH_SHORT).show();
                }
            }
            // Updates the markers before the dialog so they are visible once it is dismissed.
            setErrorState();
            if (inErrorState) {
                AlertDialogUtil.showDefaultDialog(getActivity(),
                        R.string.maint_history_missing_fields_title, R.string.maint_history_missing_fields_message,
                        R.string.maint_dialog_ok, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Scrolls to the top, where the page error layout sits, before
                                // closing the dialog.
                                scrollView.smoothScrollTo(0, 0);
                                dialog.dismiss();
                            }
                        }, null);
            } else {
                // Save the item to the server.
                boolean hasSocialState = false;
                if (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState())
                    hasSocialState = true;
                // The working copy is converted to the request item only after validation passes.
                NonChryslerHistoryItem nonChryslerItem = newOrEditedItem.createNonChryslerHistoryItem();
                // If the item doesn't have an ID.
                if (TextUtils.isEmpty(newOrEditedItem.getNonChryslerId())) {
                    // Add to the server.
                    FCAVADBClient.addNonChryslerVehicleServiceHistoryItem(environment, getActivity(), getLoggingTag(),
                            currentVehicle.getVIN(), currentUser.getUserId(), nonChryslerItem,
                            currentUser.getVADBOauthCredentials(), hasSocialState, SignInUtil.getEncodedGigyaToken(),
                            SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {
                                @Override
                                public void start() {
                                    // The full-page progress blocks the form while the request is
                                    // in flight.
                                    progress.show();
                                }

                                @Override
                                public void success(NonChryslerHistoryStatusData result) {
                                    // Navigation waits until the progress has finished hiding.
                                    progress.hide(new FullPageBrandedProgress.HideListener() {
                                        @Override
                                        public void onTryHideSuccessful() {
                                            goBack(false);
                                        }
                                    });
                                }
                                @Override
                                public void failure(FCAClientException error) {
                                    // An add failure only offers OK and keeps the user on the page
                                    // with their entries intact.
                                    progress.hide(new FullPageBrandedProgress.HideListener() {
                                        @Override
                                        public void onTryHideSuccessful() {
                                            // Let the user know something failed.
                                            AlertDialogUtil.showDefaultDialog(getActivity(), getString(R.string.maint_history_save_failed_title),
                                                    getString(R.string.maint_history_add_failed_message), getString(R.string.maint_dialog_ok), null,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }, null);
                                        }
                                    });
                                }

                                @Override
                                public void complete() {

                                }
                            });
                } else {
                    // This item has an id so it can be edited.
                    FCAVADBClient.updateNonChryslerVehicleServiceHistoryItem(environment, getActivity(), getLoggingTag(),
                            currentVehicle.getVIN(), currentUser.getUserId(), nonChryslerItem,
                            currentUser.getVADBOauthCredentials(), hasSocialState, SignInUtil.getEncodedGigyaToken(),
                            SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {
                                @Override
                                public void start() {
                                    // Same progress handling as the add path.
                                    progress.show();
                                }

                                @Override
                                public void success(NonChryslerHistoryStatusData result) {
                                    progress.hide(new FullPageBrandedProgress.HideListener() {
                                        @Override
                                        public void onTryHideSuccessful() {
                                            // Passes the working copy back, which goBack sends
                                            // with removed set to false.
                                            goBack(false);
                                        }
                                    });
                                }
                                @Override
                                public void failure(FCAClientException error) {
                                    progress.hide(new FullPageBrandedProgress.HideListener() {
                                        @Override
                                        public void onTryHideSuccessful() {
                                            // Let the user know something failed.
                                            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.maint_history_save_failed_title,
                                                    R.string.maint_history_update_failed_message, R.string.maint_dialog_retry, R.string.maint_dialog_cancel,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            trySaveAndExit();
                                                        }
                                                    }, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                        }
                                    });
                                }

                                @Override
                                public void complete() {

                                }
                            });
                }
            }
        }
    }

    /**
     * Update the new/edited item to reflect what's on the screen.  This is used to sync up what's on the screen to the item so
     * the data for the item is not lost.
     */
    private void updateNewOrEditedItem() {
        // odometer is null until onViewCreated runs, so a back request before then leaves the item
        // unsynced instead of throwing.
        if (odometer != null) {
            String odometerText = odometer.getText().toString();
            // Mirrors the parsing in trySaveAndExit so the change check sees the same values a
            // save would send.
            newOrEditedItem.setOdometer(TextUtils.isEmpty(odometerText) ? 0 : Integer.parseInt(odometerText));
            newOrEditedItem.setServiceDescription(Util.removeNewLineCharacter(description.getText().toString()));
            newOrEditedItem.setServiceProvider(provider.getText().toString());
            newOrEditedItem.setServiceProviderLocation(location.getText().toString());
        }
    }

    /**
     * Try to delete the current item being edited.
     */
    private void deleteCurrentItem() {
        // In case there's an error, don't try to delete an item without an ID.
        if (TextUtils.isEmpty(newOrEditedItem.getNonChryslerId())) {
            // An item with no id cannot be removed, so the tap is logged and ignored.
            log("Cannot delete an item without a service id.");
            return;
        }
        // Go to the page to remove the item.
        Intent removeIntent = new Intent(getActivity(), MaintenanceRecordsActivityRemoveItem.class);
        removeIntent.putExtra("activity_maint_history_remove_item", newOrEditedItem);
        // The result comes back through onActivityResult under the same request code.
        startActivityForResult(removeIntent, MaintenanceRecordsActivityRemoveItem.REQUEST_CODE_REMOVE_HISTORY_ITEM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the remove request exits; a cancelled removal leaves the page
        // open.
        if (requestCode == MaintenanceRecordsActivityRemoveItem.REQUEST_CODE_REMOVE_HISTORY_ITEM && resultCode == Activity.RESULT_OK) {
            goBack(true);
        }
    }

    /**
     * Callback used to leave this page; historyAddEditItemOnBack is called with (null, false,
     * true, false) on a vehicle change, (null, false, false, true) for a new record, and (item,
     * removed, false, false) for an edit.
     */
    public interface Callback {
        /**
         * removed is true only after the remove activity returns OK.
         */
        void historyAddEditItemOnBack(CombinedHistoryItem item, boolean removed, boolean vehicleChanged, boolean goBackImmediately);
        /**
         * Used when the back type recorded by preventFragmentPop is HOME.
         */
        void historyAddEditItemOnHome();
    }
}
