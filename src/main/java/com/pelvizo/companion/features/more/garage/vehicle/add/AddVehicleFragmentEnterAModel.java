/*
 * Lets the user add a vehicle to their garage by choosing a brand icon, then a year and a model
 * taken from a vehicle catalog fetched through the web client. onCreate picks the default brand
 * code and the current user. onViewCreated wires the six brand icons, snapshots the garage's keys
 * into preCompareSet, and requests the catalog unless one is already held. Once the catalog
 * arrives, tweddleResponseReady builds the year list for the selected brand and attaches the
 * selector and Finish listeners. Picking a year fills the model list, and Finish either flags
 * empty fields or calls addVehicleToGarage. On success, getAddedVin compares the garage's keys
 * with the snapshot to find the new VIN, and the host activity is replaced by one of three
 * "vehicle found" screens.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.moparwebclient.PelvizoWebAsyncCallback;
import com.obdaren.moparwebclient.PelvizoWebClient;
import com.obdaren.moparwebclient.data.VehicleCatalog;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityNoOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityVinOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityYMM;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.views.BrandedSelectionIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the callback for its own catalog request; start, success, failure and complete below
 * receive that request's progress.
 */
public class AddVehicleFragmentEnterAModel extends PelvizoFragment implements PelvizoWebAsyncCallback<VehicleCatalog, Exception> {

    private View mRoot;

    private BrandedSelectionIconButton alphaRomeoIcon;
    private BrandedSelectionIconButton chryslerIcon;
    private BrandedSelectionIconButton dodgeIcon;
    private BrandedSelectionIconButton fiatIcon;
    private BrandedSelectionIconButton jeepIcon;
    private BrandedSelectionIconButton ramIcon;
    private UnbrandedEditTextSelector yearSelector, modelSelector;
    private CallToActionButton finishButton;
    /**
     * Backing lists for the two list dialogs; a dialog's click index is read back from the same
     * list, so its order must match the options array the dialog was built from.
     */
    private List<String> yearsOptions, modelsOptions;
    /**
     * Stays null until success stores a response; because it is a field, a recreated view reuses
     * it instead of fetching again.
     */
    private VehicleCatalog vehicleCatalog;
    /**
     * The most recently shown list dialog, kept so the item listeners can dismiss it.
     */
    private AlertDialog alertDialog;
    UserManagerInterface currentUser;
    private int defaultSelectedBrand;
    private int currentlySelectedBrand;
    /**
     * View id of the highlighted brand icon, used to deselect that icon before another one is
     * selected.
     */
    private int currentlySelectedBrandViewID;
    /**
     * Gates updateColors so that fields are marked as errors only after the first Finish attempt.
     */
    private boolean finishButtonClicked;
    /**
     * Garage keys captured before adding; getAddedVin subtracts them from the keys present
     * afterwards.
     */
    Set<String> preCompareSet;

    public AddVehicleFragmentEnterAModel() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preCompareSet = new HashSet<>();

        // A flavor brand of 0 falls back to code 1, the Chrysler icon's code in handleIconStyle;
        // for example, flavor 4 makes code 4, the Jeep icon, start selected.
        if (PelvizoApp.getInstance().getAppFlavorBrand() == 0) {
            defaultSelectedBrand = 1;
        }else {
            defaultSelectedBrand = PelvizoApp.getInstance().getAppFlavorBrand();
        }

