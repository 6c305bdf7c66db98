/*
 * Shows a vehicle's equipment lists and paint colors as collapsible sections. onCreate turns two
 * JSON strings from the fragment arguments back into objects; DashboardTab.onClickVehicleSpecsCard
 * writes those strings. onViewCreated then sets up the toolbar and fills five CollapsableViews:
 * one paint section and four equipment sections, each showing a placeholder row when it has
 * nothing to list. Every section reports its animation to viewAnimating, which scrolls an opening
 * section into view. Leaving the screen always goes through Callback, which is the object at index
 * 1 of the activity's tabs.
 */
package com.pelvizo.companion.features.dashboard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentDetails;
import com.obdaren.fcaclient.data.brand.vehicleequipment.VehicleClassEquipmentDetails.Equipment;
import com.obdaren.moparwebclient.data.PelvizoPaint;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.views.CollapsableView;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

/**
 * Loads the vehicle equipment list given as parameter and the vehicle paint color
 */
public class DashboardFragmentVehicleSpecs extends MainActivityFragment implements CollapsableView.AnimatingCallback {

    /**
     * Argument keys. The equipment value must be a string made by
     * VehicleClassEquipmentDetails.serialize. The paint key may be absent, because DashboardTab
     * omits it when there is no paint object.
     */
    public static final String ARG_VEHICLE_INFO = "arg_vehicle_info";
    public static final String ARG_VEHICLE_PAINT_INFO = "arg_vehicle_paint_info";

    /**
     * Assigned in onViewCreated before populateViews runs, because both populate helpers inflate
     * their rows through it.
     */
    private LayoutInflater inflater;
    private ScrollView scrollView;

    /**
     * Assigned in onViewCreated from activity.getTabs().get(1) cast to Callback.
     */
    Callback callback;

