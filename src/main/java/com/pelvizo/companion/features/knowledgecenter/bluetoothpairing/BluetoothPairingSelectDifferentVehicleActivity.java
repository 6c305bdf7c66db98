/*
 * Lets the user pick a vehicle brand, year and model from brand data passed in the launching
 * intent, and hands the choice back as result extras. onCreate copies the intent's vehicle data
 * into vehicleData, picks a default brand, wires the navigation bar and then calls setup, which
 * binds the views, marks the default brand icon and fills yearsOptions. Tapping another brand icon
 * clears year and model and reloads yearsOptions. Picking a year from its dialog rebuilds
 * modelsOptions and enables the model selector, and picking a model fills its field. The finish
 * listeners return RESULT_OK only when brand, year and model are all non-empty.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.nextgenclient.data.NextGenVehicleBrand;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.BrandedSelectionIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BluetoothPairingSelectDifferentVehicleActivity extends DebugLoggingActivity {
    private BrandedSelectionIconButton chryslerIcon;
    private BrandedSelectionIconButton dodgeIcon;
    private BrandedSelectionIconButton fiatIcon;
    private BrandedSelectionIconButton jeepIcon;
    private BrandedSelectionIconButton ramIcon;

    private UnbrandedEditTextSelector yearSelector;
    private UnbrandedEditTextSelector modelSelector;
    private CallToActionButton finishButton;

    /**
     * Brand code of the highlighted icon; it is one of 1, 3, 4, 5 or 6 once iconAssignmentHelper
     * or a brand listener has set it.
     */
    private int currentlySelectedBrand;
    /**
     * View ID of the highlighted icon, kept so a brand listener can find that view and clear its
     * selected state.
     */
    private int currentlySelectedBrandViewID;
    private int defaultSelectedBrand;
    /**
     * Stays null when the intent has no ITEM_VEHICLE_DATA extra, in which case getYearsOfBrand
     * returns an empty list.
     */
    private NextGenVehicleBrand[] vehicleData;
    private List<String> yearsOptions;
    private List<String> modelsOptions;
    private AlertDialog alertDialog;
    /**
     * Set by the first finish attempt; until then updateColors does nothing, so empty fields are
     * not flagged while the user is still choosing.
     */
    private boolean finishButtonClicked;

    /**
     * Keys of the result extras filled by finishBtnListener; ITEM_VEHICLE_DATA is the input key
     * read in onCreate.
     */
    public static final String ITEM_BRAND = "bt_pairing_item_brand";
    public static final String ITEM_YEAR = "bt_pairing_item_year";
    public static final String ITEM_MODEL = "bt_pairing_item_model";
    public static final String ITEM_VEHICLE_DATA = "bt_pairing_item_vehicle_data";

    /**
     * Each brand listener follows the same steps with its own code and view ID; this one uses code
     * 1.
     */
    private View.OnClickListener chryslerSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the icon that is already selected does nothing, so the chosen year and model
            // are kept.
            if (currentlySelectedBrand != 1) {
                // The old year and model belong to the previous brand, so they are cleared before
                // the selection moves.
                resetModelYearSelections();

                // Clears the highlight on the previous icon through its stored ID before
                // currentlySelectedBrandViewID is overwritten below.
                findViewById(currentlySelectedBrandViewID).setSelected(false);
                chryslerIcon.setSelected(true);
                currentlySelectedBrand = 1;
                currentlySelectedBrandViewID = R.id.chrysler_icon_button;

                // Reloads yearsOptions for the new brand. modelsOptions is not cleared here, but
                // the model selector stays disabled until a year is picked, and that rebuilds it.
                setYearsOfBrand(currentlySelectedBrand);
            }
        }
    };

    private View.OnClickListener dodgeSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 6) {
                resetModelYearSelections();

                findViewById(currentlySelectedBrandViewID).setSelected(false);
                dodgeIcon.setSelected(true);
                currentlySelectedBrand = 6;
                currentlySelectedBrandViewID = R.id.dodge_icon_button;

                setYearsOfBrand(currentlySelectedBrand);
            }
        }
    };

    private View.OnClickListener fiatSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 3) {
                resetModelYearSelections();

                findViewById(currentlySelectedBrandViewID).setSelected(false);
                fiatIcon.setSelected(true);
                currentlySelectedBrand = 3;
                currentlySelectedBrandViewID = R.id.fiat_icon_button;

                setYearsOfBrand(currentlySelectedBrand);
            }
        }
    };

    private View.OnClickListener jeepSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 4) {
                resetModelYearSelections();

                findViewById(currentlySelectedBrandViewID).setSelected(false);
                jeepIcon.setSelected(true);
                currentlySelectedBrand = 4;
                currentlySelectedBrandViewID = R.id.jeep_icon_button;

                setYearsOfBrand(currentlySelectedBrand);
            }
        }
    };

    private View.OnClickListener ramSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 5) {
                resetModelYearSelections();

                findViewById(currentlySelectedBrandViewID).setSelected(false);
                ramIcon.setSelected(true);
                currentlySelectedBrand = 5;
                // This icon's ID keeps the resource name it has in the layout.
                currentlySelectedBrandViewID = R.id.ram_icon_temp_foo;

                setYearsOfBrand(currentlySelectedBrand);
            }
        }
    };

    private View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // alertDialog holds whichever list dialog showYearsDialog or showModelDialog opened
            // last.
            alertDialog.dismiss();
        }
    };

    private View.OnClickListener yearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSubsectionDialog(true);
        }
    };

    private View.OnClickListener modelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSubsectionDialog(false);
        }
    };

    /**
     * Handles a tap on a year row: which indexes yearsOptions, which is the array the dialog was
     * built from.
     */
    private DialogInterface.OnClickListener yearsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The model list is rebuilt with the same display-name lookup that getYearsOfBrand
            // used, so the brand-name match is the same for years and models.
            setModelsByYear(yearsOptions.get(which), FCABrandTools.getBrandTweddleDisplayName(PelvizoApp.getInstance(), currentlySelectedBrand));
            yearSelector.getEditText().setText(yearsOptions.get(which));
            yearSelector.setHintText("");
            // The model selector gets its listener and is enabled only from here, so a model can't
            // be chosen before a year.
            modelSelector.setOnClickListener(modelListener);
            modelSelector.setEnabled(true);
            alertDialog.dismiss();
            // Called after the text changes so that, once finish has been tried, the error state
            // matches the new contents.
            updateColors();
        }
    };

    private DialogInterface.OnClickListener modelsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            modelSelector.getEditText().setText(modelsOptions.get(which));
            modelSelector.setHintText("");
            alertDialog.dismiss();
            updateColors();
        }
    };

    /**
     * Shared by the footer finish button and the navigation bar's done text.
     */
    private View.OnClickListener finishBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishButtonClicked = true;
            updateColors();

            // Uses getBrandDisplayName for the returned value, which is a different lookup from
            // the getBrandTweddleDisplayName used to match vehicleData.
            String brand = FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), currentlySelectedBrand);
            String year = yearSelector.getEditText().getText().toString();
            String model = modelSelector.getEditText().getText().toString();

            if (brand.length() > 0 && year.length() > 0 && model.length() > 0) {
                // The result goes back on the launching intent with the three extras added.
                Intent in = getIntent();
                in.putExtra(ITEM_BRAND, brand);
                in.putExtra(ITEM_YEAR, year);
                in.putExtra(ITEM_MODEL, model);
                setResult(RESULT_OK, in);
                finish();
            } else {
                LinearLayout container = findViewById(R.id.error_container);
                if (null != container) {
                    container.setVisibility(View.VISIBLE);
                }

                final ScrollView scrollView = findViewById(R.id.scroll_view);
                if (null != scrollView) {
                    // Posted so the scroll runs after the error container's visibility change has
                    // been handled; scrolling at once could miss the newly shown view.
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

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns the launching intent unchanged with RESULT_CANCELED.
            Intent in = getIntent();
            setResult(RESULT_CANCELED, in);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent in = getIntent();
        Bundle b = null;
        if (null != in) {
            b = in.getExtras();
        }

        // Only the bundle check guards the read; parcelables from the same intent is then expected
        // to be non-null.
        if ((b != null) && (b.containsKey(ITEM_VEHICLE_DATA))) {
            Parcelable[] parcelables = in.getParcelableArrayExtra(ITEM_VEHICLE_DATA);
            // getParcelableArrayExtra gives a Parcelable[], so it is copied into a typed
            // NextGenVehicleBrand[]; an element of another type would raise ArrayStoreException.
            vehicleData = Arrays.copyOf(parcelables, parcelables.length, NextGenVehicleBrand[].class);
        } else {
            vehicleData = null;
        }

        // Must come before setup, whose findViewById calls rely on this layout.
        setContentView(R.layout.bt_pairing_select_different_vehicle_activity);

        int defaultFlavorBrand = PelvizoApp.getInstance().getAppFlavorBrand();
        // Flavor values 0 and 2 fall back to brand code 1; any other value is used as the default
        // brand as it is.
        if (defaultFlavorBrand == 0 || defaultFlavorBrand == 2) {
            defaultSelectedBrand = 1;
        } else {
            defaultSelectedBrand = defaultFlavorBrand;
        }

        CustomFontTextView navTitle = findViewById(R.id.nav_bar_title);
        if (null != navTitle) {
            navTitle.setText(R.string.bluetooth_pairing_select);
        }

        ImageView closeBtn = findViewById(R.id.nav_left_btn);
        if (null != closeBtn) {
            closeBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_black_24dp));
            closeBtn.setOnClickListener(cancelListener);
            closeBtn.setVisibility(View.VISIBLE);
        }

        CustomFontTextView menuBtnTxt = findViewById(R.id.nav_menu_btn);
        if (null != menuBtnTxt) {
            menuBtnTxt.setText(getString(R.string.general_done));
            menuBtnTxt.setVisibility(View.VISIBLE);
            menuBtnTxt.setOnClickListener(finishBtnListener);
        }

        // Runs after defaultSelectedBrand is set, because iconAssignmentHelper compares every icon
        // against it.
        setup();
    }

    private void setup() {
        chryslerIcon = findViewById(R.id.chrysler_icon_button);
        dodgeIcon = findViewById(R.id.dodge_icon_button);
        fiatIcon = findViewById(R.id.fiat_icon_button);
        jeepIcon = findViewById(R.id.jeep_icon_button);
        ramIcon = findViewById(R.id.ram_icon_temp_foo);

        yearSelector = findViewById(R.id.select_year_picker_button);
        modelSelector = findViewById(R.id.select_model_picker_button);
        finishButton = findViewById(R.id.select_different_vehicle_done_button);

        yearSelector.setHintText("Year");
        yearSelector.setIconButtonDrawable(R.drawable.ic_arrow_drop_down);

        modelSelector.setHintText("Model");
        modelSelector.setIconButtonDrawable(R.drawable.ic_arrow_drop_down);
        // Starts disabled and with no click listener; yearsListViewListener enables it.
        modelSelector.setEnabled(false);

        // Each call sets an icon's brand and drawable and, if it matches defaultSelectedBrand,
        // records it as the current selection.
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

        finishButton.setOnClickListener(finishBtnListener);
        yearSelector.setOnClickListener(yearListener);

        yearsOptions = new ArrayList<>();
        modelsOptions = new ArrayList<>();
        // Fills the year list for the default brand, so the year dialog has options before any
        // brand is tapped.
        setYearsOfBrand(defaultSelectedBrand);
    }

    /**
     * Flags each selector whose text is empty, using the caution color. Example: after finish with
     * a year but no model, only modelSelector is flagged.
     */
    private void updateColors() {
        if (finishButtonClicked) {
            String year = yearSelector.getEditText().getText().toString();
            String model = modelSelector.getEditText().getText().toString();
            yearSelector.setErrorState(TextUtils.isEmpty(year), R.color.erpm_alert_caution);
            modelSelector.setErrorState(TextUtils.isEmpty(model), R.color.erpm_alert_caution);
        }
    }

    /**
     * Sets the selection fields only for the icon whose code equals defaultSelectedBrand; every
     * other icon is deselected.
     */
    private void iconAssignmentHelper(BrandedSelectionIconButton icon, int brandVal) {
        icon.setBrand(brandVal);
        icon.setIcon(BrandUtil.getBrandIconDrawable(brandVal));

        if (defaultSelectedBrand == brandVal) {
            currentlySelectedBrand = brandVal;
            currentlySelectedBrandViewID = icon.getId();
            icon.setSelected(true);
        } else {
            icon.setSelected(false);
        }
    }

    /**
     * Restores both hints and disables the model selector; its click listener stays attached from
     * any earlier year choice.
     */
    private void resetModelYearSelections() {
        yearSelector.getEditText().setText("");
        yearSelector.setHintText("Year");

        modelSelector.getEditText().setText("");
        modelSelector.setHintText("Model");
        modelSelector.setEnabled(false);
    }

    /**
     * Reuses the same list object, so code holding yearsOptions sees the new contents.
     */
    private void setYearsOfBrand(int brand) {
        if (yearsOptions == null) {
            yearsOptions = new ArrayList<>();
        } else {
            yearsOptions.clear();
        }
        yearsOptions.addAll(getYearsOfBrand(brand));
    }

    /**
     * Collects year strings from every vehicleData entry whose name matches the brand's display
     * name, ignoring case. Duplicate entries for one brand add their years again.
     */
    private List<String> getYearsOfBrand(int brand) {
        List<String> years = new ArrayList<>();
        String brandName = FCABrandTools.getBrandTweddleDisplayName(PelvizoApp.getInstance(), brand);

        if (null != vehicleData) {
            for (NextGenVehicleBrand brandData : vehicleData) {
                if (brandData.getName().equalsIgnoreCase(brandName)) {
                    for (NextGenVehicleBrand.NextGenBrandYear year : brandData.getYears()) {
                        // Locale.US keeps ASCII digits; for example, year 2019 becomes "2019" on
                        // any device locale.
                        years.add(String.format(Locale.US, "%d", year.getYear()));
                    }
                }
            }
        }

        return years;
    }

    /**
     * Gathers the model names of every entry for the brand whose year equals the parsed year.
     */
    private void setModelsByYear(final String year, final String brand) {
        int yearInt = -1;

        try {
            // A string that isn't a number leaves yearInt at -1, so only a year entry equal to -1
            // could match.
            yearInt = Integer.parseInt(year);
        } catch (NumberFormatException nfe) {
            //ignore
        }

        List<String> tempModels = new ArrayList<>();
        for (NextGenVehicleBrand brandData : vehicleData) {
            if (brandData.getName().equalsIgnoreCase(brand)) {
                for (NextGenVehicleBrand.NextGenBrandYear yearData : brandData.getYears()) {
                    if (yearData.getYear() != yearInt) {
                        continue;
                    } else {
                        for (NextGenVehicleBrand.NextGenBrandVehicle vehicle : yearData.getVehicles()) {
                            tempModels.add(vehicle.getName());
                        }
                    }
                }
            }
        }

        // The list is cleared and refilled in place rather than replaced, so the field keeps the
        // same object.
        modelsOptions.clear();
        modelsOptions.addAll(tempModels);
        // Natural String order, which is case-sensitive: "Z1" sorts before "a1".
        Collections.sort(modelsOptions);
    }

    private void showSubsectionDialog(boolean isYearSubsection) {
        if (isYearSubsection) {
            showYearsDialog();
        } else {
            showModelDialog();
        }
    }

    /**
     * Opens the year list dialog and keeps it in alertDialog so yearsListViewListener can close
     * it.
     */
    private void showYearsDialog() {
        LayoutInflater inflater = getLayoutInflater();
        // The inflated title view gets a dismiss listener but is not passed to showListDialog.
        View titleView = inflater.inflate(R.layout.dialog_action_bar_text_button, null);
        Button tv = titleView.findViewById(R.id.dialog_button);
        tv.setOnClickListener(dismissDialogListener);

        // toArray() returns Object[], so it is copied into a String[] for the dialog.
        Object[] yearsArray = yearsOptions.toArray();
        alertDialog = AlertDialogUtil.showListDialog(this, R.string.year_select_title,
                Arrays.copyOf(yearsArray, yearsArray.length, String[].class), R.string.btn_cancel,
                yearsListViewListener, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Same as showYearsDialog but lists modelsOptions and routes taps to modelsListViewListener.
     */
    private void showModelDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View titleView = inflater.inflate(R.layout.dialog_action_bar_text_button, null);
        Button tv = titleView.findViewById(R.id.dialog_button);
        tv.setOnClickListener(dismissDialogListener);

        // An empty modelsOptions gives an empty list in the dialog, for example when no model
        // matched the chosen year.
        Object[] modelArray = modelsOptions.toArray();
        alertDialog = AlertDialogUtil.showListDialog(this, R.string.model_select_title,
                Arrays.copyOf(modelArray, modelArray.length, String[].class), R.string.btn_cancel,
                modelsListViewListener, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }
}
