/*
 * Manages the More tab's page stack inside MainActivity and answers the callbacks of the pages and
 * menu it hosts. Most menu rows start a separate activity through startScreen, which adds the
 * slide transition. The page callbacks move within the stack through TabManager's goBack,
 * goBackToHome and goForwardToPage. goToPage shows a page already in the stack again by tag; for
 * other tags it opens the dealer page, the dealer search or the company car screen, or hands over
 * to TabManager. Dealer screens open as YourDealerActivity, with a "fragment_type" extra that
 * chooses the page.
 */
package com.pelvizo.companion.features.more;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.accident.MoreFragmentAccidentCreateEditReport;
import com.pelvizo.companion.features.more.accident.MoreFragmentAccidentListReports;
import com.pelvizo.companion.features.more.account.UpdateAccountInformationBaseFragment;
import com.pelvizo.companion.features.more.customercare.CustomerCareLaunchType;
import com.pelvizo.companion.features.more.dealer.MoreFragmentDealer;
import com.pelvizo.companion.features.more.garage.vehicle.edit.MoreFragmentEditVehicle;
import com.pelvizo.companion.features.more.pickuup_dropoff.PickUpDropOffFragment;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.util.NavigationUtil;

/**
 * The More tab (tab 6 of MainActivity). Its home is the More menu; the menu rows open the same
 * screens as the navigation drawer. The pages of this tab (dealer, pick-up and drop-off, accident
 * reports, account, vehicle edit) find this manager through getTabs().get(6) and call back into it.
 */
