/*
 * Shows the details of one service history record and hands all navigation back to the activity's
 * tab at index 2 through the Callback interface. The record arrives as a parcelable argument in
 * onCreate, or later through updateHistoryItem. onViewCreated sets up the toolbar and finds the
 * views, then fillViews copies the record into them. fillViews depends on the view fields found in
 * onViewCreated, so updateHistoryItem refreshes the screen only while the fragment is added. Any
 * change of the current vehicle asks the callback to go back with showList true.
 */
package com.pelvizo.companion.features.maintenance.records;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.SectionHeader;

import java.text.NumberFormat;
import java.util.Locale;

public class MaintenanceRecords extends MainActivityFragment {

    /**
     * Bundle key under which the caller must put the CombinedHistoryItem parcelable; onCreate
     * reads it, and without it the page asks to go back at once.
     */
    public static final String ARG_HISTORY_ITEM = "arg_maintenance_history_view_item_history_item";

    /**
     * Implemented by the activity's tab at index 2. This fragment never navigates on its own; it
     * only asks the callback to go back or to open the editor.
     */
    public interface Callback {
        /**
         * The shown code passes false from the toolbar back button and from onCreate when
         * arguments are missing, and true after a vehicle change.
         */
        void historyViewItemOnBack(boolean showList);
        /**
         * Receives recordsItem as it is at click time, so an item replaced through
         * updateHistoryItem is the one handed to the editor.
         */
        void historyViewItemOnEdit(CombinedHistoryItem editable);
    }

    /**
     * The record on screen. It stays null only when the arguments lacked it, and onViewCreated
     * then skips the toolbar and all filling.
     */
    CombinedHistoryItem recordsItem;
    Callback callback;

