/*
 * Runs navigation for the maintenance section. It builds each detail page (schedule item, chart,
 * history record, add/edit form, recall details, recall FAQ, dealer selection), puts its inputs in
 * a Bundle under string keys, and pushes it with goForwardToPage under a tag. The same object
 * receives the back callbacks of those pages and turns each one into goBack or goBackToHome. Tags
 * are also lookup keys: goBack and historyAddEditItemOnBack find live fragments by tag, so pages
 * must be pushed under the tags those methods search for.
 */
package com.pelvizo.companion.features.maintenance;

import android.os.Bundle;

import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.obdaren.fcaclient.data.brand.recall.Recall;
import com.obdaren.tweddleclient.data.MSXIMaintenanceRecommendedChart;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.PelvizoMaintRecommendedItem;
import com.pelvizo.companion.data.RatePrompter;
import com.pelvizo.companion.features.dashboard.oss.OssSelectDealerFragment;
import com.pelvizo.companion.features.maintenance.recalls.MaintenanceRecallsFragmentFAQ;
import com.pelvizo.companion.features.maintenance.recalls.MaintenanceRecallsFragmentRecallDetails;
import com.pelvizo.companion.features.maintenance.recommended.MaintenanceRecommendedFragmentViewItem;
import com.pelvizo.companion.features.maintenance.recommended.MaintenanceRecommendedFragmentViewItemNew;
import com.pelvizo.companion.features.maintenance.records.MaintenanceRecords;
import com.pelvizo.companion.features.maintenance.records.MaintenanceRecordsFragmentAddEditItem;
import com.pelvizo.companion.util.Util;

import java.util.ArrayList;

/**
 * One object serves as the callback for several fragments; the recall FAQ fragment reaches it by
 * casting activity.getTabs().get(2) to its Callback, and getTab here returns 2.
 */
