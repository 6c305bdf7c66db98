/*
 * Hosts the main screen: a bottom navigation bar whose tabs each own a TabManager, and a single
 * fragment container in which the current tab's top fragment is attached while the others are
 * detached. Each TabManager keeps a deque of fragments whose first element is the page on top.
 * onCreate must build the navbar before setupTabs and switchToTab, because both read the navbar's
 * current tab and the shared tabs map. Results from modal activities and permission prompts are
 * routed to dealer, garage or tab screens here, then passed on to the current tab. The drawer is
 * refilled on each open, and its clicks go to whichever tab home fragment is visible.
 */
package com.pelvizo.companion.features.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.dashboard.DashboardFragmentWarrantyInfo;
import com.pelvizo.companion.features.dashboard.DashboardTab;
import com.pelvizo.companion.features.knowledgecenter.KnowledgeTab;
import com.pelvizo.companion.features.maintenance.MaintenanceTab;
import com.pelvizo.companion.features.more.MoreTabNew;
import com.pelvizo.companion.features.more.accident.InfoOverlayDialog;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalGuest;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalVin;
import com.pelvizo.companion.features.offers.OffersTab;
import com.pelvizo.companion.features.offline.data.DownloadDataForOfflineUtil;
import com.pelvizo.companion.features.roadassist.RoadAssistActionClick;
import com.pelvizo.companion.features.shop.ShopTab;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.startup.SecureStore;
import com.pelvizo.companion.startup.social.DirectConnectionActivity;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.SharedPreferenceManager;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.NavigationBar;

import java.util.Date;

/**
 * Besides the tab bar, this activity receives navbar tab clicks through listeners built in
 * setupNavbar. Drawer item clicks arrive through View.OnClickListener, and back navigation
 * requests from tabs arrive through TabManager.Listener.
 */
public class MainActivity extends ToolbarFragmentActivity implements  View.OnClickListener, TabManager.Listener {

    /**
     * Read both in onCreate from the launch intent and in onNewIntent. The value is upper-cased
     * before use and then removed from the intent, so that intent does not open recalls a second
     * time.
     */
    public static final String ARG_RECALLS_PN_VIN = "arg_recalls_pn_vin";// vin passed in by a recalls push notification
    /**
     * Stores the value of navbar.getCurrentDefTab(). onCreate maps it back through
     * NavigationBar.getDefTabForInt before using it as the starting tab.
     */
    public static final String KEY_CURRENT_TAB = "key_current_tab";
    public static final String KEY_BACKGROUND_ENTERED = "key_background_entered";
    /**
     * Persists downloadedForOffline across recreation, so a restored activity does not start the
     * offline download again.
     */
    public static final String KEY_DOWNLOADED_OFFLINE = "key_downloaded_offline";
    /**
     * Deep-link tab number read by onNewIntent. It defaults to -1 when absent, and -1 means no
     * deep link.
     */
    public static final String KEY_DEEP_LINK_TAB = "key_deeplink_tab";
    /**
     * Tag of the page to open in the deep-linked tab. An empty or missing tag skips the deep link
     * even when a tab is given.
     */
    public static final String KEY_DEEP_LINK_FRAGMENT_TAG = "key_deeplink_fragment_tag";
    /**
     * Optional arguments for the deep-linked page. When absent, goToPage is called with the tag
     * only.
     */
    public static final String KEY_DEEP_LINK_FRAGMENT_BUNDLE = "key_deeplink_fragment_bundle";
    /**
     * Int extra in the OPEN_COLLISION_FRAGMENT result, compared against RoadAssistActionClick
     * constants.
     */
    public static final String KEY_ROAD_ASSIST_ACTION_CLICK = "key_road_side_assist_action_click";
    /**
     * A RESULT_OK for this code reads the boolean "btnClick" extra. True, or a missing extra, asks
     * for location with type 1; false opens the dealer screen directly.
     */
    public static final int REQUEST_CODE_VEHICLE_PICKUP_DROPOFF = 10012;
    /**
     * Request code whose result carries the roadside action chosen under
     * KEY_ROAD_ASSIST_ACTION_CLICK.
     */
    public static final int OPEN_COLLISION_FRAGMENT = 10014;
    /**
     * Used when onCreate launches the direct connection banner. A positive result switches to tab
     * 4, the shop tab.
     */
    public static final int REQUEST_CODE_DIRECT_CONNECTION = 10015;

    /**
     * Storage permission request asked in onCreate. A grant in onRequestPermissionsResult starts
     * the offline download.
     */
    private static final int READ_WRITE_PERMISSION = 10011;
    /**
     * Location request raised by askForLocationPermission. The result branch reads
     * mTypeOfLocationPermissionAsked to choose where to go next.
     */
    public static final int REQUEST_PERMISSION_DEALER_LOCATION = 10013;

