/*
 * Drives a vehicle picker where the user picks a brand icon, then a year, then a model, and hands
 * the result to a host tab. Once the view exists, a manufacturer request runs; its success wires
 * up the icons and selectors, keeps only five named manufacturers, resolves the selected brand's
 * manufacturer id and requests that brand's years. Picking a year from a list dialog enables the
 * model selector and requests models for that manufacturer and year, and picking another brand
 * clears both and requests years again. The selected brand value, its icon view id, the
 * manufacturer id and the year and model string lists are shared by all these callbacks. The next
 * button checks that all three values are present, then stores them on the host interface and
 * opens the next step through Callback, or else shows an error block.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.Manufacturer;
import com.obdaren.fcaclient.data.oss.ManufacturerResponseModel;
import com.obdaren.fcaclient.data.oss.Model;
import com.obdaren.fcaclient.data.oss.ModelsResponseModel;
import com.obdaren.fcaclient.data.oss.Year;
import com.obdaren.fcaclient.data.oss.YearsResponseModel;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.BrandedSelectionIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OssSelectVehicleYMMFragment extends OssMainFragment {
    private FCAOSSClient mFCAOSSClient;
    private View mRoot;
    private BrandedSelectionIconButton chryslerIcon;
    private BrandedSelectionIconButton dodgeIcon;
    private BrandedSelectionIconButton fiatIcon;
    private BrandedSelectionIconButton jeepIcon;
    private BrandedSelectionIconButton ramIcon;
    private UnbrandedEditTextSelector yearSelector;
    private UnbrandedEditTextSelector modelSelector;
    private CallToActionButton mBtnNext;
    /**
     * Brand value of the highlighted icon, one of 1, 3, 4, 5 or 6 once an icon is selected; it
     * feeds getManufacturerId and the display-name lookup in the next button.
     */
    private int currentlySelectedBrand;
    /**
     * View id of the highlighted icon, kept so a brand listener can deselect the old icon without
     * knowing which one it was.
     */
    private int currentlySelectedBrandViewID;
    private int defaultSelectedBrand;
    /**
     * Stays false until the next button is pressed, so updateColors shows no error state before
     * the first attempt.
     */
    private boolean finishButtonClicked;
    private PelvizoApp pelvizoApp;
    /**
     * Manufacturer id from the filtered manufacturer list for the current brand, or 0 when no
     * manufacturer name matches; getModels reads this field rather than taking it as an argument.
     */
    private int mManufacturerId;
    private ArrayList<Manufacturer> mManufacturerList;
    private ScrollView scrollView;
    private LinearLayout errorContainer;
    /**
     * Year names from the last years response, in response order; the same list object is cleared
     * and refilled, and showYearsDialog copies it to an array each time.
     */
    private List<String> mYearList;
    private List<String> mModelList;
    /**
     * On a real brand change, the year and model text are cleared first so no value from the old
     * brand survives. The previous icon is then deselected through its stored view id, and both
     * fields are updated before the new manufacturer id is looked up and its years are requested.
     * Clicking the icon that is already selected does nothing.
     */
    private View.OnClickListener chryslerSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentlySelectedBrand != 1) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                chryslerIcon.setSelected(true);
                currentlySelectedBrand = 1;
                currentlySelectedBrandViewID = R.id.chrysler_icon;
                mManufacturerId = getManufacturerId(1);
                getYear(mManufacturerId);
            }
        }
    };
    /**
     * Same sequence as the first brand listener, for brand value 6 and its icon.
     */
    private View.OnClickListener dodgeSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentlySelectedBrand != 6) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                dodgeIcon.setSelected(true);
                currentlySelectedBrand = 6;
                currentlySelectedBrandViewID = R.id.dodge_icon;
                mManufacturerId = getManufacturerId(6);
                getYear(mManufacturerId);
            }
        }
    };
    private View.OnClickListener fiatSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentlySelectedBrand != 3) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                fiatIcon.setSelected(true);
                currentlySelectedBrand = 3;
                currentlySelectedBrandViewID = R.id.fiat_icon;
                mManufacturerId = getManufacturerId(3);
                getYear(mManufacturerId);
            }
        }
    };
    private View.OnClickListener jeepSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentlySelectedBrand != 4) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                jeepIcon.setSelected(true);
                currentlySelectedBrand = 4;
                currentlySelectedBrandViewID = R.id.jeep_icon;
                mManufacturerId = getManufacturerId(4);
                getYear(mManufacturerId);
            }
        }
    };
    private View.OnClickListener ramSelected = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentlySelectedBrand != 5) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                ramIcon.setSelected(true);
                currentlySelectedBrand = 5;
                currentlySelectedBrandViewID = R.id.ram_icon;
                mManufacturerId = getManufacturerId(5);
                getYear(mManufacturerId);
            }
        }
    };
    /**
     * Holds whichever list dialog was shown last, so the item listeners and dismissDialogListener
     * close that one.
     */
    private AlertDialog alertDialog;
    private View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            alertDialog.dismiss();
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
    /**
     * Runs when a year row is tapped. The row index picks the same position in mYearList, since
     * the dialog array was copied from that list. The model selector is enabled only now, its old
     * text is cleared, and models are requested for the parsed year, so a row "2020" becomes the
     * int 2020.
     */
    private DialogInterface.OnClickListener yearsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int listViewIndex) {
            yearSelector.getEditText().setText(mYearList.get(listViewIndex));
            yearSelector.setHintText("");
            modelSelector.setOnClickListener(modelListener);
            modelSelector.setEnabled(true);
            alertDialog.dismiss();
            updateColors();

            modelSelector.getEditText().setText("");
            modelSelector.setHintText("Model");
            getModels(Integer.valueOf(mYearList.get(listViewIndex)));
        }
    };
    /**
     * Fills the model field from mModelList at the tapped index, which matches the sorted array
     * the dialog was built from.
     */
    private DialogInterface.OnClickListener modelsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int listViewIndex) {
            modelSelector.getEditText().setText(mModelList.get(listViewIndex));
            modelSelector.setHintText("");
            alertDialog.dismiss();
            updateColors();
        }
    };
    private Callback mCallback;
    /**
     * The flag is set before updateColors so the empty-field highlighting applies from this press
     * on. If the brand display name, the year or the model is empty, nothing is stored and the
     * error container is shown instead. The scroll is posted so that fullScroll runs after the
     * container's new visibility has been laid out, which brings the error into view.
     */
    private View.OnClickListener nextBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finishButtonClicked = true;
            updateColors();
            String brandName = FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), currentlySelectedBrand);
            String year = yearSelector.getEditText().getText().toString();
            String model = modelSelector.getEditText().getText().toString();

            if (brandName.length() > 0 && year.length() > 0 && model.length() > 0) {
                // The host keeps both the manufacturer id and the brand value with the year and
                // model, and the detail flag set next lets setup restore these on a later visit.
                mOssHostInterface.setSelectVehicleYMMManufacturerYearModel(mManufacturerId, brandName, year, model,
                        currentlySelectedBrand);
                mOssHostInterface.setSelectedVehicleYMMDetailSet(true);
                mCallback.openTransDriveEngineFragment(brandName, year, model);
            } else {
                if (errorContainer != null) {
                    errorContainer.setVisibility(View.VISIBLE);
                }
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        }
    };

    @Override
    protected OssSelectVehicleYMMFragment newInstance() {
        return new OssSelectVehicleYMMFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        mFCAOSSClient = FCAOSSClient.getInstance();
        // Tab index 6 of the activity must implement Callback, or this cast throws
        // ClassCastException.
        mCallback = (Callback) activity.getTabs().get(6);
        // Brands 0 and 2 have no selectable icon here, so fall back to the first brand
        if (PelvizoApp.getInstance().getAppFlavorBrand() != 0
                && PelvizoApp.getInstance().getAppFlavorBrand() != 2) {
            // For example, a flavor brand of 4 makes 4 the default, while a flavor brand of 2
            // falls back to 1.
            defaultSelectedBrand = PelvizoApp.getInstance().getAppFlavorBrand();
        } else {
            defaultSelectedBrand = 1;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_oss_select_vehicle_ymm, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_schedule_service_toolbar_title), getString(R.string.oss_schedule_service_toolbar_description), true);
        // The close icon clears the saved-detail flag, so a later visit starts in the empty state
        // in setup instead of restoring values.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.oss_toolbar_close_description), getContext().getResources().getDrawable(R.drawable.oss_toolbar_close_icon),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mOssHostInterface.setSelectedVehicleYMMDetailSet(false);
                        pelvizoFragmentCallback.goBack();
                    }
                });
        // The request is asynchronous, and its success runs setup, which dereferences the icon,
        // selector, button and error fields; those fields must be assigned by the time success
        // runs.
        getManufacturers();
        chryslerIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.chrysler_icon);
        dodgeIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.dodge_icon);
        fiatIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.fiat_icon);
        jeepIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.jeep_icon);
        ramIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.ram_icon);
        yearSelector = (UnbrandedEditTextSelector) mRoot.findViewById(R.id.year_selector);
        modelSelector = (UnbrandedEditTextSelector) mRoot.findViewById(R.id.model_selector);
        mBtnNext = (CallToActionButton) mRoot.findViewById(R.id.btn_next_rooted_device);
        mBtnNext.setPageName(getString(R.string.oss_schedule_service_toolbar_title));
        errorContainer = (LinearLayout) mRoot.findViewById(R.id.error_container);
        scrollView = (ScrollView) mRoot.findViewById(R.id.scroll_view);
    }

    /**
     * Restored and fresh states differ only in the selector text and whether the model selector
     * starts enabled. In the restored path defaultSelectedBrand is replaced before
     * iconAssignmentHelper runs, so the saved brand's icon is highlighted rather than the flavor
     * default. The year and model lists are created at the end, so the request callbacks that
     * clear and refill them need setup to have run first.
     */
    private void setup() {
        if (mOssHostInterface.getSelectedVehicleYMMDetails()) {
            defaultSelectedBrand = mOssHostInterface.getYMMBrand();
            yearSelector.getEditText().setText(mOssHostInterface.getYMMYear());
            yearSelector.setHintText("");
            modelSelector.setOnClickListener(modelListener);
            modelSelector.setEnabled(true);
            modelSelector.getEditText().setText(mOssHostInterface.getYMMModel());
            modelSelector.setHintText("");
            updateColors();
        } else {
            yearSelector.setHintText("Year");
            modelSelector.setHintText("Model");
            // With no saved values, models cannot be picked until a year is chosen, which is what
            // enables this selector.
            modelSelector.setEnabled(false);
        }
        yearSelector.setIconButtonDrawable(R.drawable.more_selector_dropdown_icon);
        modelSelector.setIconButtonDrawable(R.drawable.more_selector_dropdown_icon);
        iconAssignmentHelper(chryslerIcon, 1);
        iconAssignmentHelper(dodgeIcon, 6);
        iconAssignmentHelper(fiatIcon, 3);
        iconAssignmentHelper(jeepIcon, 4);
        iconAssignmentHelper(ramIcon, 5);
        chryslerIcon.setOnClickListener(chryslerSelected);
        dodgeIcon.setOnClickListener(dodgeSelected);
        fiatIcon.setOnClickListener(fiatSelected);
        jeepIcon.setOnClickListener(jeepSelected);
        ramIcon.setOnClickListener(ramSelected);
        mBtnNext.setOnClickListener(nextBtnListener);
        yearSelector.setOnClickListener(yearListener);
        mYearList = new ArrayList<>();
        mModelList = new ArrayList<>();
    }

    /**
     * Each empty field gets the error state, and a filled one loses it, but only after the next
     * button has been pressed once.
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
     * Gives the button its brand value and icon, and highlights it only when it matches
     * defaultSelectedBrand. If the default matches none of the five values passed in setup, no
     * icon is highlighted and currentlySelectedBrand keeps whatever value it had.
     */
    private void iconAssignmentHelper(BrandedSelectionIconButton brandedButton, int brandValue) {
        brandedButton.setBrand(brandValue);
        brandedButton.setIcon(BrandUtil.getBrandIconDrawable(brandValue));

        if (defaultSelectedBrand == brandValue) {
            currentlySelectedBrand = brandValue;
            currentlySelectedBrandViewID = brandedButton.getId();
            brandedButton.setSelected(true);
        } else {
            brandedButton.setSelected(false);
        }
    }

    /**
     * Clears the text and restores the hints on both selectors, and disables the model selector so
     * a model cannot be chosen before a year for the new brand.
     */
    private void resetModelYearSelections() {
        yearSelector.getEditText().setText("");
        yearSelector.setHintText("Year");
        modelSelector.getEditText().setText("");
        modelSelector.setHintText("Model");
        modelSelector.setEnabled(false);
    }

    private void showSubsectionDialog(boolean showYearDialog) {
        if (showYearDialog) {
            showYearsDialog();
        } else {
            showModelDialog();
        }
    }

    private void showYearsDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_vehicle_dismiss_button, null);
        Button btnCancel = (Button) v.findViewById(R.id.close);
        btnCancel.setOnClickListener(dismissDialogListener);

        // Arrays.copyOf with String[].class turns the Object array from toArray into a String
        // array of the same length, so a list "2021","2022" becomes a two-element String array in
        // the same order.
        String[] yearsArray = Arrays.copyOf(mYearList.toArray(), mYearList.toArray().length, String[].class);
        // The returned dialog is stored so yearsListViewListener can dismiss it after a row is
        // chosen; the cancel button closes it through its own listener.
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.more_add_vehicle_select_year_title, yearsArray,
                R.string.maint_dialog_cancel, yearsListViewListener, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    private void showModelDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_vehicle_dismiss_button, null);
        Button btnCancel = (Button) v.findViewById(R.id.close);
        btnCancel.setOnClickListener(dismissDialogListener);

        // Copies the sorted model list into a String array in the same order, keeping dialog rows
        // aligned with mModelList indexes.
        String[] modelsArray = Arrays.copyOf(mModelList.toArray(), mModelList.toArray().length, String[].class);
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.more_add_vehicle_select_model_title, modelsArray,
                R.string.maint_dialog_cancel, modelsListViewListener, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    @Override
    public void onStop() {
        // Cancels the client's pending requests for this context when the fragment stops, so their
        // callbacks do not touch the views afterwards.
        mFCAOSSClient.cancelAllRequests(getContext());
        super.onStop();
    }

    private void getManufacturers() {
        // The request is scoped by the favorite dealer's id and pilot flag, as are the year and
        // model requests.
        mFCAOSSClient.getManufacturer(
                pelvizoApp.getFCAEnvironment(),
                getContext(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                new FCAAsyncCallback<ManufacturerResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(ManufacturerResponseModel manufacturerResponseModel) {
                        // setup() must run before prepareManufacturerList. It sets
                        // currentlySelectedBrand through iconAssignmentHelper, which line 413
                        // reads, and it creates mYearList and mModelList, which the year and model
                        // callbacks clear and refill. When the manufacturer request fails, setup()
                        // never runs, so no listeners are attached and an error says so.
                        setup();
                        prepareManufacturerList(manufacturerResponseModel);
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        // Only the generic error is shown; setup is never reached on this path, so
                        // the icons and selectors keep no listeners.
                        pelvizoFragmentCallback.hideFullPageProgress();
                        mOssHostInterface.showGenericErrorMessage(null);
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });

    }

    /**
     * A manufacturer is kept only when its name equals one of the five names in any letter case;
     * all others are dropped, so getManufacturerId can only resolve those five. The id for the
     * brand set by setup is then resolved and its years requested.
     */
    private void prepareManufacturerList(ManufacturerResponseModel manufacturerResponse) {
        mManufacturerList = new ArrayList<>();
        for (Manufacturer manufacturer : manufacturerResponse.manufacturers) {
            if (manufacturer.name.equalsIgnoreCase("CHRYSLER")
                    || manufacturer.name.equalsIgnoreCase("DODGE")
                    || manufacturer.name.equalsIgnoreCase("FIAT")
                    || manufacturer.name.equalsIgnoreCase("JEEP")
                    || manufacturer.name.equalsIgnoreCase("RAM")
                    ) {
                mManufacturerList.add(manufacturer);
            }
        }
        mManufacturerId = getManufacturerId(currentlySelectedBrand);
        getYear(mManufacturerId);
        // When a saved selection is restored, its models are requested once the manufacturer id
        // has been set from the restored brand.
        if (mOssHostInterface.getSelectedVehicleYMMDetails()) {
            // The saved year string is parsed to an int, so a saved "2019" requests models for
            // 2019.
            getModels(Integer.valueOf(mOssHostInterface.getYMMYear()));
        }
    }

    private void getYear(int manufacturerId) {
        mFCAOSSClient.getYears(
                pelvizoApp.getFCAEnvironment(),
                getContext(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                manufacturerId,
                new FCAAsyncCallback<YearsResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    // On failure, mYearList is cleared so no other brand's years remain.
                    @Override
                    public void success(YearsResponseModel yearsResponseModel) {

                        getYearsList(yearsResponseModel);
                        pelvizoFragmentCallback.hideFullPageProgress();

                    }

                    @Override
                    public void failure(FCAClientException e) {
                        mYearList.clear();
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Compares the brand's display name with each manufacturer name, ignoring case, and returns
     * the first match's id. For example, if the display name for brand 4 equals the name of a kept
     * manufacturer with id 12, the result is 12; with no match, or before the list is filled, the
     * loop finds nothing and 0 is returned.
     */
    private int getManufacturerId(int brandValue) {
        for (Manufacturer manufacturer : mManufacturerList) {
            if (FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), brandValue).toUpperCase().equalsIgnoreCase(manufacturer.name)) {
                return manufacturer.id;
            }
        }
        return 0;
    }

    /**
     * A null response yields an empty list. The existing mYearList is cleared and refilled in
     * place rather than replaced, so the listeners keep reading the same object.
     */
    private void getYearsList(YearsResponseModel year) {
        ArrayList<String> yearList = new ArrayList<>();
        if (year != null) {
            for (Year yr : year.years) {
                yearList.add(yr.name);
            }
        }

        mYearList.clear();
        mYearList.addAll(yearList);
    }

    /**
     * Uses the manufacturer id already stored in mManufacturerId, so the brand must be resolved
     * before this is called; failure empties mModelList so no earlier models remain.
     */
    private void getModels(int year) {
        mFCAOSSClient.getYMMModels(
                pelvizoApp.getFCAEnvironment(),
                getContext(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                mManufacturerId, year,
                new FCAAsyncCallback<ModelsResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(ModelsResponseModel modelsResponseModel) {
                        getModelList(modelsResponseModel);
                        pelvizoFragmentCallback.hideFullPageProgress();

                    }

                    @Override
                    public void failure(FCAClientException e) {
                        mModelList.clear();
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Each model's id is upper-cased and the list is sorted, so ids "b2" and "a1" become "A1",
     * "B2"; a null response leaves mModelList empty.
     */
    private void getModelList(ModelsResponseModel models) {
        ArrayList<String> modelList = new ArrayList<>();
        if (models != null) {
            for (Model model : models.models) {
                modelList.add(model.id.toUpperCase());

            }
        }
        mModelList.clear();
        mModelList.addAll(modelList);
        Collections.sort(mModelList);
    }

    /**
     * The tab at index 6 implements this; it receives the brand display name and the year and
     * model text exactly as they appear in the selectors.
     */
    public interface Callback {

        void openTransDriveEngineFragment(String brandName,
                                          String year,
                                          String model);
    }


}