public class MaintenanceTab extends TabManager implements
        MaintenanceFragmentSectionTabs.MaintenanceHomeCallback,
        MaintenanceRecallsFragmentFAQ.Callback,
        MaintenanceRecallsFragmentRecallDetails.Callback,
        MaintenanceRecommendedFragmentViewItemNew.Callback,
        MaintenanceRecords.Callback,
        MaintenanceRecordsFragmentAddEditItem.Callback {
    // Key
    public static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_maintenance";
    // Tag
    public static final String TAG_FRAGMENT_HOME = "tag_fragment_maintenance_home";
    /**
     * goBack searches for this tag to decide whether the add/edit form handles back itself.
     */
    public static final String TAG_FRAGMENT_HISTORY_ADD_EDIT_ITEM =
            "tag_fragment_maintenance_history_add_edit_item";
    /**
     * historyAddEditItemOnBack searches for this tag to tell whether the form was opened on top of
     * a record view page.
     */
    public static final String TAG_FRAGMENT_HISTORY_VIEW_ITEM =
            "tag_fragment_maintenance_history_view_item";
    /**
     * Both schedule detail pages, the single-item one and the chart one, are pushed under this one
     * tag.
     */
    public static final String TAG_FRAGMENT_SCHEDULE_VIEW_ITEM =
            "tag_fragment_schedule_view_item";
    public static final String TAG_FRAGMENT_RECALL_DETAILS_ITEM =
            "tag_fragment_recall_details_item";
    public static final String TAG_FRAGMENT_RECALL_FAQ =
            "tag_fragment_recall_faq";
    // Tag for OSS.
    private static final String TAG_FRAGMENT_NEW_OSS = "tag_fragment_oss";

    public MaintenanceTab(ToolbarFragmentActivity activity) {
        super(activity);
    }

    @Override
    public Object getTab() {
        return 2;
    }

    @Override
    public PelvizoFragment createHomeFragment() {
        return new MaintenanceFragmentSectionTabs();
    }

    @Override
    public void goToPage(String action) {
        // Return home and flush the pending transactions first, so that getCurrentFragment reads
        // the section-tab home and the cast below works on it.
        goBackToHome(false);
        fragmentManager.executePendingTransactions();

        switch (action) {
            case "tag_maintenance_tab_schedule": {
                // Move to tab "Schedule".
                ((MaintenanceFragmentSectionTabs) getCurrentFragment()).switchToTab(MaintenanceFragmentSectionTabs.Tab.RECOMMENDED, false);
                break;
            }
            case "tag_maintenance_tab_recalls": {
                // Move to tab "Recalls".
                ((MaintenanceFragmentSectionTabs) getCurrentFragment()).switchToTab(MaintenanceFragmentSectionTabs.Tab.RECALLS, false);
                break;
            }
            // Any other action only returns home and leaves the selected section as it was.
            default:
        }
    }

    @Override
    public void scheduleShowItem(PelvizoMaintRecommendedItem item, boolean hideCost) {
        MaintenanceRecommendedFragmentViewItem fragment = new MaintenanceRecommendedFragmentViewItem();
        Bundle args = new Bundle();
        args.putParcelable("arg_maintenance_schedule_view_item_schedule_item", item);
        // The hideCost flag is stored under the chart_only key, so true shows the item without its
        // cost.
        args.putBoolean("arg_maintenance_schedule_view_item_chart_only", hideCost);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_SCHEDULE_VIEW_ITEM, false);
    }

    @Override
    public void maintenanceDetailPage(ArrayList<MSXIMaintenanceRecommendedChart> chart, String title) {
        MaintenanceRecommendedFragmentViewItemNew fragment = new MaintenanceRecommendedFragmentViewItemNew();
        Bundle args = new Bundle();
        args.putParcelableArrayList("arg_maintenance_chart_list_item", chart);
        args.putString("arg_maintenance_chart_title", title);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_SCHEDULE_VIEW_ITEM, false);
    }

    @Override
    public void historyAddEditItem(CombinedHistoryItem item, int mileage) {
        PelvizoFragment fragment = new MaintenanceRecordsFragmentAddEditItem();
        // With a null item no Bundle is set at all, so the mileage is dropped as well and the
        // fragment gets no arguments.
        if (item != null) {
            Bundle args = new Bundle();
            args.putParcelable("arg_maintenance_history_add_edit_item_history_item", item);
            args.putInt("arg_maintenance_history_add_edit_item_current_mileage", mileage);
            fragment.setArguments(args);
        }
        goForwardToPage(fragment, TAG_FRAGMENT_HISTORY_ADD_EDIT_ITEM, false);
    }

    @Override
    public void historyShowItem(CombinedHistoryItem item) {
        PelvizoFragment fragment = new MaintenanceRecords();
        Bundle args = new Bundle();
        args.putParcelable("arg_maintenance_history_view_item_history_item", item);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_HISTORY_VIEW_ITEM, false);
    }

    @Override
    public void recallShowItem(Recall item) {
        PelvizoFragment fragment = new MaintenanceRecallsFragmentRecallDetails();
        Bundle args = new Bundle();
        args.putString("recall_desc", item.getCampaignDesc());
        args.putBoolean("recall_status", item.isRecallComplete());
        // Both recall dates are turned into text with the pattern "MMMM dd, yyyy": full month
        // name, two-digit day, four-digit year.
        args.putString("recall_issue_date", Util.getReadableDateString("MMMM dd, yyyy", item.getVinLiveDate()));
        args.putString("defect_report_date", Util.getReadableDateString("MMMM dd, yyyy", item.getAgencyReportDate()));
        args.putString("Chrysler_recall_number", item.getFcaCampaignNumber());
        args.putString("NHTSA_recall_number", item.getAgencyCampaignNumber());
        args.putString("safety_defect_desc", item.getConditionAndRisk());
        args.putString("safety_repair_desc", item.getRepairDescription());
        args.putString("safety_risk", item.getRepairDescription());
        args.putString("safety_defect_desc", item.getConditionAndRisk());
        args.putString("vin_recall_status", item.getVinCampaignStatus());
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_RECALL_DETAILS_ITEM, false);
    }

    @Override
    public void onRecallDetailsGoBack(boolean goHome) {
        if (goHome) {
            // goHome picks the three-argument goBack overload; otherwise back goes through the
            // goBack override below.
            goBack(false, 0, 0);
        } else {
            goBack(false);
        }
    }


    @Override
    public void onRecallFAQGoBack(boolean goHome) {
        // The FAQ fragment passes true here when the current vehicle changes, and false from its
        // toolbar back button.
        if (goHome) {
            goBack(false, 0, 0);
        } else {
            goBack(false);
        }
    }


    @Override
    public void recallShowInformation(int position) {
        PelvizoFragment fragment = new MaintenanceRecallsFragmentFAQ();
        Bundle args = new Bundle();
        // The FAQ page only checks whether this value is above zero; if it is, the page scrolls to
        // its campaigns section.
        args.putInt("scroll_position", position);
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_RECALL_FAQ, false);
    }

    @Override
    public void historyViewItemOnEdit(CombinedHistoryItem item) {
        // Editing from the record view always passes a non-null item, so the form gets arguments,
        // with mileage set to 0.
        historyAddEditItem(item, 0);
    }

    @Override
    public void historyViewItemOnBack(boolean goHome) {
        if (goHome) {
            goBack(false, 0, 0);
        } else {
            goBack(false);
        }
    }

    @Override
    public boolean goBack(boolean performNavUpOnHome) {
        // Let an active add/edit page handle back itself.
        MaintenanceRecordsFragmentAddEditItem fragment = (MaintenanceRecordsFragmentAddEditItem) fragmentManager.findFragmentByTag(TAG_FRAGMENT_HISTORY_ADD_EDIT_ITEM);

        // While the add/edit form is on top and not already leaving, back is handed to it through
        // tryGoBack instead of popping it. Once it reports that it is exiting, back falls through
        // to the normal pop.
        if (fragment != null &&
                fragment.isCurrentFragment() &&
                !fragment.isExiting()) {

            fragment.tryGoBack();
        } else {
            super.goBack(performNavUpOnHome);
        }
        // Back is reported as handled in every case, including when the form took it.
        return true;
    }

    @Override
    public void historyAddEditItemOnHome() {
        goBackToHome(false);
    }

    @Override
    public void historyAddEditItemOnBack(CombinedHistoryItem item, boolean goHome, boolean change, boolean fromFillIn) {
        // A change takes priority over goHome and the other checks: the method returns home with
        // the three-argument overload.
        if(change){
            goBackToHome(false, 0,0);
        }else if (item != null &&
                fragmentManager.findFragmentByTag(TAG_FRAGMENT_HISTORY_VIEW_ITEM) != null) {
            // If adding/editing called from "View History Item" page.
            if (goHome) {
                goBackToHome(false);
            } else {
                // This lookup repeats the one in the condition above, so it is non-null here. The
                // view page gets the edited item before the form is popped, which lets it show the
                // new data when it comes back into view.
                MaintenanceRecords fragmentOfViewItem = (MaintenanceRecords)
                        fragmentManager.findFragmentByTag(TAG_FRAGMENT_HISTORY_VIEW_ITEM);
                fragmentOfViewItem.updateHistoryItem(item);
                goBack(false);
            }
        } else {
            //Prompt the rating popups if necessary
            if (activity != null && fromFillIn) {
                // The rating prompt can only appear on this last path, and only when the form was
                // reached from fill-in and activity is set.
                RatePrompter.getInstance().showPromptIfNecessary(activity);
            }


            // This goes through the goBack override; it delegates to the form only while the form
            // is current and not exiting.
            goBack(false);
        }
    }

    @Override
    public void scheduleViewItemOnBack(boolean goHome) {
        if (goHome) {
            goBack(false, 0,0);
        } else {
            goBack(false);
        }
    }

    @Override
    public void onClickScheduleServiceFromRecommendedSectionTab() {
        // Each tap builds a new dealer selection page under the OSS tag.
        PelvizoFragment fragment = new OssSelectDealerFragment();
        goForwardToPage(fragment, TAG_FRAGMENT_NEW_OSS, false);
    }

    @Override
    public void onClickScheduleServiceFromRecordSectionTab() {
        // This is the same flow as the recommended section's button, reached from the records
        // section.
        PelvizoFragment fragment = new OssSelectDealerFragment();
        goForwardToPage(fragment, TAG_FRAGMENT_NEW_OSS, false);
    }

    @Override
    public String getFragmentDequeKey() {
        // TabManager uses this key for this tab's fragment deque.
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public String getHomeFragmentTag() {
        // This is the tag of the home fragment that createHomeFragment builds.
        return TAG_FRAGMENT_HOME;
    }
}