public class MoreTabNew extends TabManager implements
        MoreFragmentHomeNew.MenuCallback,
        MoreFragmentHome.MenuCallback,
        MoreFragmentDealer.DealerCallback,
        PickUpDropOffFragment.PickUpDropOffCallback,
        MoreFragmentAccidentListReports.EditReportCallback,
        MoreFragmentAccidentCreateEditReport.CreateReportCallback,
        UpdateAccountInformationBaseFragment.Callback,
        MoreFragmentEditVehicle.Callback {

    /**
     * Returned by getFragmentDequeKey, under which TabManager keeps this tab's stack.
     */
    public static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_more";
    public static final String TAG_FRAGMENT_HOME = "tag_fragment_more_home";
    public static final String TAG_FRAGMENT_DEALER = "tag_fragment_more_dealer";
    public static final String TAG_FRAGMENT_DEALER_SEARCH = "tag_fragment_more_dealer_search";
    /**
     * Never pushed as a page: goToPage with this tag starts CompanyCarActivity.
     */
    public static final String TAG_FRAGMENT_COMPANY_CAR = "tag_fragment_company_car";
    public static final String TAG_FRAGMENT_ACCIDENT_CREATE = "tag_fragment_more_aa_create";

    /** YourDealerActivity "fragment_type" values. */
    private static final int DEALER_PICK_UP_DROP_OFF = 1;
    private static final int DEALER_SEARCH = 2;
    /**
     * Used by the accident report page to search for a collision repair shop.
     */
    private static final int DEALER_COLLISION_SHOP = 5;

    public MoreTabNew(ToolbarFragmentActivity activity) {
        super(activity);
    }

    @Override
    public Object getTab() {
        // Must stay equal to the index pages use in getTabs().get(6) to find this manager.
        return 6;
    }

    @Override
    public PelvizoFragment createHomeFragment() {
        // The home is MoreFragmentHomeNew; MoreFragmentHome's MenuCallback is also implemented, so
        // either menu can call in.
        return new MoreFragmentHomeNew();
    }

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }

    /**
     * Pages of this tab reached from elsewhere (MainActivity results, the accident list): a page
     * already in the stack is shown again, the others are opened.
     */
    @Override
    public void goToPage(String tag, Bundle args) {
        // A page already open under this tag goes through TabManager, so it is not pushed a second
        // time; a null tag never matches.
        for (PelvizoFragment fragment : getFragmentDeque()) {
            if (tag != null && tag.equals(fragment.getTag())) {
                super.goToPage(tag, args);
                return;
            }
        }
        if (TAG_FRAGMENT_DEALER.equals(tag)) {
            // The dealer page always sits directly on home: the stack is cut back first, then the
            // page is pushed with an empty Bundle if none was given.
            goBackToHome(false);
            PelvizoFragment fragment = new MoreFragmentDealer();
            fragment.setArguments(args != null ? args : new Bundle());
            goForwardToPage(fragment, TAG_FRAGMENT_DEALER, false);
        } else if (TAG_FRAGMENT_DEALER_SEARCH.equals(tag)) {
            // The dealer search is an activity, not a page: it opens with the current permission
            // state and without the pick-up and drop-off filter.
            openDealerSearch(hasLocationPermission(), false);
        } else if (TAG_FRAGMENT_COMPANY_CAR.equals(tag)) {
            startScreen(new Intent(activity, CompanyCarActivity.class));
        } else {
            super.goToPage(tag, args);
        }
    }

    private void startScreen(Intent intent) {
        activity.startActivity(intent);
        // Every screen started from this tab slides in the same way.
        activity.overridePendingTransition(R.anim.anim_slide_in_right_to_left, R.anim.anim_slide_out_left_to_right);
    }

    /**
     * Only fine location counts; coarse location alone gives false.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * pickUpDropOffOnly is true only when called from onClickFindAnotherDealer; goToPage passes
     * false.
     */
    private void openDealerSearch(boolean permissionGranted, boolean pickUpDropOffOnly) {
        Intent intent = new Intent(activity, YourDealerActivity.class);
        intent.putExtra("fragment_type", DEALER_SEARCH);
        intent.putExtra("location_permission_granted", permissionGranted);
        intent.putExtra("start_dealer_searching", true);
        intent.putExtra("enable_pudo_filter", pickUpDropOffOnly);
        startScreen(intent);
    }

    // Menu

    @Override
    public void onClickNewScheduleService() {
        // With a preferred dealer the appointment flow opens for it directly; without one the
        // dealer selection screen opens first.
        PelvizoDealer dealer = PelvizoApp.getInstance().getCurrentUser().getPreferredDealer();
        if (dealer != null) {
            NavigationUtil.goToMakeOSSAppt(activity, dealer);
        } else {
            NavigationUtil.goToOpenSelectDealerScreen(activity, null);
        }
    }

    @Override
    public void onClickPickUpDropOffCard() {
        Intent intent = new Intent(activity, YourDealerActivity.class);
        // Type 1 opens the pick-up and drop-off page.
        intent.putExtra("fragment_type", DEALER_PICK_UP_DROP_OFF);
        startScreen(intent);
    }

    @Override
    public void onClickMenuGarage() {
        startScreen(new Intent(activity, YourGarageActivity.class));
    }

    @Override
    public void onClickMenuLegal() {
        Intent intent = new Intent(activity, LegalInfoActivity.class);
        // LegalInfoActivity takes a boolean flag per page instead of a type value: legal info
        // here, privacy in onClickMenuPrivacyPolicy.
        intent.putExtra("fragment_type_legal_info", true);
        startScreen(intent);
    }

    @Override
    public void onClickFingerprint() {
        startScreen(new Intent(activity, FingerprintAuthenticationActivity.class));
    }

    @Override
    public void onClickMenuCustomerCare() {
        Intent intent = new Intent(activity, CustomerCareActivity.class);
        // The launch type chooses the customer care entry point in CustomerCareActivity.
        intent.putExtra("fragment_customer_care_launch_type", CustomerCareLaunchType.CUSTOMER_CARE);
        startScreen(intent);
    }

    @Override
    public void onClickMenuUconnect() {
        startScreen(new Intent(activity, UConnectActivity.class));
    }

    @Override
    public void onClickMenuAccident() {
        startScreen(new Intent(activity, DocumentAccidentActivity.class));
    }

    @Override
    public void onClickMenuCompanyCar() {
        startScreen(new Intent(activity, CompanyCarActivity.class));
    }

    @Override
    public void onClickMenuPrivacyPolicy() {
        Intent intent = new Intent(activity, LegalInfoActivity.class);
        intent.putExtra("fragment_type_privacy", true);
        startScreen(intent);
    }

    @Override
    public void onClickMenuAccount() {
        startScreen(new Intent(activity, YourAccountActivity.class));
    }

    /**
     * As the drawer's "Your dealer": MainActivity asks for location, then opens the dealer screen.
     */
    @Override
    public void onClickMenuDealer() {
        ((MainActivity) activity).askForLocationPermission(0);
    }

    @Override
    public void onClickFAQ() {
        startScreen(new Intent(activity, FAQActivity.class));
    }

    // Dealer page

    @Override
    public void dealerOnGoBack() {
        // Pops only the dealer page; goToPage always places it directly on home.
        goBack(false);
    }

    @Override
    public void scheduleOSS() {
        // The dealer page's schedule button runs the same flow as the menu's schedule service row.
        onClickNewScheduleService();
    }

    // Pick-up and drop-off page

    @Override
    public void onBackBtnClicked(boolean isHamBurgerBtn) {
        // The hamburger flag is not used: both buttons pop one page.
        goBack(false);
    }

    @Override
    public void onClickFindAnotherDealer(boolean isPermission) {
        // This search comes from the pick-up and drop-off page, so only dealers offering it are
        // listed.
        openDealerSearch(isPermission, true);
    }

    @Override
    public void onOpenSelectVehicleFragment(PelvizoDealer nearestDealer) {
        // Uses the dealer the page passes, not the preferred dealer that onClickNewScheduleService
        // uses.
        NavigationUtil.goToMakeOSSAppt(activity, nearestDealer);
    }

    // Accident reports

    @Override
    public void editReportOnAddReport() {
        // A new report opens the create page with no arguments; editReportOnClickReport passes a
        // date instead.
        goForwardToPage(new MoreFragmentAccidentCreateEditReport(), TAG_FRAGMENT_ACCIDENT_CREATE, false);
    }

    @Override
    public void editReportOnClickReport(AccidentReport report) {
        PelvizoFragment fragment = new MoreFragmentAccidentCreateEditReport();
        Bundle args = new Bundle();
        // An existing report is passed by its date, as milliseconds since the epoch under
        // ARG_EXISTING_REPORT_DATE.
        args.putLong(MoreFragmentAccidentCreateEditReport.ARG_EXISTING_REPORT_DATE, report.getDate().getTime());
        fragment.setArguments(args);
        goForwardToPage(fragment, TAG_FRAGMENT_ACCIDENT_CREATE, false);
    }

    @Override
    public void createReportOnGoBack() {
        goBack(false);
    }

    @Override
    public void createReportOnClickRepairShop() {
        Intent intent = new Intent(activity, YourDealerActivity.class);
        intent.putExtra("fragment_type", DEALER_COLLISION_SHOP);
        // The collision shop search gets the permission under its own extra key, not the
        // "location_permission_granted" key the dealer search uses.
        intent.putExtra("location_search_arg_location_permissions_granted", hasLocationPermission());
        startScreen(intent);
    }

    // Account and vehicle pages

    @Override
    public void goHomeFromAccount() {
        // Leaving the account pages returns to the More home and drops every page above it.
        goBackToHome(false);
    }

    @Override
    public void onEditVehicleGoBack(boolean nicknameChanged) {
        // nicknameChanged is not used; the edit page is only popped.
        goBack(false);
    }
}
