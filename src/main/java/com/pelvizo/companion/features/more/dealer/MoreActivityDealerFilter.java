/*
 * Lets the user choose one dealer brand and any number of dealer services, then returns both to
 * the calling screen as the activity result. onCreate reads the starting brand and services from
 * the launching intent, builds one brand button per brand and one checkable row per service, and
 * wires their click handlers. Brand clicks and service toggles update the shared fields
 * selectedBrand and selectedServices in place. Both the toolbar back arrow and the apply button go
 * through onBackPressed, which packs those fields into the result intent and sends analytics
 * before the activity closes.
 */
package com.pelvizo.companion.features.more.dealer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.views.BrandedSelectionIconButton;
import com.pelvizo.companion.views.CallToActionButton;

import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as the click listener for all six brand buttons; setBrandSelectorStates registers it.
 */
public class MoreActivityDealerFilter extends DebugLoggingActivity implements View.OnClickListener {

    public static final String ARG_SELECTED_BRAND = "more_activity_dealer_filter_arg_selected_brand";
    public static final String ARG_SELECTED_SERVICES = "more_activity_dealer_filter_arg_selected_services";

    BrandedSelectionIconButton alfa;
    BrandedSelectionIconButton chrysler;
    BrandedSelectionIconButton dodge;
    BrandedSelectionIconButton fiat;
    BrandedSelectionIconButton jeep;
    BrandedSelectionIconButton ram;
    /**
     * Maps each brand number to its button so the selected state can be set by comparing keys
     * against selectedBrand.
     */
    ArrayMap<Integer, BrandedSelectionIconButton> brandSelectors;
    LinearLayout servicesContainer;
    /**
     * Maps each service value to its inflated row, so clear-all can find every checkmark without
     * walking the container.
     */
    ArrayMap<Integer, LinearLayout> serviceSelectors;
    CallToActionButton clearAllButton;
    Toolbar toolbar;