    CustomFontTextView mileage;
    CustomFontTextView date;
    CustomFontTextView descriptionTitle;
    CustomFontTextView description;
    CustomFontTextView providerTitle;
    CustomFontTextView provider;
    CustomFontTextView locationTitle;
    CustomFontTextView location;
    SectionHeader categoriesHeader;
    LinearLayout categoriesContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the argument there is nothing to show, so the callback is fetched early and
        // asked to leave with showList false before any view exists.
        if (getArguments() != null && getArguments().containsKey(ARG_HISTORY_ITEM)) {
            recordsItem = getArguments().getParcelable(ARG_HISTORY_ITEM);
        } else {
            log("Missing arguments with history item");
            callback = (Callback) activity.getTabs().get(2);
            callback.historyViewItemOnBack(false);
        }
    }

    /**
     * Always stores the new item, and redraws only when isAdded is true; otherwise onViewCreated
     * fills the views from the stored item later.
     */
    public void updateHistoryItem(CombinedHistoryItem newItem) {
        recordsItem = newItem;
        if (isAdded()) {
            fillViews();
        }
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // ANY vehicle change should kick the user out of this view
        callback.historyViewItemOnBack(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_maintenance_add_history_item_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tab at index 2 must implement Callback, or this cast throws ClassCastException.
        // callback is set here, or earlier in onCreate when the arguments are missing; the page
        // is then already leaving and nothing is filled.
        callback = (Callback) activity.getTabs().get(2);
        if (recordsItem == null) {
            return;
        }
        pelvizoFragmentCallback.setToolbarTitle(
                getString(R.string.maint_history_records_title),
                getString(R.string.maint_history_records_subtitle), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.historyViewItemOnBack(false);
            }
        });
        // Only NONCHRYSLER_ITEM records get an Edit button. For all other types the right button is
        // hidden, so one left over from another screen does not stay on the toolbar.
        if (recordsItem.getItemType() == CombinedHistoryItem.NONCHRYSLER_ITEM) {
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.edit), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.historyViewItemOnEdit(recordsItem);
                }
            });
        } else {
            pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        }

        // These lookups must happen before the fillViews call at the end of this method, which
        // writes to every one of these fields.
        mileage = (CustomFontTextView) view.findViewById(R.id.fragment_item_details_mileage);
        date = (CustomFontTextView) view.findViewById(R.id.fragment_item_details_date);

        descriptionTitle = (CustomFontTextView) view.findViewById(R.id.fragment_item_details_category_title);
        description = (CustomFontTextView) view.findViewById(R.id.fragment_item_details_category);
        providerTitle = (CustomFontTextView) view.findViewById(R.id.fragment_item_details_provider_title);
        provider = (CustomFontTextView) view.findViewById(R.id.fragment_item_details_provider);
        locationTitle = (CustomFontTextView) view.findViewById(R.id.fragment_item_details_location_title);
        location = (CustomFontTextView) view.findViewById(R.id.fragment_item_details_location);

        categoriesHeader = (SectionHeader) view.findViewById(R.id.fragment_item_details_categories_heading);
        categoriesContainer = (LinearLayout) view.findViewById(R.id.fragment_item_details_categories);

        fillViews();
    }

    /**
     * Needs a non-null recordsItem and the view fields from onViewCreated. TextUtils.isEmpty
     * treats null and "" alike, so a record with no provider hides both the provider label and its
     * value; each text-and-title pair is shown or hidden together.
     */
    private void fillViews() {
        // Formats with grouping for the default locale, so an odometer of 45210 shows as "45,210"
        // in an English locale.
        mileage.setText(NumberFormat.getIntegerInstance().format(recordsItem.getOdometer()));
        date.setText(Util.getHistoryItemDateFormat().format(recordsItem.getDate()));

        boolean noServiceDescription = TextUtils.isEmpty(recordsItem.getServiceDescription());
        description.setVisibility(noServiceDescription ? View.GONE : View.VISIBLE);
        descriptionTitle.setVisibility(noServiceDescription ? View.GONE : View.VISIBLE);
        if (!noServiceDescription) {
            description.setText(recordsItem.getServiceDescription());
        }

        boolean noProvider = TextUtils.isEmpty(recordsItem.getServiceProvider());
        provider.setVisibility(noProvider ? View.GONE : View.VISIBLE);
        providerTitle.setVisibility(noProvider ? View.GONE : View.VISIBLE);
        if (!noProvider) {
            provider.setText(recordsItem.getServiceProvider());
        }

        boolean noLocation = TextUtils.isEmpty(recordsItem.getServiceProviderLocation());
        location.setVisibility(noLocation ? View.GONE : View.VISIBLE);
        locationTitle.setVisibility(noLocation ? View.GONE : View.VISIBLE);
        if (!noLocation) {
            location.setText(recordsItem.getServiceProviderLocation());
        }

        // Clearing first lets fillViews run again after updateHistoryItem without appending a
        // second copy of the category rows.
        categoriesContainer.removeAllViews();
        // CHRYSLER_ITEM records show neither the categories header nor any rows. Every other type
        // lists one row per performed service id.
        if (recordsItem.getItemType() == CombinedHistoryItem.CHRYSLER_ITEM) {
            categoriesContainer.setVisibility(View.GONE);
            categoriesHeader.setVisibility(View.GONE);
        } else {
            categoriesContainer.setVisibility(View.VISIBLE);
            categoriesHeader.setVisibility(View.VISIBLE);

            // build the categories
            for (String nonCServiceId : recordsItem.getNonchryslerServicesPerformed()) {
                // Each performed service id is looked up in the item's category map, and the
                // mapped string becomes the text of one bulleted row.
                String categoryAndService = recordsItem.getNonchryslerServiceCategoryMap().get(nonCServiceId);
                categoriesContainer.addView(buildMaintenanceCategoryItem(categoryAndService));
            }
        }
    }

    /**
     * Builds one category row in code: a text view styled through a ContextThemeWrapper, holding
     * the category text inside the bulleted-list format string, sized to wrap its content and
     * aligned left.
     */
    private CustomFontTextView buildMaintenanceCategoryItem(String maintenanceCategory) {
        int margin = getResources().getDimensionPixelSize(R.dimen.spacing_standard);
        CustomFontTextView result = new CustomFontTextView(
                        new ContextThemeWrapper(getActivity(), R.style.CustomFontTextView_Body),
                        null, 0);
        // Locale.US is used only for applying the pattern; the pattern itself comes from
        // resources, so its wording can still be localised.
        result.setText(String.format(Locale.US, getString(R.string.tier1_bulleted_list_item), maintenanceCategory));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only top and bottom margins are set, and LinearLayout adds neighbouring margins, so two
        // consecutive rows sit two standard spacings apart.
        params.setMargins(0, margin, 0, margin);
        params.gravity = Gravity.LEFT;
        result.setLayoutParams(params);

        return result;
    }

}