        currentUser = PelvizoApp.getInstance().getCurrentUser();

    }

    @Override
    public void onStop() {
        // Cancels in-flight web and user requests registered under this fragment's logging tag, so
        // their callbacks do not touch a stopped fragment.
        PelvizoWebClient.cancelAllRequests(getActivity(), getLoggingTag());
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_add_vehicle_enter_a_model, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        alphaRomeoIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.addVehicleModelAlphaRomeo);
        chryslerIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.addVehicleModelChrysler);
        dodgeIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.addVehicleModelDodge);
        fiatIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.addVehicleModelFiat);
        jeepIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.addVehicleModelJeep);
        ramIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.addVehicleModelRam);
        yearSelector = (UnbrandedEditTextSelector) mRoot.findViewById(R.id.addVehicleStepOneYear);
        modelSelector = (UnbrandedEditTextSelector) mRoot.findViewById(R.id.addVehicleStepOneModel);
        finishButton = (CallToActionButton) mRoot.findViewById(R.id.callToActionButton);

        // Must run before tweddleResponseReady, because it sets currentlySelectedBrand, which the
        // year list is built from.
        handleIconStyle();


        // A null garage leaves the snapshot empty.
        Map<String, VehicleManagerInterface> garage = currentUser.getGarage();
        if (garage != null) {
            Set<String> garageKeys = garage.keySet();
            preCompareSet.addAll(garageKeys);
        }
        yearSelector.setHintText("Year");
        yearSelector.setIconButtonDrawable(R.drawable.more_selector_dropdown_icon);
        modelSelector.setHintText("Model");
        modelSelector.setIconButtonDrawable(R.drawable.more_selector_dropdown_icon);
        // The model selector stays disabled until a year is picked, since the model list depends
        // on the year.
        modelSelector.setEnabled(false);

        finishButton.setButtonText("Finish");

        //make api call to get data to be tweddled to make our selection lists

        if (vehicleCatalog == null) {
            // This fragment is passed as the callback, so the response arrives in start, success
            // or failure below.
            PelvizoWebClient.getVehicleCatalog(getActivity(), getLoggingTag(), true, this);
        }else {
            // A catalog kept from an earlier view is reused directly, without a progress screen.
            tweddleResponseReady();
        }

    }

    /**
     * Attaches the Finish and selector listeners only here, so those controls do nothing until a
     * catalog is available; the year list is filled for whichever brand is selected at that
     * moment.
     */
    private void tweddleResponseReady() {
        yearsOptions = new ArrayList<>();
        modelsOptions = new ArrayList<>();

        finishButton.setOnClickListener(finishBtnListener);

        setYearsOfBrand(currentlySelectedBrand);

        yearSelector.setOnClickListener(yearListener);
        modelSelector.setOnClickListener(modelListener);
    }

    private View.OnClickListener romeoSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Clicking the brand that is already selected does nothing. Otherwise the year and
            // model are cleared, the old icon is deselected through the stored view id before that
            // id is overwritten, and the years are rebuilt for brand code 2.
            if (currentlySelectedBrand != 2){
                resetModelYearSelections();

                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                alphaRomeoIcon.setSelected(true);

                currentlySelectedBrand = 2;
                currentlySelectedBrandViewID = R.id.addVehicleModelAlphaRomeo;
                setYearsOfBrand(2);
            }

        }
    };

    private View.OnClickListener chryslerSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Same switch sequence as the Alfa Romeo listener, for brand code 1.
            if (currentlySelectedBrand != 1){
                resetModelYearSelections();

                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                chryslerIcon.setSelected(true);

                currentlySelectedBrand = 1;
                currentlySelectedBrandViewID = R.id.addVehicleModelChrysler;
                setYearsOfBrand(1);
            }
        }
    };

    private View.OnClickListener dodgeSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Same switch sequence, for brand code 6.
            if (currentlySelectedBrand != 6){
                resetModelYearSelections();

                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                dodgeIcon.setSelected(true);

                currentlySelectedBrand = 6;
                currentlySelectedBrandViewID = R.id.addVehicleModelDodge;
                setYearsOfBrand(6);
            }

        }
    };

    private View.OnClickListener fiatSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Same switch sequence, for brand code 3.
            if (currentlySelectedBrand != 3){
                resetModelYearSelections();

                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                fiatIcon.setSelected(true);

                currentlySelectedBrand = 3;
                currentlySelectedBrandViewID = R.id.addVehicleModelFiat;
                setYearsOfBrand(3);
            }

        }
    };

    private View.OnClickListener jeepSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Same switch sequence, for brand code 4.
            if (currentlySelectedBrand != 4){
                resetModelYearSelections();

                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                jeepIcon.setSelected(true);

                currentlySelectedBrand = 4;
                currentlySelectedBrandViewID = R.id.addVehicleModelJeep;
                setYearsOfBrand(4);

            }
        }
    };

    private View.OnClickListener ramSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Same switch sequence, for brand code 5.
            if (currentlySelectedBrand != 5){
                resetModelYearSelections();

                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                ramIcon.setSelected(true);

                currentlySelectedBrand = 5;
                currentlySelectedBrandViewID = R.id.addVehicleModelRam;

                setYearsOfBrand(5);

            }
        }
    };

    private View.OnClickListener yearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSubsectionDialog(true);
        }
    };

    private View.OnClickListener modelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSubsectionDialog(false);
        }
    };

    private View.OnClickListener finishBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The flag is set before updateColors, so this first click already highlights any
            // empty field.
            finishButtonClicked = true;
            updateColors();

            String year = yearSelector.getEditText().getText().toString();
            String model = modelSelector.getEditText().getText().toString();

            // An empty year or model shows the warning container in the host activity's layout,
            // looked up there rather than in mRoot; the null checks skip each step when that view
            // is absent.
            if (TextUtils.isEmpty(year) || TextUtils.isEmpty(model)) {

                LinearLayout warningView = (LinearLayout) getActivity().findViewById(R.id.add_vehicle_ymm_warning_container);
                if (warningView != null) {
                    warningView.setVisibility(View.VISIBLE);
                }

                final ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.nonvin_data_scroll_view);
                if (scrollView != null) {
                    // Posting defers the scroll until after layout, so the scroll range includes
                    // the warning that was just made visible.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });

                }

            }else {
                // The brand code comes from brandConverterHelper, and addCallback handles progress
                // and the result.
                currentUser.addVehicleToGarage(getLoggingTag(), year, model, brandConverterHelper(), addCallback);

            }

        }
    };

    private View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            alertDialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener yearsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int whichButton) {
            // whichButton indexes yearsOptions in the same order as the options array built in
            // showYearsDialog. The models are loaded for that year and for the brand's display
            // name before the model selector is enabled.
            setModelsByYear(yearsOptions.get(whichButton), FCABrandTools.getBrandTweddleDisplayName(PelvizoApp.getInstance(), currentlySelectedBrand));
            yearSelector.getEditText().setText(yearsOptions.get(whichButton));
            yearSelector.setHintText("");
            modelSelector.setOnClickListener(modelListener);
            modelSelector.setEnabled(true);

            alertDialog.dismiss();
            updateColors();

        }
    };

    private DialogInterface.OnClickListener modelsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int whichButton) {
            // whichButton indexes modelsOptions, matching the array built in showModelDialog.
            modelSelector.getEditText().setText(modelsOptions.get(whichButton));
            modelSelector.setHintText("");
            alertDialog.dismiss();
            updateColors();
        }
    };

    /**
     * Gives an icon its brand code and drawable. Only the icon whose code equals
     * defaultSelectedBrand becomes the current selection; for example, with default 6 the Dodge
     * icon is selected and its id is stored.
     */
    private void iconAssignmentHelper(BrandedSelectionIconButton brandedSelectionIconButton, int brand) {
        brandedSelectionIconButton.setBrand(brand);
        brandedSelectionIconButton.setIcon(BrandUtil.getBrandIconDrawable(brand));

        if (defaultSelectedBrand == brand) {
            currentlySelectedBrand = brand;
            currentlySelectedBrandViewID = brandedSelectionIconButton.getId();
            brandedSelectionIconButton.setSelected(true);
        }else {
            brandedSelectionIconButton.setSelected(false);
        }

    }

    /**
     * Brand codes used throughout: 1 Chrysler, 2 Alfa Romeo, 3 Fiat, 4 Jeep, 5 Ram, 6 Dodge; the
     * click listeners rely on the same codes.
     */
    private void handleIconStyle() {
        iconAssignmentHelper(alphaRomeoIcon, 2);
        iconAssignmentHelper(chryslerIcon, 1);
        iconAssignmentHelper(dodgeIcon, 6);
        iconAssignmentHelper(fiatIcon, 3);
        iconAssignmentHelper(jeepIcon, 4);
        iconAssignmentHelper(ramIcon, 5);

        alphaRomeoIcon.setOnClickListener(romeoSelected);
        chryslerIcon.setOnClickListener(chryslerSelected);
        dodgeIcon.setOnClickListener(dodgeSelected);
        fiatIcon.setOnClickListener(fiatSelected);
        jeepIcon.setOnClickListener(jeepSelected);
        ramIcon.setOnClickListener(ramSelected);
    }

    /**
     * After a Finish attempt, each selector's error state follows whether its text is empty, so
     * the dialog listeners call this to clear an error as soon as a field is filled.
     */
    private void updateColors() {

        if (finishButtonClicked) {
            String year = yearSelector.getEditText().getText().toString();
            String model = modelSelector.getEditText().getText().toString();

            yearSelector.setErrorState(TextUtils.isEmpty(year), R.color.maint_history_field_text);
            modelSelector.setErrorState(TextUtils.isEmpty(model), R.color.maint_history_field_text);
        }

    }

    /**
     * Refills the existing list in place rather than replacing the instance.
     */
    private void setYearsOfBrand(int brand) {
        if (yearsOptions == null) {
            yearsOptions = new ArrayList<>();
        }else {
            yearsOptions.clear();
        }

        yearsOptions.addAll(getYearsOfBrand(brand));
    }

    /**
     * Returns an empty list while there is no catalog. For each year in the catalog, the year is
     * added when one of that year's brand keys equals the brand's display name, ignoring case. The
     * list is then reversed; an iteration order of 2018, 2019, 2020 yields 2020, 2019, 2018.
     */
    private List<String> getYearsOfBrand(int brand) {

        List<String> list = new ArrayList<>();

        if (vehicleCatalog == null) {
            return list;
        }

        String brandString = FCABrandTools.getBrandTweddleDisplayName(PelvizoApp.getInstance(), brand);

        for (Map.Entry<String, VehicleCatalog.Brands> yearEntry : vehicleCatalog.getYearsMap().entrySet()) {
            for (Map.Entry<String, VehicleCatalog.Models> yearBrandEntry: yearEntry.getValue().getMap().entrySet()) {
                if (yearBrandEntry.getKey().toString().equalsIgnoreCase(brandString)) {
                    list.add(yearEntry.getKey().toString());
                }
            }
        }

        Collections.reverse(list);

        return list;
    }

    private void setModelsByYear(String year, String brand) {
        List<String> list = new ArrayList<>();
        // Looks up the year, then the brand key by exact match, and takes the key set of that
        // brand's model map as the model names.
        list.addAll(vehicleCatalog.getYearsMap().get(year).getMap().get(brand).getMap().keySet());

        // Cleared and refilled in place, so the list the model dialog reads always matches the
        // chosen year.
        modelsOptions.clear();
        modelsOptions.addAll(list);

    }

    /**
     * Restores both selectors to their hint-only state and disables the model selector again until
     * a new year is picked.
     */
    private void resetModelYearSelections() {
        yearSelector.getEditText().setText("");
        yearSelector.setHintText("Year");

        modelSelector.getEditText().setText("");
        modelSelector.setHintText("Model");
        modelSelector.setEnabled(false);

    }

    @Override
    public void start() {
        // Shows the full-page progress while the catalog loads.
        pelvizoFragmentCallback.showFullPageProgress();
    }

    @Override
    public void success(VehicleCatalog response) {
        vehicleCatalog = response;
        // The catalog is stored right away, but the option lists are built only after the progress
        // view finishes hiding.
        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
            @Override
            public void onTryHideSuccessful() {
                //once we get the catalog, build the option lists used by the years and models sections
                tweddleResponseReady();

            }
        });

    }

    @Override
    public void failure(Exception error) {
        // The network error dialog appears only once the hide succeeds.
        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
            @Override
            public void onTryHideSuccessful() {
                AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
            }
        });
    }

    @Override
    public void complete() {

    }

    private void showSubsectionDialog(boolean forYear) {
        if (forYear) {
            showYearsDialog();
        }else {
            showModelDialog();
        }
    }

    /**
     * Receives the result of addVehicleToGarage started by the Finish button.
     */
    private PelvizoAsyncCallback addCallback = new PelvizoAsyncCallback() {
        @Override
        public void start() {
            pelvizoFragmentCallback.showFullPageProgress();
        }

        @Override
        public void success(Object responseObject) {
            // Finds which garage key is new by comparing it with the snapshot taken in
            // onViewCreated.
            String vinUsed = getAddedVin();

            if (vinUsed != null) {
                handleWhichVehicleFoundPage(vinUsed);

                ArrayMap<String, String> data = new ArrayMap<>();
                data.put("addVehicle", "default");
                data.put("addVehicleBy", "ymm");
                // The analytics payload records the add method as year/make/model and includes all
                // of the user's vehicles.
                data.put("carParc", AnalyticsUtil.getAllVehicles(PelvizoApp.getInstance().getCurrentUser()));

                AnalyticsUtil.adobeTrackAction("addVehicle", data);

            }else {
                // If no new key is found, the progress is hidden and the user stays on this
                // screen.
                pelvizoFragmentCallback.hideFullPageProgress(null);
            }

        }

        @Override
        public void failure(Object error) {
            // The error is shown only if the hide animation completes.
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    // Show error if hide animation worked.
                    AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                }
            });

        }

        @Override
        public void complete() {
        }
    };

    /**
     * Returns the VIN key added since the snapshot, or null. A garage with exactly one key returns
     * that key. Otherwise the keys are copied and the snapshot is removed from the copy. For
     * example, before {A,B} and after {A,B,C} leaves {C}, so C is returned.
     */
    private String getAddedVin() {
        String added = null;

        Map<String, VehicleManagerInterface> garage = currentUser.getGarage();
        if (garage.keySet().size() == 1) {
            added = garage.keySet().iterator().next();
        }else {
            Set<String> afterSet = garage.keySet();

            Set<String> compareResult = new HashSet<>();
            compareResult.addAll(afterSet);

            // removeAll returns true only when something was removed, so with an empty snapshot
            // and a garage of two or more keys the result stays null.
            if (compareResult.removeAll(preCompareSet)) {
                if (compareResult.size() >= 1 ){
                    added = compareResult.iterator().next();
                }
            }
        }

        return added;
    }

    private void handleWhichVehicleFoundPage(String newVIN) {
        VehicleManagerInterface activeVehicleManager = PelvizoApp.getInstance().getCurrentUser().getGarage().get(newVIN);

        // The new vehicle becomes the selected one before its found screen opens.
        currentUser.switchCurrentlySelectedVehicleTo(newVIN);

        if (activeVehicleManager != null) {
            Intent intent = null;
            // Non-VIN vehicles go to the YMM screen, owned VIN vehicles to the owner screen, and
            // VIN vehicles without an owner to the no-owner screen.
            if (!activeVehicleManager.isValidVINVehicle()) {
                intent = new Intent(getActivity(), AddVehicleFoundActivityYMM.class);

            }else if (activeVehicleManager.isOwnedVehicle()) {
                intent = new Intent(getActivity(), AddVehicleFoundActivityVinOwner.class);

            }else if (activeVehicleManager.isValidVINVehicle() && !activeVehicleManager.isOwnedVehicle()) {
                intent = new Intent(getActivity(), AddVehicleFoundActivityNoOwner.class);

            }

            if (intent == null) {
                return;
            }

            // The target screen receives the VIN under "vin_key", and the host activity is
            // finished so going back does not return to this form.
            intent.putExtra("vin_key", newVIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            getActivity().finish();

        }

    }

    private void showYearsDialog() {

        Button dismissDialogButton = (Button) getActivity().getLayoutInflater().inflate(R.layout.dialog_vehicle_dismiss_button, null)
                .findViewById(R.id.vehicle_dialog_dismiss_button);
        dismissDialogButton.setOnClickListener(dismissDialogListener);

        // Arrays.copyOf with String[].class turns the Object[] from toArray into a String[] in the
        // same order, so dialog indices map back to yearsOptions.
        Object[] array = yearsOptions.toArray();
        String[] options = Arrays.copyOf(array, array.length, String[].class);

        // The negative button only dismisses; an item click goes to yearsListViewListener.
        alertDialog = AlertDialogUtil.showListDialog(getActivity(),
                R.string.more_add_vehicle_select_year_title,
                options,
                R.string.maint_dialog_cancel,
                yearsListViewListener,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void showModelDialog() {
        Button dismissDialogButton = (Button) getActivity().getLayoutInflater().inflate(R.layout.dialog_vehicle_dismiss_button, null)
                .findViewById(R.id.vehicle_dialog_dismiss_button);
        dismissDialogButton.setOnClickListener(dismissDialogListener);

        // Same conversion as in showYearsDialog; indices map back to modelsOptions.
        Object[] array = modelsOptions.toArray();
        String[] options = Arrays.copyOf(array, array.length, String[].class);

        alertDialog = AlertDialogUtil.showListDialog(getActivity(),
                R.string.more_add_vehicle_select_model_title,
                options,
                R.string.maint_dialog_cancel,
                modelsListViewListener,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Passes codes 1 through 6 through unchanged; any other value, such as 0 when no icon matched
     * the default brand, becomes 1.
     */
    private int brandConverterHelper() {
        switch (currentlySelectedBrand) {
            case 1:
                return 1;

            case 6:
                return 6;

            case 3:
                return 3;

            case 4:
                return 4;

            case 5:
                return 5;

            case 2:
                return 2;

            default:
                return 1;
        }
    }
}
