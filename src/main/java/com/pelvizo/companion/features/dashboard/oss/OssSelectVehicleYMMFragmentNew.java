/*
 * Lets the user pick a vehicle brand, year and model, then hands the choice to the hosting
 * activity. Loading is a chain of asynchronous client calls. The manufacturer response triggers
 * setup(), which wires all listeners, and then a years request for the selected brand; picking a
 * year requests that year's models. Brand icon clicks clear the year and model fields and request
 * years again, while the list dialogs read the shared mYearList and mModelList that the callbacks
 * refill in place. Next checks that all three values are non-empty, stores them in the host and
 * opens the next step through Callback.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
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
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.BrandedSelectionIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Must be attached to a YourDealerActivity, which serves both as the OSSHostInterface that stores
 * the selection and as the Callback used for navigation.
 */
public class OssSelectVehicleYMMFragmentNew extends PelvizoFragment {

    /**
     * Host-side store for brand, year and model; its getSelectedVehicleYMMDetails flag decides
     * whether setup() restores an earlier choice or starts from defaults.
     */
    protected OSSHostInterface mOssHostInterface;

    private View mRoot;
    private View.OnClickListener chryslerSelected;
    private View.OnClickListener dodgeSelected;
    private View.OnClickListener fiatSelected;
    private View.OnClickListener jeepSelected;
    private View.OnClickListener ramSelected;
    private BrandedSelectionIconButton chryslerIcon;
    private BrandedSelectionIconButton dodgeIcon;
    private BrandedSelectionIconButton fiatIcon;
    private BrandedSelectionIconButton jeepIcon;
    private BrandedSelectionIconButton ramIcon;
    /**
     * Brand code of the highlighted icon, one of 1, 6, 3, 4 or 5 as assigned in setup(); it stays
     * 0 until iconAssignmentHelper matches defaultSelectedBrand, and the brand listeners compare
     * against it to ignore a tap on the icon already selected.
     */
    private int currentlySelectedBrand;
    /**
     * View id of the highlighted icon, kept so a brand listener can find that view and clear its
     * selected state before selecting another.
     */
    private int currentlySelectedBrandViewID;
    private YourDealerActivity activity;
    private View.OnClickListener dismissDialogListener;
    /**
     * Holds only the most recently shown list dialog; the list item listeners and
     * dismissDialogListener close whichever dialog this references.
     */
    private AlertDialog alertDialog;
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
     * Year labels in the order the response gives them; the same instance is cleared and refilled
     * by the year callbacks. It is created in setup(), so it is null until the manufacturer
     * response has been handled.
     */
    private List<String> mYearList;
    /**
     * Upper-cased model ids in sorted order, refilled in place by getModelList or emptied when a
     * models request fails.
     */
    private List<String> mModelList;
    private UnbrandedEditTextSelector yearSelector;
    private DialogInterface.OnClickListener yearsListViewListener;
    private UnbrandedEditTextSelector modelSelector;
    private DialogInterface.OnClickListener modelsListViewListener;
    private CallToActionButton mBtnNext;
    private View.OnClickListener nextBtnListener;
    /**
     * Brand whose icon starts highlighted; set in onCreate from the flavor and overwritten in
     * setup() when a stored selection is restored.
     */
    private int defaultSelectedBrand;
    private Callback mCallback;

    /**
     * Stays false until Next is pressed once, so updateColors marks no selector as an error before
     * the user has tried to continue.
     */
    private boolean finishButtonClicked;