    int selectedBrand;
    /**
     * Holds the service values that are checked; onBackPressed returns this same list object.
     */
    ArrayList<Integer> selectedServices;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_dealer_filter);

        if (getIntent() != null) {
            // Falls back to 1 when the extra is absent before the value is passed through
            // FCABrandTools.
            this.selectedBrand = FCABrandTools.getDefBrandFromInt(getIntent().getIntExtra(ARG_SELECTED_BRAND, 1));
            // There is no button for 0 or 7, so such a value would leave every brand unselected;
            // it is replaced with 1, the Chrysler selector's number.
            if (selectedBrand == 0 || selectedBrand == 7) {
                log("Pelvizo and SRT not filterable brands.");
                selectedBrand = 1;
            }
            this.selectedServices = getIntent().getIntegerArrayListExtra(ARG_SELECTED_SERVICES);
        }

        toolbar = (Toolbar) findViewById(R.id.shared_background_header);
        ((TextView) toolbar.findViewById(R.id.shared_background_title)).setText(R.string.dealer_search_filter_title);
        ImageView back = (ImageView) toolbar.findViewById(R.id.shared_background_back);
        back.setVisibility(View.VISIBLE);
        back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_prev_arrow_left));
        // Back and apply both end in onBackPressed, so leaving by either route returns RESULT_OK
        // with the current choices rather than cancelling.
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView done = (TextView) toolbar.findViewById(R.id.shared_background_nav_button);
        done.setVisibility(View.VISIBLE);
        done.setText(R.string.dealer_search_filter_apply);
        done.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });

        // Each button's setBrand number matches both its map key and the value the onClick switch
        // assigns for its view id; all three must change together.
        this.brandSelectors = new ArrayMap<>();
        this.alfa = (BrandedSelectionIconButton) findViewById(R.id.more_activity_dealer_filter_brand_selector_alfa);
        alfa.setBrand(2);
        this.brandSelectors.put(2, alfa);
        this.chrysler =
                (BrandedSelectionIconButton) findViewById(R.id.more_activity_dealer_filter_brand_selector_chrysler);
        chrysler.setBrand(1);
        this.brandSelectors.put(1, chrysler);
        this.dodge = (BrandedSelectionIconButton) findViewById(R.id.more_activity_dealer_filter_brand_selector_dodge);
        dodge.setBrand(6);
        this.brandSelectors.put(6, dodge);
        this.fiat = (BrandedSelectionIconButton) findViewById(R.id.more_activity_dealer_filter_brand_selector_fiat);
        fiat.setBrand(3);
        this.brandSelectors.put(3, fiat);
        this.jeep = (BrandedSelectionIconButton) findViewById(R.id.more_activity_dealer_filter_brand_selector_jeep);
        jeep.setBrand(4);
        this.brandSelectors.put(4, jeep);
        this.ram = (BrandedSelectionIconButton) findViewById(R.id.more_activity_dealer_filter_brand_selector_ram);
        ram.setBrand(5);
        this.brandSelectors.put(5, ram);
        // Selects the incoming brand and registers this activity as the buttons' listener, so
        // brand taps do nothing before this call.
        setBrandSelectorStates();

        this.servicesContainer = (LinearLayout) findViewById(R.id.more_activity_dealer_filter_services_container);

        // Rows are added in the iteration order of this map, which is the order they appear on
        // screen.
        Map<String, Integer> sortedMap = PelvizoDealer.getSortedServices(this);
        if (this.selectedServices == null) this.selectedServices = new ArrayList<>();
        this.serviceSelectors = new ArrayMap<>();
        for (Map.Entry<String, Integer> entry : sortedMap.entrySet()) {
            final int serviceFinal = entry.getValue();

            String serviceDisplayName = entry.getKey();
            // Inflated with attachToRoot false so the container's layout params are applied
            // without attaching; the row is attached once by addView below.
            final LinearLayout newRow =
                    (LinearLayout) getLayoutInflater().inflate(R.layout.more_activity_dealer_filter_service_row,
                                                               servicesContainer,
                                                               false);
            // Bottom padding puts a small gap between consecutive service rows.
            newRow.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.spacing_sml));
            final ImageView check = (ImageView) newRow.findViewById(R.id.more_activity_dealer_filter_row_check);
            check.setBackground(ContextCompat.getDrawable(this, R.drawable.background_dealer_filter_service_checker));
            // The starting checkmark compares the raw stored values with this row's value
            // directly.
            if (selectedServices.contains(serviceFinal)) {
                check.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_checkmark_grey));
            } else {
                check.setImageDrawable(null);
            }
            ((TextView) newRow.findViewById(R.id.more_activity_dealer_filter_row_text)).setText(serviceDisplayName);
            newRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Toggle the service in the selection
                    int indexOfService = -1;
                    // Stored values are compared after mapping through
                    // PelvizoDealer.getDefServiceForInt. Only the first match is found and removed.
                    for (int i = 0; i < selectedServices.size(); i++) {
                        if (serviceFinal == PelvizoDealer.getDefServiceForInt(selectedServices.get(i))) {
                            indexOfService = i;
                            break;
                        }
                    }
                    if (indexOfService != -1) {
                        selectedServices.remove(indexOfService);
                        check.setImageDrawable(null);
                    } else {
                        selectedServices.add(serviceFinal);
                        check.setImageDrawable(ContextCompat.getDrawable(MoreActivityDealerFilter.this,
                                                                         R.drawable.ic_checkmark_grey));
                    }
                }
            });
            // Makes the whole row the tap target, not just the check image.
            newRow.setClickable(true);
            servicesContainer.addView(newRow);
            // A repeated service value in the sorted map would overwrite the earlier row here,
            // leaving that row out of clear-all.
            serviceSelectors.put(serviceFinal, newRow);
        }
        this.clearAllButton = (CallToActionButton) findViewById(R.id.more_activity_dealer_filter_clear_all);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only the services are cleared; the selected brand stays as it is.
                selectedServices.clear();
                for (int key : serviceSelectors.keySet()) {
                    LinearLayout rowContainer = serviceSelectors.get(key);
                    ImageView check = (ImageView) rowContainer.findViewById(R.id.more_activity_dealer_filter_row_check);
                    check.setImageDrawable(null);
                }
            }
        });
    }

    /**
     * Ids other than the six brand buttons fall through the switch and keep the current brand, but
     * still refresh the buttons.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_activity_dealer_filter_brand_selector_alfa:
                selectedBrand = 2;
                break;
            case R.id.more_activity_dealer_filter_brand_selector_chrysler:
                selectedBrand = 1;
                break;
            case R.id.more_activity_dealer_filter_brand_selector_dodge:
                selectedBrand = 6;
                break;
            case R.id.more_activity_dealer_filter_brand_selector_fiat:
                selectedBrand = 3;
                break;
            case R.id.more_activity_dealer_filter_brand_selector_jeep:
                selectedBrand = 4;
                break;
            case R.id.more_activity_dealer_filter_brand_selector_ram:
                selectedBrand = 5;
                break;
        }
        setBrandSelectorStates();
        // The clear-all button takes the brand only after a tap; at creation it keeps whatever its
        // layout gives it.
        clearAllButton.setBrand(selectedBrand);
    }

    /**
     * Runs on every brand change as well as at start, so it re-sets the same listener each time;
     * exactly one button ends up selected when selectedBrand matches a key, none otherwise.
     */
    private void setBrandSelectorStates() {
        for (int key : brandSelectors.keySet()) {
            BrandedSelectionIconButton selector = brandSelectors.get(key);
            if (selector != null) {
                selector.setOnClickListener(this);
                if (key == selectedBrand) {
                    selector.setSelected(true);
                } else {
                    selector.setSelected(false);
                }
            }
        }
    }

    @Override public void onBackPressed() {
        Intent result = new Intent();
        // The services extra is attached only when at least one service is checked, so a caller
        // gets no list at all, rather than an empty one, after clear-all.
        if (selectedServices != null && selectedServices.size() > 0) {
            result.putIntegerArrayListExtra(ARG_SELECTED_SERVICES, selectedServices);
            PropsAndEvars propsAndEvars = new PropsAndEvars();
            // The tracked value is the brand display name followed by the services text, e.g.
            // brand then ",A,B" for two checked services.
            propsAndEvars.addBothEvarAndProp("dealerSearchFilter",
                                             FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), selectedBrand)
                                                     + getServices());
            AnalyticsUtil.adobeTrackActionWithGlobals("dealerSearchFilter", propsAndEvars);
        }
        // The brand is always returned, even when no services are set.
        result.putExtra(ARG_SELECTED_BRAND, selectedBrand);
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_OK, result);
        AnalyticsUtil.adobeTrackAction("dealerSearchFilter",
                                       "dealerSearchFilter",
                                       "default",
                                       null);
        super.onBackPressed();
    }

    /**
     * Puts a comma before every service name, not between them, so two services give ",A,B" and an
     * empty list gives an empty string; this lets the text follow the brand name directly.
     */
    private String getServices() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectedServices.size(); i++) {
            builder.append(",");
            builder.append(PelvizoDealer.getService(selectedServices.get(i), this));
        }
        return builder.toString();
    }
}