    /**
     * Stays null when parsing throws. onViewCreated checks for that and leaves the screen instead
     * of drawing it.
     */
    VehicleClassEquipmentDetails vehicleInfo;
    /**
     * Stays null when the paint argument is missing or empty, or when parsing throws;
     * populatePaintView then shows the placeholder row.
     */
    PelvizoPaint paintInfo;

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // A change of current vehicle leaves this page. It passes false, so
        // DashboardTab.goBackToDashboard uses goBack(false, 0, 0) instead of the toolbar path.
        callback.onVehicleSpecsGoBack(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve vehicle info and paint info
        String vehicleInfoString = getArguments().getString(ARG_VEHICLE_INFO);
        // getString returns null for a missing key, and TextUtils.isEmpty treats null as empty, so
        // no paint parse is attempted in that case.
        String vehiclePaintInfoString = getArguments().getString(ARG_VEHICLE_PAINT_INFO);
        try {
            // Equipment is parsed first. If that parse throws, the paint string is never parsed.
            // If only the paint parse throws, vehicleInfo keeps its parsed value.
            vehicleInfo = VehicleClassEquipmentDetails.deserialize(vehicleInfoString);
            if (!TextUtils.isEmpty(vehiclePaintInfoString)) {
                paintInfo = PelvizoPaint.deserialize(vehiclePaintInfoString);
            }
        } catch (JsonParseException e) {
            // The error is only logged; onViewCreated decides what to do from the null field.
            log("Unable to get vehicle equipment info!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view itself.
        return inflater.inflate(R.layout.dashboard_fragment_vehicle_specs, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The callback is resolved before the null check because the early-return path below needs
        // it.
        callback = (Callback) activity.getTabs().get(1);

        // With no equipment data, the fragment goes back at once, before any toolbar setup. It
        // passes false, as for a non-toolbar exit.
        if (vehicleInfo == null) {
            log("No equipment info!");
            callback.onVehicleSpecsGoBack(false);
            return;
        }

        // Only the toolbar back button passes true.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.generic_back_arrow), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onVehicleSpecsGoBack(true);
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.vehicle_specs_title_line_1), getString(R.string.vehicle_specs_title_line_2), true);

        inflater = LayoutInflater.from(getContext());
        scrollView = (ScrollView) v.findViewById(R.id.dashboard_vehicle_specs_scroll_view);
        // scrollView is assigned first, because viewAnimating scrolls it once any section starts
        // animating.
        populateViews(v);
    }

    private void populateViews(View v) {
        // Paint comes first. Each of the four equipment sections then repeats the same steps:
        // brand, animation callback, title, and rows with its own empty-list placeholder.
        populatePaintView(v);

        int currentBrand = PelvizoApp.getInstance().getCurrentBrand();
        CollapsableView collapsableStandard = (CollapsableView) v.findViewById(R.id.dashboard_vehicle_specs_collapsable_standard_equipment);
        collapsableStandard.setBrand(currentBrand);
        collapsableStandard.setCallback(this);
        collapsableStandard.setTitle(getString(R.string.vehicle_specs_section_standard_equipment));
        populateBulletView(collapsableStandard, vehicleInfo.getStandardEquipmentConsolidatedChildList(), getString(R.string.vehicle_specs_standard_equipment_empty));

        CollapsableView collapsableSpecial = (CollapsableView) v.findViewById(R.id.dashboard_vehicle_specs_collapsable_special_equipment);
        collapsableSpecial.setBrand(currentBrand);
        collapsableSpecial.setCallback(this);
        collapsableSpecial.setTitle(getString(R.string.vehicle_specs_section_special_equipment));
        populateBulletView(collapsableSpecial, vehicleInfo.getSpecialEquipmentConsolidatedChildList(), getString(R.string.vehicle_specs_special_equipment_empty));

        CollapsableView collapsableDealerInstalled = (CollapsableView) v.findViewById(R.id.dashboard_vehicle_specs_collapsable_dealer_installed_equipment);
        collapsableDealerInstalled.setBrand(currentBrand);
        collapsableDealerInstalled.setCallback(this);
        collapsableDealerInstalled.setTitle(getString(R.string.vehicle_specs_section_dealer_installed_equipment));
        populateBulletView(collapsableDealerInstalled, vehicleInfo.getDealerInstalledEquipmentConsolidatedChildList(), getString(R.string.vehicle_specs_dealer_installed_equipment_empty));

        CollapsableView collapsableOption = (CollapsableView) v.findViewById(R.id.dashboard_vehicle_specs_collapsable_option_equipment);
        collapsableOption.setBrand(currentBrand);
        collapsableOption.setCallback(this);
        collapsableOption.setTitle(getString(R.string.vehicle_specs_section_option_equipment));
        populateBulletView(collapsableOption, vehicleInfo.getOptionEquipmentConsolidatedChildList(), getString(R.string.vehicle_specs_option_equipment_empty));
    }

    @Override
    public void viewAnimating(CollapsableView view, int deltaY) {
        // Acts only when the section is opening; it scrolls so that the section's top edge sits at
        // the top of the scroll view. A section that is closing causes no scroll.
        if (!view.isClosed()) {
            scrollView.smoothScrollTo(0, view.getTop());
        }
    }

    private void populatePaintView(View v) {
        CollapsableView collapsable = (CollapsableView) v.findViewById(R.id.dashboard_vehicle_specs_collapsable_paint_color);
        collapsable.setBrand(PelvizoApp.getInstance().getCurrentBrand());
        collapsable.setCallback(this);
        collapsable.setTitle(getString(R.string.vehicle_specs_section_paint));

        // The placeholder row is shown when there is no paint object or its display list is empty.
        // It hides the body text and puts the empty message in the title.
        if (paintInfo == null || paintInfo.getDisplayItems(getContext()).isEmpty()) {
            View paintItem = inflater.inflate(R.layout.dashboard_list_item_vehicle_specs_paint, null);
            paintItem.findViewById(R.id.dashboard_vehicle_specs_item_paint_body_text).setVisibility(View.GONE);
            TextView titleText = (TextView) paintItem.findViewById(R.id.dashboard_vehicle_specs_item_paint_color_text);
            titleText.setText(getString(R.string.vehicle_specs_paint_empty));
            collapsable.addView(paintItem);
        } else {
            ArrayList<PelvizoPaint.DisplayItem> displayItems = paintInfo.getDisplayItems(getContext());
            for (int i = 0; i < displayItems.size(); i++) {
                PelvizoPaint.DisplayItem displayItem = displayItems.get(i);
                View paintItem = inflater.inflate(R.layout.dashboard_list_item_vehicle_specs_paint, null);
                CustomFontTextView textTitle = (CustomFontTextView) paintItem.findViewById(R.id.dashboard_vehicle_specs_item_paint_color_text);
                textTitle.setText(displayItem.getTitle());
                CustomFontTextView textBody = (CustomFontTextView) paintItem.findViewById(R.id.dashboard_vehicle_specs_item_paint_body_text);
                textBody.setText(displayItem.getBody());

                // The first row gets extra top padding. It also gets extra bottom padding only
                // when its body is not visible. For example, a single color with a hidden body is
                // padded top and bottom.
                int extraPadding = getContext().getResources().getDimensionPixelSize(R.dimen.space_06_extra_large);
                // If it's the first element, correct its padding
                if (i == 0) {
                    // If there is a body, only correct top vertical padding
                    if (textBody.getVisibility() == View.VISIBLE) {
                        textTitle.setPadding(0, extraPadding, 0, 0);
                    } else {
                        textTitle.setPadding(0, extraPadding, 0, extraPadding);
                    }
                } else {
                    // Later rows are set to zero padding explicitly, which overrides any padding
                    // from the row layout.
                    textTitle.setPadding(0, 0, 0, 0);
                }
                collapsable.addView(paintItem);
            }
        }
    }

    /**
     * A null or empty list yields one row showing the placeholder. Otherwise there is one bulleted
     * row per equipment item, in list order, and only the first row gets extra top padding.
     */
    private void populateBulletView(CollapsableView collapsableView, ArrayList<Equipment> equipmentList, String placeholder) {
        if (equipmentList == null || equipmentList.isEmpty()) {
            View emptyItemLayout = inflater.inflate(R.layout.dashboard_list_item_vehicle_specs_single, null);
            TextView title = (TextView)emptyItemLayout.findViewById(R.id.dashboard_vehicle_specs_item_single_text);
            title.setText(placeholder);
            collapsableView.addView(emptyItemLayout);
            return;
        }
        for (int i = 0; i < equipmentList.size(); i++) {
            Equipment equipment = equipmentList.get(i);
            View itemLayout = inflater.inflate(R.layout.dashboard_list_item_vehicle_specs_single, null);
            TextView title = (TextView)itemLayout.findViewById(R.id.dashboard_vehicle_specs_item_single_text);
            // Each description is passed through the bullet_list_item format string, so the bullet
            // and spacing come from that resource.
            title.setText(String.format(getContext().getString(R.string.bullet_list_item), equipment.getDesc()));
            int extraPadding = getContext().getResources().getDimensionPixelSize(R.dimen.space_06_extra_large);
            if (i == 0) {
                title.setPadding(0, extraPadding, 0, 0);
            } else {
                title.setPadding(0, 0, 0, 0);
            }
            collapsableView.addView(itemLayout);
        }
    }

    /**
     * fromToolbar is true only for the toolbar back button. A vehicle change or missing equipment
     * data passes false.
     */
    public interface Callback {
        void onVehicleSpecsGoBack(boolean fromToolbar);
    }
}