    private FCAOSSClient mFCAOSSClient;
    private PelvizoApp pelvizoApp;
    private ArrayList<Manufacturer> mManufacturerList;
    /**
     * Manufacturer id for the selected brand from the filtered list, or 0 if none matched; it is
     * sent with the years and models requests and saved to the host on Next.
     */
    private int mManufacturerId;
    private LinearLayout errorContainer;
    private ScrollView scrollView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts use the same object, so the context must be a YourDealerActivity that also
        // implements OSSHostInterface; any failure here is rethrown as a ClassCastException
        // carrying a clearer message.
        try {
            activity = (YourDealerActivity)context;
            mOssHostInterface = (OSSHostInterface) activity;
        }
        catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        mFCAOSSClient = FCAOSSClient.getInstance();
        // Assigning the activity to a Callback field requires YourDealerActivity to implement
        // Callback; onAttach runs before onCreate, so activity is already set here.
        mCallback = activity;

        // Use the flavor's brand as the default, except for flavors 0 and 2 which fall back to brand 1
        int appFlavorBrand = PelvizoApp.getInstance().getAppFlavorBrand();
        if(appFlavorBrand != 0 && appFlavorBrand != 2)
            defaultSelectedBrand = appFlavorBrand;
        else
            defaultSelectedBrand = 1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.oss_select_ymm_tabbed, container, false);

        return mRoot;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.ss_oss), getString(R.string.oss_select_ymm_tabbed_title), true);

        // The close button clears the host's stored-selection flag before going back, so a later
        // visit takes the fresh-start branch of setup() instead of restoring.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.cancel), getContext().getResources().getDrawable(R.drawable.ic_close_24dp), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOssHostInterface.setSelectedVehicleYMMDetailSet(false);
                pelvizoFragmentCallback.goBack();
            }
        });

        // The request starts before the view fields below are looked up; its success callback runs
        // setup(), which uses those fields, so the lookups must be done before the response is
        // handled.
        getManufacturers();

        chryslerIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.oss_yourdealer_chrysler_button_view);
        dodgeIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.oss_yourdealer_dodge_button_view);
        fiatIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.oss_yourdealer_fiat_button_view);
        jeepIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.oss_yourdealer_jeep_button_view);
        ramIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.oss_yourdealer_ram_button_view);
        yearSelector =(UnbrandedEditTextSelector) mRoot.findViewById(R.id.oss_select_ymm_years_edit);
        modelSelector = (UnbrandedEditTextSelector) mRoot.findViewById(R.id.oss_select_ymm_models_edit);
        mBtnNext = (CallToActionButton) mRoot.findViewById(R.id.ymmFragment_btn_next);
        mBtnNext.setPageName(getString(R.string.ss_oss));
        errorContainer = (LinearLayout) mRoot.findViewById(R.id.error_container);
        scrollView = (ScrollView) mRoot.findViewById(R.id.scroll_view);
    }

    private void setup()
    {
        // This logic is here so that if we are navigating back to
        // this view we want to show the already picked values.
        // The default brand should be that brand, and the other views will show
        // the already picked values.
        if(mOssHostInterface.getSelectedVehicleYMMDetails()) {
            // Overwriting the default before the iconAssignmentHelper calls below makes the
            // restored brand's icon the highlighted one and sets currentlySelectedBrand to it,
            // which prepareManufacturerList then uses for its requests.
            defaultSelectedBrand = mOssHostInterface.getYMMBrand();
            yearSelector.getEditText().setText(mOssHostInterface.getYMMYear());
            yearSelector.setHintText("");
            // In the fresh-start branch the model selector stays disabled and gets this listener
            // only once a year is picked in yearsListViewListener.
            modelSelector.setOnClickListener(modelListener);
            modelSelector.setEnabled(true);
            modelSelector.getEditText().setText(mOssHostInterface.getYMMModel());
            modelSelector.setHintText("");
            updateColors();
        }
        else {
            yearSelector.setHintText("Year");
            modelSelector.setHintText("Model");
            modelSelector.setEnabled(false);
        }

        yearSelector.setIconButtonDrawable(R.drawable.ic_keyboard_arrow_down_24dp);
        modelSelector.setIconButtonDrawable(R.drawable.ic_keyboard_arrow_down_24dp);

        // Each call compares its code with defaultSelectedBrand, so call order does not matter;
        // the codes given here must be the same ones each brand listener below uses. If no code
        // matches, no icon is selected and currentlySelectedBrand keeps its previous value.
        iconAssignmentHelper(chryslerIcon, 1);
        iconAssignmentHelper(dodgeIcon, 6);
        iconAssignmentHelper(fiatIcon, 3);
        iconAssignmentHelper(jeepIcon, 4);
        iconAssignmentHelper(ramIcon, 5);

        chryslerSelected = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentlySelectedBrand != 1) {
                    // The year and model text is cleared and the model selector disabled before
                    // switching, because the previous brand's values do not apply to the new one;
                    // the years request at the end then refills mYearList.
                    resetModelYearSelections();
                    mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                    chryslerIcon.setSelected(true);
                    currentlySelectedBrand = 1;
                    currentlySelectedBrandViewID = R.id.oss_yourdealer_chrysler_button_view;
                    mManufacturerId = getManufacturerId(1);
                    getYear(mManufacturerId);
                }
            }
        };
        // Same steps as chryslerSelected with code 6 and the dodge view id; the fiat, jeep and ram
        // listeners follow the same pattern with codes 3, 4 and 5.
        dodgeSelected = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentlySelectedBrand != 6) {
                    resetModelYearSelections();
                    mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                    dodgeIcon.setSelected(true);
                    currentlySelectedBrand = 6;
                    currentlySelectedBrandViewID = R.id.oss_yourdealer_dodge_button_view;
                    mManufacturerId = getManufacturerId(6);
                    getYear(mManufacturerId);
                }
            }
        };
        fiatSelected = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentlySelectedBrand != 3) {
                    resetModelYearSelections();
                    mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                    fiatIcon.setSelected(true);
                    currentlySelectedBrand = 3;
                    currentlySelectedBrandViewID = R.id.oss_yourdealer_fiat_button_view;
                    mManufacturerId = getManufacturerId(3);
                    getYear(mManufacturerId);
                }
            }
        };
        jeepSelected = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentlySelectedBrand != 4) {
                    resetModelYearSelections();
                    mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                    jeepIcon.setSelected(true);
                    currentlySelectedBrand = 4;
                    currentlySelectedBrandViewID = R.id.oss_yourdealer_jeep_button_view;
                    mManufacturerId = getManufacturerId(4);
                    getYear(mManufacturerId);
                }
            }
        };
        ramSelected = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentlySelectedBrand != 5) {
                    resetModelYearSelections();
                    mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                    ramIcon.setSelected(true);
                    currentlySelectedBrand = 5;
                    currentlySelectedBrandViewID = R.id.oss_yourdealer_ram_button_view;
                    mManufacturerId = getManufacturerId(5);
                    getYear(mManufacturerId);
                }
            }
        };
        // Closes the current alertDialog; it is attached to the cancel button of the layout
        // inflated in each dialog method.
        dismissDialogListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        };

        chryslerIcon.setOnClickListener(chryslerSelected);
        dodgeIcon.setOnClickListener(dodgeSelected);
        fiatIcon.setOnClickListener(fiatSelected);
        jeepIcon.setOnClickListener(jeepSelected);
        ramIcon.setOnClickListener(ramSelected);

        yearsListViewListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int listViewIndex) {
                // listViewIndex indexes mYearList, whose order matches the array passed to the
                // dialog when it was shown.
                yearSelector.getEditText().setText(mYearList.get(listViewIndex));
                yearSelector.setHintText("");
                // Once we have a valid year selection, enable the model selector
                modelSelector.setOnClickListener(modelListener);
                modelSelector.setEnabled(true);
                alertDialog.dismiss();
                updateColors();
                // Clearing the model text forces a new model choice for the newly picked year;
                // mModelList is replaced when the models request below returns.
                modelSelector.getEditText().setText("");
                modelSelector.setHintText("Model");
                // Integer.valueOf parses the chosen label, so a year label must be a plain decimal
                // integer or a NumberFormatException is thrown.
                getModels(Integer.valueOf(mYearList.get(listViewIndex)));
            }
        };
        modelsListViewListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int listViewIndex) {
                modelSelector.getEditText().setText(mModelList.get(listViewIndex));
                modelSelector.setHintText("");
                alertDialog.dismiss();
                updateColors();
            }
        };
        nextBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting the flag before updateColors makes this the first call that marks empty
                // selectors; for example, a filled year with an empty model marks only the model
                // selector.
                finishButtonClicked = true;
                updateColors();
                String brandName = FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), currentlySelectedBrand);
                String year = yearSelector.getEditText().getText().toString();
                String model = modelSelector.getEditText().getText().toString();
                // The brand name comes from currentlySelectedBrand rather than from a view, so the
                // user cannot leave it blank; year and model must both hold text for the selection
                // to be accepted.
                if(brandName.length() > 0 && year.length() > 0 && model.length() > 0) {
                    // The host gets the manufacturer id together with the display name and brand
                    // code, then the flag is set so setup() restores these values if the user
                    // comes back.
                    mOssHostInterface.setSelectVehicleYMMManufacturerYearModel(mManufacturerId, brandName, year, model, currentlySelectedBrand);
                    mOssHostInterface.setSelectedVehicleYMMDetailSet(true);
                    mCallback.openTransDriveEngineFragment(brandName, year, model);
                }
                else {
                    // Show the error container and scroll down to it
                    if(errorContainer != null) {
                        errorContainer.setVisibility(View.VISIBLE);
                    }
                    if (scrollView != null) {
                        // Posting defers the scroll to a later turn of the UI thread's message
                        // queue, after the newly visible container has been laid out, so the
                        // scroll reaches the true bottom.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                }


            }
        };

        mBtnNext.setOnClickListener(nextBtnListener);
        yearSelector.setOnClickListener(yearListener);

        // initialize arraylists
        mYearList = new ArrayList<>();
        mModelList = new ArrayList<>();
    }

    /**
     * Does nothing until Next has been pressed; after that each selector is put in error state
     * exactly when its text is empty, with R.color.base__medium_gray passed as the second
     * argument.
     */
    private void updateColors() {
        if(finishButtonClicked) {
            String year = yearSelector.getEditText().getText().toString();
            String model = modelSelector.getEditText().getText().toString();
            yearSelector.setErrorState(TextUtils.isEmpty(year), R.color.base__medium_gray);
            modelSelector.setErrorState(TextUtils.isEmpty(model), R.color.base__medium_gray);
        }
    }

    /**
     * Helper method to assign an icon to a button and select it if it is the default brand
     */
    private void iconAssignmentHelper(BrandedSelectionIconButton bSIB, int brand) {
        bSIB.setBrand(brand);
        bSIB.setIcon(BrandUtil.getBrandIconDrawable(brand));
        // A match records the brand code and the button's view id as the current selection and
        // highlights the button; any other button is explicitly deselected.
        if(defaultSelectedBrand == brand) {
            currentlySelectedBrand = brand;
            currentlySelectedBrandViewID = bSIB.getId();
            bSIB.setSelected(true);
        }
        else {
            bSIB.setSelected(false);
        }
    }

    /**
     * mYearList and mModelList are left unchanged here; they are replaced only when the next years
     * or models response arrives.
     */
    private void resetModelYearSelections() {
        yearSelector.getEditText().setText("");
        yearSelector.setHintText("Year");
        modelSelector.getEditText().setText("");
        modelSelector.setHintText("Model");
        modelSelector.setEnabled(false);
    }

    private void showSubsectionDialog(boolean year) {
        if(year) {
            showYearsDialog();
        }
        else {
            showModelDialog();
        }
    }

    private void showYearsDialog() {
        LayoutInflater li = getLayoutInflater();
        View customView = li.inflate(R.layout.dialog_layout_list, null);
        Button cancel= (Button) customView.findViewById(R.id.btn_dialog_list_negative);
        cancel.setOnClickListener(dismissDialogListener);
        // Arrays.copyOf with String[].class turns the Object[] from toArray into a String[]; this
        // works because every element added to the lists is a String.
        Object[] yearsArray = mYearList.toArray();
        String[] years = Arrays.copyOf(yearsArray, yearsArray.length, String[].class);
        // Pass in contents to display in dialog list and a static title
        alertDialog = AlertDialogUtil.showListDialog(activity,
                R.string.dialog_title_years,
                years,
                R.string.dialog_title_message_years,
                yearsListViewListener,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
    }


    private void showModelDialog() {
        LayoutInflater li = getLayoutInflater();
        View customView = li.inflate(R.layout.dialog_layout_list, null);
        Button cancel= (Button) customView.findViewById(R.id.btn_dialog_list_negative);
        cancel.setOnClickListener(dismissDialogListener);
        // Same conversion as for years; the array is a snapshot of mModelList at the moment the
        // dialog opens.
        Object[] modelsArray = mModelList.toArray();
        String[] models = Arrays.copyOf(modelsArray, modelsArray.length, String[].class);
        // Pass in contents to display in dialog list and a static title
        alertDialog = AlertDialogUtil.showListDialog(activity,
                R.string.dialog_title_models,
                models,
                R.string.dialog_title_message_models,
                modelsListViewListener,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
    }

    @Override
    public void onStop () {

        // All outstanding client requests for this context are cancelled when the fragment stops,
        // before the base class handles onStop.
        mFCAOSSClient.cancelAllRequests(getContext());
        super.onStop();

    }

    private void getManufacturers() {
         // The dealer id and pilot flag come from the host's favourite dealer and are passed the
         // same way on every request in this class.
         mFCAOSSClient.getManufacturer(pelvizoApp.getFCAEnvironment(),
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
                    public void success(final ManufacturerResponseModel manufacturerResponseModel) {
                        // setup() must run before prepareManufacturerList, since it creates the
                        // lists and sets currentlySelectedBrand, both of which the list
                        // preparation needs to request years.
                        setup();
                        prepareManufacturerList(manufacturerResponseModel);
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                        // Without manufacturers setup() never runs, so the screen can't be used.
                        mOssHostInterface.showGenericErrorMessage(null);
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    private void prepareManufacturerList(ManufacturerResponseModel manufacturerResponseModel) {
        mManufacturerList = new ArrayList<>();
        for (Manufacturer manufacturer : manufacturerResponseModel.manufacturers) {
            // Only the five names pass, compared ignoring case, so a name differing from one of
            // them only in letter case still matches; any other manufacturer is dropped, and
            // getManufacturerId can therefore return only these ids or 0.
            if(manufacturer.name.equalsIgnoreCase("CHRYSLER") ||
                    manufacturer.name.equalsIgnoreCase("DODGE")||
                    manufacturer.name.equalsIgnoreCase("FIAT")||
                    manufacturer.name.equalsIgnoreCase("JEEP")||
                    manufacturer.name.equalsIgnoreCase("RAM")){
                mManufacturerList.add(manufacturer);
            }
        }
        // The years request uses the brand chosen in setup(), either the flavor default or the
        // restored brand.
        mManufacturerId = getManufacturerId(currentlySelectedBrand);
        getYear(mManufacturerId);
        // When restoring, the saved year label is parsed and its models are loaded at once, so the
        // model dialog works without picking the year again; the label must be a decimal integer.
        if(mOssHostInterface.getSelectedVehicleYMMDetails()) {
            getModels(Integer.valueOf(mOssHostInterface.getYMMYear()));
        }
    }

    private void getYear(int id) {
        mFCAOSSClient.getYears(pelvizoApp.getFCAEnvironment(),
                getContext(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                id,
                new FCAAsyncCallback<YearsResponseModel, FCAClientException>() {
                  @Override
                  public void start() {
                    pelvizoFragmentCallback.showFullPageProgress();
                  }

                  @Override
                  public void success(final YearsResponseModel yearsResponseModel) {
                    // Replaces mYearList with the response's year names, keeping the response
                    // order.
                    getYearsList(yearsResponseModel);
                    pelvizoFragmentCallback.hideFullPageProgress();
                  }

                  @Override
                  public void failure(FCAClientException e) {
                      // A failed request leaves the year list empty, so the year dialog then shows
                      // no entries rather than the previous brand's years.
                      mYearList.clear();
                      pelvizoFragmentCallback.hideFullPageProgress();
                  }

                  @Override
                  public void complete() {
                    pelvizoFragmentCallback.hideFullPageProgress();
                  }
                }
        );
    }

    /**
     * Linear search over the filtered list: the display name for the brand code is compared with
     * each manufacturer name ignoring case, and the first match's id is returned; no match or an
     * empty list gives 0.
     */
    private int getManufacturerId(int brandId) {
        for(Manufacturer manufacturer : mManufacturerList) {
            if(FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), brandId).toUpperCase().equalsIgnoreCase(manufacturer.name)) {
                return manufacturer.id;
            }
        }
        return 0;
    }

    /**
     * A null response yields an empty list; the temporary list is filled first and then copied
     * into the shared instance, which is what the dialogs read.
     */
    private void getYearsList (YearsResponseModel yearsResponseModel) {
        ArrayList<String> tempYears = new ArrayList<>();

        if (yearsResponseModel != null) {
            for (Year year : yearsResponseModel.years) {
                tempYears.add(year.name);
            }
        }
        mYearList.clear();
        mYearList.addAll(tempYears);
    }

    /**
     * Sends the current mManufacturerId, so it must already be set for the brand whose year was
     * picked; year is the parsed year label.
     */
    private void getModels (int year) {
        mFCAOSSClient.getYMMModels(pelvizoApp.getFCAEnvironment(),
                getContext(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                mManufacturerId,
                year,
                new FCAAsyncCallback<ModelsResponseModel, FCAClientException>() {
                  @Override
                  public void start() {
                    pelvizoFragmentCallback.showFullPageProgress();
                  }

                  @Override
                  public void success(final ModelsResponseModel modelsResponseModel) {
                    getModelList(modelsResponseModel);
                    pelvizoFragmentCallback.hideFullPageProgress();
                  }

                  @Override
                  public void failure(FCAClientException e) {
                      // A failed request empties the model list, so the model dialog shows no
                      // stale entries from an earlier year.
                      mModelList.clear();
                      pelvizoFragmentCallback.hideFullPageProgress();
                  }

                  @Override
                  public void complete() {
                    //hide progress
                    pelvizoFragmentCallback.hideFullPageProgress();
                  }
                }
        );
    }

    /**
     * Labels are taken from model.id, upper-cased, then sorted in String natural order, which
     * compares character by character: for example "10" sorts before "9", and "b2" and "c1" become
     * "B2" before "C1".
     */
    private void getModelList(ModelsResponseModel modelsResponseModel) {
        ArrayList<String> tempModels = new ArrayList<>();
        if (modelsResponseModel != null) {
            for (Model model: modelsResponseModel.models) {
                tempModels.add(model.id.toUpperCase());
            }
        }
        mModelList.clear();
        mModelList.addAll(tempModels);
        Collections.sort(mModelList);
    }

    // Container Activity must implement this interface
    public interface Callback {
        /**
         * Implemented by the host activity that onCreate stores in mCallback; it receives the
         * brand display name, year and model, each checked to be non-empty before the call.
         */
        public void openTransDriveEngineFragment(String brand, String year, String model);
    }
}