    PelvizoApp pelvizoApp;
    /**
     * Tab number to manager, filled by setupTabs with one entry per tab from
     * NavigationBar.getDefTabs for the app brand. It stays null until setupTabs runs.
     */
    ArrayMap<Integer, TabManager> tabs;
    FragmentManager fragmentManager;
    NavigationBar navbar;
    FullPageBrandedProgress fullPageBrandedProgress;
    /**
     * Set true the moment a download starts, so startDownloadingForOffline starts at most one
     * download per activity, including after recreation.
     */
    boolean downloadedForOffline;
    /**
     * Outcome of the latest location request, handed to the offers tab when the request was of
     * type 2.
     */
    private boolean mLocationPermissionGranted;
    // 0 = plain dealer search
    // 1 = dealer search filtered for pickup/dropoff
    // 2 = requested by offer tab
    private int mTypeOfLocationPermissionAsked;
    /**
     * Set only when createTabManager builds tab 3. The location result for type 2 reads it.
     */
    OffersTab offerTab;

    /**
     * Returns the map itself rather than a copy, so callers share the activity's tab managers.
     */
    public ArrayMap<Integer, TabManager> getTabs() {
        return tabs;
    }

    /**
     * Rebrands both the bottom bar and the full-page progress view to the new brand value.
     */
    @Override
    protected void onReceiveBrandChangeEvent(int brand){
        navbar.rebrand();
        fullPageBrandedProgress.setBrand(brand);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK) {
            /* 1 === # Request code for OSS Guest modal */
            if (requestCode == 1) {
                // Codes 1 to 5 are the small request codes used by the service modals, kept apart
                // from the 100xx constants of this class.
                if (data.getStringExtra(OSSActivityModalGuest.GUEST_RESULT_KEY).equals(OSSActivityModalGuest.SIGN_OUT_RESULT)) {
                    NavigationUtil.signOutToLanding(this);
                }
            }

            /* 2 === # Request code for Change Vehicle modal */
            else if (requestCode == 2) {
                if (data.getStringExtra(OSSActivityModalVin.VIN_RESULT_KEY).equals(OSSActivityModalVin.CHANGE_VEHICLE_RESULT)) {
                    Intent garage = new Intent(this, YourGarageActivity.class);
                    startActivity(garage);
                    // Opens the garage with a fixed pair of transition animations, given as
                    // resource ids.
                    overridePendingTransition(2130772019, 2130772022);
                }
            }

            /* 3 === # Request code for the no preferred dealer modal */
            else if (requestCode == 3) {
                if (data.getStringExtra("no_preferred_result_key").equals("find_a_dealer_result")) {
                    // Tab 6 is the more tab (see createTabManager). The tag names the page to open
                    // inside it.
                    NavigationUtil.goToNavigationTab(6, "tag_fragment_more_dealer_search", this, false);
                }
            }

            /* 4 === # Request code for the unsupported dealer modal */
            else if (requestCode == 4) {
                if (data.getStringExtra("unsupported_result_key").equals("find_another_dealer")) {
                    NavigationUtil.goToNavigationTab(6, "tag_fragment_more_dealer_search", this, false);
                } else if (data.getStringExtra("unsupported_result_key").equals("view_preferred_dealer")) {
                    NavigationUtil.goToNavigationTab(6, "tag_fragment_more_dealer", this, false);
                }
            }

            /* 5 === # Request code for the supported dealer modal */
            else if (requestCode == 5) {
                if (data.getStringExtra("supported_result_key").equals("make_preferred_dealer")) {
                    // Books a service appointment with the user's current preferred dealer.
                    NavigationUtil.goToMakeOSSAppt(this, pelvizoApp.getCurrentUser().getPreferredDealer());
                } else if (data.getStringExtra("supported_result_key").equals("find_another_dealer")) {
                    NavigationUtil.goToNavigationTab(6, "tag_fragment_more_dealer_search", this, false);
                } else if (data.getStringExtra("supported_result_key").equals("view_preferred_dealer")) {
                    NavigationUtil.goToNavigationTab(6, "tag_fragment_more_dealer", this, false);
                }
            }

            /* roadside assist action chosen */
            else if (requestCode == OPEN_COLLISION_FRAGMENT) {
                // A missing action extra reads as 0, COLLISION_SHOP, which opens the dealer screen.
                // Only COLLISION_SHOP and DOCUMENT_AN_ACCIDENT act; any other value does nothing.
                if (data.getIntExtra(KEY_ROAD_ASSIST_ACTION_CLICK, 0) == RoadAssistActionClick.COLLISION_SHOP) {
                    // Opens the dealer screen as fragment_type 5. The location-permission flag
                    // from the result is passed through unchanged, so the dealer screen knows
                    // whether location was granted.
                    Intent intent = new Intent(this, YourDealerActivity.class);
                    intent.putExtra("fragment_type", 5);
                    intent.putExtra("location_search_arg_location_permissions_granted", data.getBooleanExtra("location_search_arg_location_permissions_granted", false));
                    startActivity(intent);
                    overridePendingTransition(2130772015, 2130772016);
                } else if (data.getIntExtra(KEY_ROAD_ASSIST_ACTION_CLICK, 0) == RoadAssistActionClick.DOCUMENT_AN_ACCIDENT) {
                    Intent intent = new Intent(this, DocumentAccidentActivity.class);
                    startActivity(intent);
                    overridePendingTransition(2130772015, 2130772016);
                }
            } else if (requestCode == REQUEST_CODE_VEHICLE_PICKUP_DROPOFF) {

                // A missing "btnClick" extra counts as true, so it leads to the location request
                // with type 1, the dealer search filtered for pickup and dropoff.
                if (data.getBooleanExtra("btnClick", true)) {
                    askForLocationPermission(1);
                } else {
                    Intent intent = new Intent(this, YourDealerActivity.class);
                    // fragment_type 1 opens the dealer screen without a permission prompt.
                    intent.putExtra("fragment_type", 1);
                    startActivity(intent);
                    overridePendingTransition(2130772015, 2130772016);
                }

            } else if (requestCode == REQUEST_CODE_DIRECT_CONNECTION) {

                // As above, a missing "btnClick" extra counts as true.
                if (data.getBooleanExtra("btnClick", true)) {

                    /* using some delay to switch shop tab */
                    Handler handler = new Handler();
                    // The switch to tab 4 runs 200 ms after the result arrives. If the activity is
                    // stopped or finishing by then, switchToTab returns without doing anything.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchToTab(4);
                        }
                    }, 200);
                }
            }
        }

        // Reached for every request and result code, so tab fragments can handle their own results
        // after the routing above.
        tabs.get(navbar.getCurrentDefTab()).gotResultFromActivity(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run in a fixed order. The navbar is created, then the tabs are set up
        // and the starting tab is shown. After that come the launch extras, one-time prompts and
        // the drawer listeners.
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        fragmentManager = getSupportFragmentManager();
        fullPageBrandedProgress = (FullPageBrandedProgress) findViewById(R.id.progress_branded_full_page);

        // The bar is created in code and appended to the content layout with a fixed height. A
        // weight of 0 keeps it from taking any leftover space from the fragment area.
        navbar = new NavigationBar(this, pelvizoApp.getAppFlavorBrand());
        LinearLayout.LayoutParams navbarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.main_navbar_height));
        navbarParams.weight = 0;
        navbar.setLayoutParams(navbarParams);
        LinearLayout parent = (LinearLayout) findViewById(R.id.ll_activity_content);

        // Without this layout the bar is never shown, but the navbar object is still used for tab
        // state.
        if (parent != null) {
            parent.addView(navbar);
        }

        // Tab 1 is the dashboard and is the start tab for a fresh launch.
        int currentDefaultTab = 1;
        if (savedInstanceState != null) {
            downloadedForOffline = savedInstanceState.getBoolean(KEY_DOWNLOADED_OFFLINE, false);
            // A missing saved key reads as 0, which getDefTabForInt converts.
            currentDefaultTab = NavigationBar.getDefTabForInt(savedInstanceState.getInt(KEY_CURRENT_TAB));
        } else {
            downloadedForOffline = false;
        }

        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // If either permission is missing, the user is asked first and the download starts from
        // onRequestPermissionsResult. Otherwise it starts at once.
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED || hasReadExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            PermissionsManager.getPermission(this, READ_WRITE_PERMISSION, R.string.storage_permission_offline_title,
                    R.string.storage_permission_offline_message, Boolean.FALSE,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        } else {
            startDownloadingForOffline();
        }

        // setupTabs and switchToTab both read the navbar's selected tab, so the navbar is marked
        // first.
        navbar.startWithSelected(currentDefaultTab);
        // Adds or reattaches the starting tab's top fragment and rebuilds saved back stacks for
        // every tab.
        setupTabs(currentDefaultTab, savedInstanceState);
        setupNavbar();
        // switchToTab compares the tab with navbar.getCurrentDefTab(). When they are equal it
        // calls goBackToHomeDoubleTap instead of swapping fragments.
        switchToTab(currentDefaultTab);

        // if got arg to go to recalls directly, do so here
        Intent intent = getIntent();
        // Recalls push notifications open the recalls page for the VIN carried in the extra.
        if (intent != null && intent.hasExtra(ARG_RECALLS_PN_VIN)) {
            NavigationUtil.goToRecallsFromPushNotification(this,
                    false,
                    intent.getStringExtra(ARG_RECALLS_PN_VIN).toUpperCase());
            intent.removeExtra(ARG_RECALLS_PN_VIN);
        }

        // Shows the roadside assistance intro overlay only the first time, as tracked in shared
        // preferences.
        showRoadAssistDialog();

        // The promo banner comes up at each start until it was closed three times or its end date
        // has passed; its link's answer switches to the shop tab.
        if (savedInstanceState == null && SharedPreferenceManager.getDirectConnectionBannerCloseCount(this) < 3
                && new Date().getTime() < Util.getParticularTime()) {
            startActivityForResult(new Intent(this, DirectConnectionActivity.class), REQUEST_CODE_DIRECT_CONNECTION);
        }

        // Registers the drawer content refresh and the click handlers. Both rely on drawer views
        // supplied by the base activity.
        setNavigationDrawerView();
        setNavigationDrawerClickListener();
    }

    /**
     * Needs a signed-in user with a current vehicle. It then downloads offline data for every
     * vehicle in the garage, not only the current one.
     */
    private void startDownloadingForOffline() {
        if (!downloadedForOffline && pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().getCurrentVehicle() != null) {
            // The flag is set before the download call, so a second trigger, such as a late
            // storage grant, does not start a second download.
            downloadedForOffline = true;
            // Passing a zero-length array lets toArray allocate one sized to the garage.
            VehicleManagerInterface[] vmis = pelvizoApp.getCurrentUser().getGarage().values().toArray(new VehicleManagerInterface[]{});

            DownloadDataForOfflineUtil.getInstance().downloadDataForVehicles(this, getLoggingTag(), vmis);
        }
    }

    /**
     * Drawer contents are recomputed on each open, so changes to the user, vehicle or dealer show
     * without rebuilding the activity.
     */
    private void setNavigationDrawerView() {

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // One menuOpen analytics action is sent per drawer open.
                AnalyticsUtil.adobeTrackAction("menuOpen", "menuOpen", "default", null);

                // The banner is chosen from the app flavor brand values 0 to 6. Any other value
                // leaves whatever image was set before.
                if (pelvizoApp.getAppFlavorBrand() == 2) {
                    mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.nav_drawer_banner_alfa_romeo));
                } else if (pelvizoApp.getAppFlavorBrand() == 1) {
                    mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.nav_drawer_banner_chrysler));
                } else if (pelvizoApp.getAppFlavorBrand() == 6) {
                    mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.nav_drawer_banner_dodge));
                } else if (pelvizoApp.getAppFlavorBrand() == 3) {
                    mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.nav_drawer_banner_fiat));
                } else if (pelvizoApp.getAppFlavorBrand() == 4) {
                    mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.nav_drawer_banner_jeep));
                } else if (pelvizoApp.getAppFlavorBrand() == 0) {
                    mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.nav_drawer_banner_pelvizo));
                } else if (pelvizoApp.getAppFlavorBrand() == 5) {
                    mImgBanner.setImageDrawable(ContextCompat.getDrawable(mImgBanner.getContext(), R.drawable.nav_drawer_banner_ram));
                }

                // Shows the current vehicle's year/make/model name under the garage entry.
                mVwYourGarage.setSubHeading(pelvizoApp.getCurrentUser().getCurrentVehicle().getYMMDisplayName());

                // With a preferred dealer the entry reads as "your dealer" with the dealer name.
                // Without one it becomes a find-dealer entry with no subheading.
                if (pelvizoApp.getCurrentUser().getPreferredDealer() != null) {
                    mVwYourDealer.setHeading(getString(R.string.nav_drawer_your_dealer));
                    mVwYourDealer.setSubHeading(pelvizoApp.getCurrentUser().getPreferredDealer().getName());
                } else {
                    mVwYourDealer.setHeading(getString(R.string.nav_drawer_find_dealer));
                    mVwYourDealer.setSubHeading(null);
                }

                // This listener only ever hides the account entry; it never makes it visible
                // again.
                if (pelvizoApp.getCurrentUser().isGuestUser()) {
                    /*
                    Guest users have no account entry
                    */
                    mVwYourAccount.setVisibility(View.GONE);
                }

                // Likewise, the company car entry is only ever made visible here, never hidden.
                if (pelvizoApp.getCurrentUser().getCurrentVehicle().isCompanyCar()) {
                    mVwCompanyCar.setVisibility(View.VISIBLE);
                }

                // Reads the email stored for fingerprint sign-in, if any.
                SecureStore s = new SecureStore(MainActivity.this, "current_fingerprint_email_key");
                String ivEmail = s.secureRetrieveKey("iv_email_key");

                // Fingerprint sign-in is offered only to a non-guest, non-social user on hardware
                // with a fingerprint sensor. The stored email must also be absent or match the
                // current user's email, so one account's fingerprint entry is not offered to
                // another.
                if (!pelvizoApp.getCurrentUser().isGuestUser()
                        && !pelvizoApp.getCurrentUser().hasSocialState()
                        && FingerprintManagerCompat.from(MainActivity.this).isHardwareDetected()
                        && (ivEmail == null || ivEmail.equals(pelvizoApp.getCurrentUser().getUserEmail()))) {

                    /*
                    We currently do not support Social State Login Fingerprint feature
                    */
                    mVwFingerPrintAuthentication.setOnClickListener(MainActivity.this);
                    mVwFingerPrintAuthentication.setVisibility(View.VISIBLE);
                }

                // U-Connect option is hidden for vehicles of brand 2
                if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() == 2) {
                    mVwUConnect.setVisibility(View.GONE);
                } else {
                    mVwUConnect.setVisibility(View.VISIBLE);
                }

                // Guests see a close-guest label and icon in place of sign out.
                if (pelvizoApp.getCurrentUser().isGuestUser()) {
                    mVwSignOut.setHeading(getString(R.string.nav_drawer_close_guest));
                    mVwSignOut.showImage(ContextCompat.getDrawable(mVwSignOut.getContext(), R.drawable.nav_drawer_icon_close_guest));
                } else {
                    mVwSignOut.setHeading(getString(R.string.nav_drawer_sign_out));
                    mVwSignOut.showImage(ContextCompat.getDrawable(mVwSignOut.getContext(), R.drawable.nav_drawer_icon_sign_out));
                }
                mVwSignOut.hideDivider(true);

                /* Switch environment option stays hidden */
                mVwSwitchEnvironment.setVisibility(View.GONE);
            }

            // Only the open event matters here; the other drawer callbacks are left empty.
            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * Every drawer entry goes to onClick below. The fingerprint entry also gets its listener in
     * onDrawerOpened, when it is shown.
     */
    private void setNavigationDrawerClickListener(){
        mVwYourGarage.setOnClickListener(this);
        mVwYourDealer.setOnClickListener(this);
        mVwYourAccount.setOnClickListener(this);
        mVwCompanyCar.setOnClickListener(this);
        mVwFAQ.setOnClickListener(this);
        mVwCustomerCare.setOnClickListener(this);
        mVwDocumentAnAccident.setOnClickListener(this);
        mVwUConnect.setOnClickListener(this);
        mVwLegalInfo.setOnClickListener(this);
        mVwPrivacy.setOnClickListener(this);
        mVwAppVersion.setOnClickListener(this);
        mVwSignOut.setOnClickListener(this);
        mVwSwitchEnvironment.setOnClickListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // The event is still dispatched, so the tapped view receives it as usual.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        // push notification - go to recalls
        if (intent.hasExtra(ARG_RECALLS_PN_VIN)) {
            NavigationUtil.goToRecallsFromPushNotification(this,
                    false,
                    intent.getStringExtra(ARG_RECALLS_PN_VIN).toUpperCase());
            intent.removeExtra(ARG_RECALLS_PN_VIN);
            return;

            // the rest of cases should be coming from deep linking - deeplink fragment
        } else {
            // -1 marks "no tab given", because a missing int extra returns this default.
            int defaultTab = intent.getIntExtra(KEY_DEEP_LINK_TAB, -1);
            String fragmentTag = intent.getStringExtra(KEY_DEEP_LINK_FRAGMENT_TAG);
            Bundle fragmentArgs = intent.getBundleExtra(KEY_DEEP_LINK_FRAGMENT_BUNDLE);

            if (!TextUtils.isEmpty(fragmentTag) && defaultTab != -1) {
                // The raw tab number is mapped through the navbar the same way as the saved tab in
                // onCreate.
                defaultTab = NavigationBar.getDefTabForInt(defaultTab);
                // The tab is selected first, then the page is opened on that tab's manager.
                // goToPage runs even if switchToTab returned early.
                switchToTab(defaultTab);
                if (fragmentArgs != null) {
                    tabs.get(defaultTab).goToPage(fragmentTag, fragmentArgs);
                } else {
                    tabs.get(defaultTab).goToPage(fragmentTag);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outArgs) {
        super.onSaveInstanceState(outArgs);
        outArgs.putInt(KEY_CURRENT_TAB, navbar.getCurrentDefTab());
        outArgs.putLong(KEY_BACKGROUND_ENTERED, new Date().getTime());
        outArgs.putBoolean(KEY_DOWNLOADED_OFFLINE, downloadedForOffline);

        // if there's fragments on the backstack, save it so we can recreate it
        for (int tab : NavigationBar.getDefTabs(pelvizoApp.getAppFlavorBrand())) {
            TabManager tabManager = tabs.get(tab);
            if (tabManager != null) {
                if (!tabManager.getFragmentDeque().isEmpty()) {
                    // setupTabs looks these lists up by the same key. Tabs saved with nothing
                    // start again from their home fragment.
                    outArgs.putStringArrayList(tabManager.getFragmentDequeKey(), tabManager.getFragmentDequeTags());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Any progress visible? Don't allow leaving page.
        if (fullPageProgressVisible()) {
            return;
        }

        // Allow child to handle goBack first, if they don't handle it try to do so at Main Activity level.
        else if (tabs != null && !tabs.get(navbar.getCurrentDefTab()).goBackHardware(false)) {
            super.onBackPressed();
        }
    }

    /**
     * The request type is stored before asking, because the permission result reads it to choose
     * the destination. Types are 0 for dealer search, 1 for the pickup/dropoff filter and 2 for
     * the offers tab.
     */
    public void askForLocationPermission(int typeOfPermissionRequest) {
        mTypeOfLocationPermissionAsked = typeOfPermissionRequest;
        PermissionsManager.getPermission(this, REQUEST_PERMISSION_DEALER_LOCATION, R.string.dealer_location_permission_title,
                R.string.more_accident_location_permission_message, new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == READ_WRITE_PERMISSION && grantResults.length > 0) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults[0] != PackageManager.PERMISSION_DENIED) { // Permission is granted
                startDownloadingForOffline();
            }

        } else if (requestCode == DashboardFragmentWarrantyInfo.STORAGE_PERMISSIONS_REQUEST && grantResults.length > 0) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults[0] != PackageManager.PERMISSION_DENIED) { // Permission is granted
                // The PDF is shown by the visible dashboard home fragment, or else by the visible
                // warranty fragment. Whichever is used must implement WarrantyPDFListener.
                PelvizoFragment dashboardfragment = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_dashboard_home");
                if (dashboardfragment != null && dashboardfragment.isVisible()) {
                    ((MainActivity.WarrantyPDFListener) dashboardfragment).showWarrantyPDF();

                } else {
                    PelvizoFragment warrantyfragment = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_warranty");
                    if (warrantyfragment != null && warrantyfragment.isVisible()) {
                        ((MainActivity.WarrantyPDFListener) warrantyfragment).showWarrantyPDF();
                    }
                }

            }
        } else if (requestCode == InfoOverlayDialog.REQUEST_PERMISSION_COLLISION_SHOP_LOCATION) {
            // The grant outcome is set as this activity's result as a boolean extra, under the
            // same key the collision shop branch of onActivityResult reads.
            Intent returnIntentDealerFromOffer = new Intent();
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                returnIntentDealerFromOffer.putExtra("location_search_arg_location_permissions_granted", true);
            } else {
                returnIntentDealerFromOffer.putExtra("location_search_arg_location_permissions_granted", false);
            }

            setResult(RESULT_OK, returnIntentDealerFromOffer);

        } else if (requestCode == REQUEST_PERMISSION_DEALER_LOCATION) {

            // The dealer screen is opened whether or not location was granted, with the outcome
            // passed as an extra.
            Intent intent = new Intent(MainActivity.this, YourDealerActivity.class);

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                intent.putExtra("location_permission_granted", true);
                mLocationPermissionGranted = true;
            } else {
                intent.putExtra("location_permission_granted", false);
                mLocationPermissionGranted = false;
            }

            // Type 0 opens the dealer search without starting a search.
            if (mTypeOfLocationPermissionAsked == 0) {
                intent.putExtra("start_dealer_searching", false);
                intent.putExtra("fragment_type", 2);
                MainActivity.this.startActivity(intent);
                overridePendingTransition(2130772019, 2130772022);

            } else if (mTypeOfLocationPermissionAsked == 1) {
                // Type 1 starts searching immediately with the pickup/dropoff filter on.
                intent.putExtra("start_dealer_searching", true);
                intent.putExtra("enable_pudo_filter", true);
                intent.putExtra("fragment_type", 2);
                MainActivity.this.startActivity(intent);
                overridePendingTransition(2130772015, 2130772016);
            } else if (mTypeOfLocationPermissionAsked == 2) {
                // Stores the grant outcome on the offers manager only when it reports itself as
                // tab 3.
                if (offerTab.getTab().equals(3)) {
                    offerTab.setLocationPermissionGranted(mLocationPermissionGranted);
                }

                // Switching here directly, not through the navbar click, avoids the click
                // handler's location request and a repeated prompt.
                MainActivity.this.switchToTab(3);
            }

        }

        // Passes every permission result, handled above or not, to the current tab.
        tabs.get(navbar.getCurrentDefTab()).onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Creates one manager per brand tab and restores each one's saved fragment stack. Only the
     * starting tab's top fragment is added or attached now; the other tabs keep their rebuilt
     * stacks until they are switched to.
     */
    private void setupTabs(int currentDefaultTab, Bundle savedInstanceState) {
        tabs = new ArrayMap<>();
        for (int tab : NavigationBar.getDefTabs(pelvizoApp.getAppFlavorBrand())) {
            TabManager tabManager = createTabManager(tab);
            // rebuild the nav stack from the saved instance state, if present
            if (savedInstanceState != null && savedInstanceState.containsKey(tabManager.getFragmentDequeKey())) {
                tabManager.rebuildFragmentDeque(savedInstanceState.getStringArrayList(tabManager.getFragmentDequeKey()));
            }
            if (tab == currentDefaultTab) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                PelvizoFragment startingFragment;
                // An empty stack gets a new home fragment, added under its home tag and pushed as
                // the first and current element.
                if (tabManager.getFragmentDeque().isEmpty()) {
                    startingFragment = tabManager.createHomeFragment();
                    fragmentTransaction.add(getFragmentContainer(), startingFragment, tabManager.getHomeFragmentTag());
                    fragmentTransaction.setCustomAnimations(0, 0);
                    startingFragment.setIsCurrentFragment(true);
                    tabManager.getFragmentDeque().addFirst(startingFragment);
                } else {
                    // A restored stack reattaches its first element, the page that was on top.
                    startingFragment = tabManager.getFragmentDeque().peekFirst();
                    fragmentTransaction.attach(startingFragment);
                }
                fragmentTransaction.commit();
                // Runs the transaction immediately, so the starting fragment is in place before
                // switchToTab runs in onCreate.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    /**
     * Gives each tab in the navbar a click handler for its tab number. The loop variable is final
     * so each anonymous listener captures its own tab.
     */
    private void setupNavbar() {
        for (final int defTabFinal : NavigationBar.getDefTabs(pelvizoApp.getAppFlavorBrand())) {
            navbar.getTabs().get(defTabFinal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    /* The offers tab asks for location permission before it is shown */
                    if (defTabFinal == 3) {
                        // The offers tab asks for location with type 2, and
                        // onRequestPermissionsResult switches to it afterwards.
                        askForLocationPermission(2);
                    } else {
                        switchToTab(defTabFinal);
                    }
                }
            });
        }
    }

    /**
     * Shows a tab by detaching the old tab's current fragment and adding or reattaching the new
     * tab's top fragment in the same transaction.
     */
    private void switchToTab(int tab) {
        // Fragment transactions are not committed once the activity is stopped or finishing. A
        // commit after the state has been saved would throw.
        if (isStopped() || isFinishing()) {
            return;
        }

        if (tabs != null) {
            TabManager newTab = tabs.get(tab);

            /* double tap on same tab group */
            if (tab == navbar.getCurrentDefTab()) {
                newTab.goBackToHomeDoubleTap(false);
                return;
            }

            triggerSectionNavigationAnalytics(tab);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            PelvizoFragment startingFragment;
            boolean addNewFragment = false;
            String startingFragmentTag = null;

            // do we need to add a new home fragment or reattach the existing one
            if (newTab.getFragmentDeque().isEmpty()) {
                addNewFragment = true;
                startingFragment = newTab.createHomeFragment();
                startingFragmentTag = newTab.getHomeFragmentTag();
            } else {
                startingFragment = newTab.getFragmentDeque().peekFirst();
            }

            TabManager oldTab = tabs.get(navbar.getCurrentDefTab());

            /* if the old tab has no fragments we do not detach anything */
            if (!oldTab.getFragmentDeque().isEmpty()) {
                fragmentTransaction.detach(oldTab.getCurrentFragment());
                if (addNewFragment) {
                    fragmentTransaction.add(getFragmentContainer(), startingFragment, startingFragmentTag);
                    fragmentTransaction.setCustomAnimations(0, 0);
                } else {
                    fragmentTransaction.attach(startingFragment);
                    fragmentTransaction.setCustomAnimations(0, 0);
                }
            }

            fragmentTransaction.commit();

            // Executes now, so the new fragment is attached before it is marked current and pushed
            // onto its tab's stack.
            fragmentManager.executePendingTransactions();

            if (addNewFragment) {
                startingFragment.setIsCurrentFragment(true);
                // The new home fragment becomes the first element of the deque, which peekFirst
                // later returns as the tab's top page.
                newTab.getFragmentDeque().addFirst(startingFragment);
            }

            // The navbar selection moves only after the fragments have changed.
            navbar.animateToSelected(tab);
        }
    }

    /**
     * Maps tab numbers to managers: 1 dashboard, 2 maintenance, 3 offers, 4 shop, 5 knowledge and
     * 6 more. Any other number gets a dashboard manager. Each manager is stored in tabs, which
     * must already exist.
     */
    private TabManager createTabManager(int tab) {
        TabManager tabManager;

        switch (tab) {
            case 1:
                tabManager = new DashboardTab(this);
                break;

            case 2:
                tabManager = new MaintenanceTab(this);
                break;

            case 3:
                tabManager = new OffersTab(this);
                // Kept separately so the location result can update the offers manager.
                offerTab = (OffersTab) tabManager;
                break;

            case 4:
                tabManager = new ShopTab(this);
                break;

            case 5:
                tabManager = new KnowledgeTab(this);
                break;

            case 6:
                tabManager = new MoreTabNew(this);
                break;

            default:
                tabManager = new DashboardTab(this);
                break;
        }

        tabs.put(tab, tabManager);

        return tabManager;
    }

    @Override
    public void goBack() {
        tabs.get(navbar.getCurrentDefTab()).goBack(false);
    }

    /**
     * Sends a section analytics action for the tab being opened. Tab 1 and any unlisted number
     * report sectionDashboard.
     */
    private void triggerSectionNavigationAnalytics(int tab) {
        String analyticsSectionValue = "";
        switch (tab) {
            case 2:
                analyticsSectionValue = "sectionMaintenance";
                break;
            case 3:
                analyticsSectionValue = "sectionOffers";
                break;
            case 4:
                analyticsSectionValue = "sectionShop";
                break;
            case 5:
                analyticsSectionValue = "sectionKnowledgeCenter";
                break;
            case 6:
                analyticsSectionValue = "sectionOptions";
                break;
            default:
                analyticsSectionValue = "sectionDashboard";
                break;
        }

        if (!TextUtils.isEmpty(analyticsSectionValue)) {
            AnalyticsUtil.adobeTrackAction("section", "section", analyticsSectionValue, null);
        }
    }

    /**
     * The intro overlay is shown only while the flag is true, which is also its default. The flag
     * is then saved as false, so later launches skip it.
     */
    private void showRoadAssistDialog() {
        SharedPreferences prefs = getSharedPreferences("app_state_shared_preferences", Context.MODE_PRIVATE);
        if (prefs.getBoolean("show_roadside_assist_intro_prompt_key", true)) {

            InfoOverlayDialog infoOverlayDialog = InfoOverlayDialog.newInstance(R.layout.roadside_assist_intro_overlay,
                    Color.BLACK);

            infoOverlayDialog.show(fragmentManager, "overlay_info_dialog");
            // apply writes the preference asynchronously; the overlay is already showing by then.
            prefs.edit().putBoolean("show_roadside_assist_intro_prompt_key", false).apply();
        }
    }

    @Override
    public void onClick(View view) {
        PelvizoFragment dashBoardThatIsVisible = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_dashboard_home");

        NavigationDrawerListener listener = null;
        if (dashBoardThatIsVisible != null && dashBoardThatIsVisible.isVisible()) {
            listener = (NavigationDrawerListener) dashBoardThatIsVisible;
        } else {
            PelvizoFragment maintenanceThatIsVisible = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_maintenance_home");
            if (maintenanceThatIsVisible != null && maintenanceThatIsVisible.isVisible()) {
                listener = (NavigationDrawerListener) maintenanceThatIsVisible;
            } else {
                PelvizoFragment offersThatIsVisible = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_offers_home");
                if (offersThatIsVisible != null && offersThatIsVisible.isVisible()) {
                    listener = (NavigationDrawerListener) offersThatIsVisible;
                } else {
                    PelvizoFragment shopThatIsVisible = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_shop_home");
                    if (shopThatIsVisible != null && shopThatIsVisible.isVisible()) {
                        listener = (NavigationDrawerListener) shopThatIsVisible;
                    } else {
                        PelvizoFragment knowledgeThatIsVisible = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag("tag_fragment_knowledge_home");
                        if (knowledgeThatIsVisible != null && knowledgeThatIsVisible.isVisible()) {
                            listener = (NavigationDrawerListener) knowledgeThatIsVisible;
                        } else {
                            listener = (NavigationDrawerListener) knowledgeThatIsVisible;
                        }
                    }
                }
            }
        }

        PropsAndEvars evars = new PropsAndEvars();
        // Each matching branch records the menu label for analytics, closes the drawer if it is
        // open, and passes a fixed position code. Codes run 0 to 13 and are not in drawer order;
        // for example company car is 3 and fingerprint is 4. Listeners depend on these numbers.
        Integer viewId = view.getId();

        // Every branch requires a listener, so clicks do nothing but analytics when none was
        // found.
        if (listener != null && R.id.vw_your_garage == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_your_garage));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(0);
        }

        if (listener != null && R.id.vw_your_dealer == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_find_dealer));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(1);
        }

        if (listener != null && R.id.view_your_account == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_your_account));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(2);
        }

        if (listener != null && R.id.vw_fingerprint_authentication == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_fingerprint));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(4);
        }

        if (listener != null && R.id.vw_your_company_car == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_company_car));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(3);
        }

        if (listener != null && R.id.vw_faqs == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_faqs));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(5);
        }

        if (listener != null && R.id.vw_customer_care == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_customer_care));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(6);
        }

        if (listener != null && R.id.vw_document_accident == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_document_accident));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(7);
        }

        if (listener != null && R.id.vw_u_connect == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_uconnect));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(8);
        }

        if (listener != null && R.id.vw_legal_information == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_legal_info));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(9);
        }

        if (listener != null && R.id.vw_privacy_policy == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_privacy_policy));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(10);
        }

        if (listener != null && R.id.vw_app_version == viewId) {
            evars.addBothEvarAndProp("menuSelection", getString(R.string.app_version));
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(11);
        }

        if (listener != null && R.id.vw_sign_out == viewId) {
            // Guests record the close-guest label, matching the heading set in onDrawerOpened.
            if (!pelvizoApp.getCurrentUser().isGuestUser()) {
                evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_sign_out));
            } else {
                evars.addBothEvarAndProp("menuSelection", getString(R.string.nav_drawer_close_guest));
            }
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(12);
        }

        // The switch environment entry records no analytics label.
        if (listener != null && R.id.vw_switch_env == viewId) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            listener.getClickedNavigationDrawerItem(13);
        }

        // Sent for every click, even when no branch matched.
        AnalyticsUtil.adobeTrackActionWithGlobals("menuSelection", evars);
    }

    @Override
    public int getFragmentContainer() {
        return R.id.fragment_container;
    }

    /**
     * Implemented by the fragments tagged dashboard home and warranty. It is called after the
     * warranty storage permission is granted.
     */
    public interface WarrantyPDFListener {
        public void showWarrantyPDF();
    }

    /**
     * Implemented by tab home fragments, which receive the drawer position codes sent from
     * onClick.
     */
    public interface NavigationDrawerListener {
        public void getClickedNavigationDrawerItem(int position);
    }
}
