/*
 * Hosts three maintenance sub-screens (recommended, records, recalls) as child fragments under a
 * tab bar, with a brand-coloured selector view that slides beneath the chosen tab. onViewCreated
 * builds the selector, fills the tab maps in setupTabs and shows the selected tab's fragment.
 * Later taps go through switchToTab, which updates accessibility labels, moves the selector via
 * switchTabBarToTab and swaps fragments by attach and detach, so each child is created once and
 * then kept in tabFragments. currentlySelectedTab is shared by all of these and is changed only
 * after the old tab has been greyed and detached. The class also answers navigation drawer clicks
 * by launching screens after a short delay.
 */
package com.pelvizo.companion.features.maintenance;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.obdaren.fcaclient.data.brand.recall.Recall;
import com.obdaren.tweddleclient.data.MSXIMaintenanceRecommendedChart;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.data.PelvizoMaintRecommendedItem;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.maintenance.recalls.MaintenanceRecallsFragmentSectionTab;
import com.pelvizo.companion.features.maintenance.recommended.MaintenanceRecommendedFragmentSectionTabNew;
import com.pelvizo.companion.features.maintenance.records.MaintenanceRecordsFragmentSectionTab;
import com.pelvizo.companion.features.more.customercare.CustomerCareLaunchType;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

@SuppressWarnings("DefaultFileTemplate")
public class MaintenanceFragmentSectionTabs extends MainActivityFragment implements
        MainActivityFragment.MainActivityTabHomeFragmentInterface,
        TabManager.Listener,
        MainActivity.NavigationDrawerListener {


    /**
     * Length in milliseconds of the selector slide when a tab switch is animated.
     */
    static final long ANIMATION_DURATION = 150;
    /**
     * Tags under which the tab fragments are added to the child manager; setupTabs finds restored
     * fragments by these, so each tab needs a distinct tag.
     */
    public static final String TAG_SCHEDULE = "tag_maintenance_tab_schedule";
    public static final String TAG_RECORDS = "tag_maintenance_tab_history";
    public static final String TAG_RECALLS = "tag_maintenance_tab_recalls";

    /**
     * These values are keys into tabs and tabFragments, and are also matched as the literals 1
     * to 3 in getDefTabForInt. Renumbering them means changing both places together.
     */
    @IntDef({Tab.RECOMMENDED, Tab.RECORDS, Tab.RECALLS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Tab {
        int RECOMMENDED = 1;
        int RECORDS = 2;
        int RECALLS = 3;

    }

    PelvizoApp pelvizoApp;
    FragmentManager childFragmentManager;
    /**
     * Key of the visible tab. It is set to RECOMMENDED only in onCreate, so a rebuilt view reopens
     * on the tab last chosen while this instance lived.
     */
    int currentlySelectedTab;

    /**
     * Child fragment per tab, filled on first visit or from restored fragments. Entries are never
     * removed here, so a tab's fragment is reused each time it is attached again.
     */
    ArrayMap<Integer, PelvizoFragment> tabFragments;
    /**
     * Tab labels by tab key, refilled in setupTabs for every new view so the entries point at the
     * current view's widgets.
     */
    ArrayMap<Integer, CustomFontTextView> tabs;
    RelativeLayout tabBar;
    private CustomFontTextView recommendedTab;
    private CustomFontTextView recordTab;
    private CustomFontTextView recallTab;
    /**
     * Selector bar created in code, one tab wide, moved sideways to mark the selected tab.
     */
    View tabSelector;
    /**
     * One third of the screen width in pixels, set in onViewCreated. It is both the selector's
     * width and the step between tab positions.
     */
    int tabWidth;
    /**
     * Set in onViewCreated from the main activity's tabs and null until then.
     */
    MaintenanceHomeCallback callback;

    /**
     * Actions the child tabs can ask of the host, such as showing an item, adding or editing a
     * history record or opening a detail page. The implementation is the object the main activity
     * holds at tab index 2.
     */
    @SuppressWarnings("NullableProblems")
    public interface MaintenanceHomeCallback {

        /**
         * Display a recommended item
         */
        void scheduleShowItem(final PelvizoMaintRecommendedItem singleItemToDisplay,
                              final boolean isFromScheduled);

        /**
         * Add/edit a history item
         *
         * @param item     history item to add/edit
         * @param mileage  current vehicle mileage
         */
        void historyAddEditItem(final CombinedHistoryItem item,
                                final int mileage);

        /**
         * Display a history item
         */
        void historyShowItem(final CombinedHistoryItem item);

        void recallShowItem(final Recall item);

        void onClickScheduleServiceFromRecordSectionTab();

        void recallShowInformation(int position);

        void onClickScheduleServiceFromRecommendedSectionTab();

        /**
         * Display the detail page for the given service types
         */
        void maintenanceDetailPage(ArrayList<MSXIMaintenanceRecommendedChart> list, String title);
    }

    /**
     * Returns the callback resolved in onViewCreated, or null if no view has been created yet.
     */
    public MaintenanceHomeCallback getCallback() {
        return callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once per instance, so these values outlive view recreation. The child
        // manager ties the tab fragments to this fragment's lifecycle.
        pelvizoApp = PelvizoApp.getInstance();
        childFragmentManager = getChildFragmentManager();
        currentlySelectedTab = Tab.RECOMMENDED;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated layout must contain the tab bar and the three label ids looked up in
        // onViewCreated.
        return inflater.inflate(R.layout.maintenance_section_tabs_layout, container, false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // the maintenance tab of the main activity handles the callbacks
        callback = (MaintenanceHomeCallback) activity.getTabs().get(2);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.tab_maintenance_title),
                getString(R.string.title_maintenance_share_location_or_year_make_model), true);



        pelvizoFragmentCallback.showToolbarHamburgerIcon(true, getString(R.string.nav_drawer_opened), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        tabBar = view.findViewById(R.id.maintenance_tab_bar);
        recommendedTab = view.findViewById(R.id.tab_option_recommended);
        recordTab = view.findViewById(R.id.tab_option_recommended_copy);
        recallTab = view.findViewById(R.id.tab_option_recommended_copy2);

        // Example: on a 1080-pixel-wide screen tabWidth is 360, so the selector sits at x 0, 360
        // or 720 for the three tabs.
        tabWidth = getResources().getDisplayMetrics().widthPixels / 3;
        int tabBarHeight = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);

        tabSelector = new View(getActivity());
        tabSelector.setBackgroundColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand())));

        //noinspection ConstantConditions
        RelativeLayout.LayoutParams selectorParams = new RelativeLayout.LayoutParams(tabWidth, tabBarHeight);
        // The selector is one tab wide and as tall as the tab bar dimension, pinned to the bottom
        // of the bar. It has no horizontal rule, so switchTabBarToTab alone decides its offset.
        selectorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tabSelector.setLayoutParams(selectorParams);
        tabBar.addView(tabSelector);

        // setupTabs must run first because switchTabBarToTab reads the tabs map. The switch is
        // unanimated, so the selector jumps straight to the kept tab.
        setupTabs(view);
        switchTabBarToTab(currentlySelectedTab, false);

        // Only the selected label's description is set here. The other two keep what the layout
        // gave them until switchToTab rewrites all three.
        if (currentlySelectedTab == Tab.RECOMMENDED) {
            recommendedTab.setContentDescription("Recommended Tab Selected");
        } else if (currentlySelectedTab == Tab.RECORDS) {
            recordTab.setContentDescription("Record Tab Selected");

        } else {
            recallTab.setContentDescription("Recall Tab Selected");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The brand colour is reapplied on every resume, so a brand changed while this screen was
        // away shows on the selector.
        tabSelector.setBackgroundColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand())));
    }

    @SuppressWarnings("unchecked")
    private void setupTabs(View view) {
        // The maps are created once. On a later view they are kept, so tabFragments still holds
        // the earlier fragments and only the label entries are replaced below.
        if (tabs == null || tabFragments == null) {
            tabs = new ArrayMap<>();
            tabFragments = new ArrayMap<>();
        }

        tabs.put(Tab.RECOMMENDED, recommendedTab);
        tabs.put(Tab.RECORDS, recordTab);
        tabs.put(Tab.RECALLS, recallTab);

        // Each listener ignores taps on the tab already shown and otherwise switches with
        // animation.
        tabs.get(Tab.RECOMMENDED).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (currentlySelectedTab != Tab.RECOMMENDED) {
                    switchToTab(Tab.RECOMMENDED, true);

                }
            }
        });
        tabs.get(Tab.RECORDS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (currentlySelectedTab != Tab.RECORDS) {
                    switchToTab(Tab.RECORDS, true);

                }
            }
        });
        tabs.get(Tab.RECALLS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (currentlySelectedTab != Tab.RECALLS) {
                    switchToTab(Tab.RECALLS, true);

                }
            }
        });

        // show the fragment of the selected tab
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // Fragments restored by the child manager are taken back into the map by tag, and those
        // of tabs other than the selected one are detached.
        for (int t = Tab.RECOMMENDED; t <= Tab.RECALLS; t++) {
            Fragment restored = childFragmentManager.findFragmentByTag(getTagForTab(t));
            // An entry already in the map wins over a restored fragment, so no tab is stored
            // twice. A restored fragment is detached only when it is not the selected tab.
            if (tabFragments.get(t) == null && restored instanceof PelvizoFragment) {
                tabFragments.put(t, (PelvizoFragment) restored);
                if (t != currentlySelectedTab) {
                    transaction.detach(restored);
                }
            }
        }
        // On first show the selected tab gets a new fragment added under its tag; otherwise its
        // cached fragment is attached again.
        if (tabFragments.get(currentlySelectedTab) == null) {
            PelvizoFragment f = createFragmentForTab(currentlySelectedTab);
            transaction.add(getFragmentContainer(), f, getTagForTab(currentlySelectedTab));
            transaction.setCustomAnimations(0, 0);
            f.setIsCurrentFragment(true);
            tabFragments.put(currentlySelectedTab, f);
        } else {
            transaction.attach((tabFragments.get(currentlySelectedTab)));
        }
        // Unlike commit, commitAllowingStateLoss does not throw if the state has already been
        // saved. executePendingTransactions applies the change before the method returns.
        transaction.commitAllowingStateLoss();
        childFragmentManager.executePendingTransactions();

    }



    /**
     * Maps a stored or passed integer to a Tab value. Anything outside 1 to 3 falls back to
     * RECOMMENDED, so 0 and 7 both give RECOMMENDED.
     */
    public static int getDefTabForInt(int value) {
        switch (value) {
            case 1:
                return Tab.RECOMMENDED;
            case 2:
                return Tab.RECORDS;
            case 3:
                return Tab.RECALLS;

            default:
                return Tab.RECOMMENDED;
        }
    }


    /**
     * Does nothing when the tab is already shown, the activity is missing or the activity is
     * stopped. The stopped check matters because the commit below does not allow state loss.
     */
    public void switchToTab(int tab, boolean animate) {
        if (currentlySelectedTab != tab && activity != null && !activity.isStopped()) {

            if (currentlySelectedTab != tab) {

                // All three descriptions are rewritten so that exactly one label is announced as
                // selected.
                if (tab == Tab.RECOMMENDED) {
                    recommendedTab.setContentDescription("Recommended Tab Selected");
                    recordTab.setContentDescription("Record Tab");
                    recallTab.setContentDescription("Recall Tab");

                } else if (tab == Tab.RECORDS) {
                    recordTab.setContentDescription("Record Tab Selected");
                    recommendedTab.setContentDescription("Recommended Tab");
                    recallTab.setContentDescription("Recall Tab");

                } else {
                    recallTab.setContentDescription("Recall Tab Selected");
                    recommendedTab.setContentDescription("Recommended Tab");
                    recordTab.setContentDescription("Record Tab");
                }

            }

            // Must run before currentlySelectedTab changes, since it greys the label of the tab
            // still stored there.
            switchTabBarToTab(tab, animate);

            // The new tab's fragment is added or reattached and the previous one detached in one
            // transaction. The old fragment's view goes away, but the instance stays in
            // tabFragments for reuse.
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            if (tabFragments.get(tab) == null) {
                PelvizoFragment f = createFragmentForTab(tab);
                f.setIsCurrentFragment(true);
                tabFragments.put(tab, f);
                transaction.add(getFragmentContainer(), f, getTagForTab(tab));

            } else {
                transaction.attach(tabFragments.get(tab));
            }
            if (tabFragments.get(currentlySelectedTab) != null) {
                transaction.detach(tabFragments.get(currentlySelectedTab));
            }
            transaction.setCustomAnimations(0, 0);
            transaction.commit();
            // Applying the transaction at once puts the new child view in place before the
            // selected tab is recorded.
            childFragmentManager.executePendingTransactions();

            currentlySelectedTab = tab;
        }
    }

    private void switchTabBarToTab(int tab, boolean animate) {

        // Greys the old tab before colouring the new one. When both are the same, as on first
        // layout, the tab ends in the selected colour.
        tabs.get(currentlySelectedTab).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
        tabs.get(tab).setTextColor(ContextCompat.getColor(getActivity(), R.color.maint_tab_selected_text));

        int newXPosition = 0;
        // Example: RECORDS with tabWidth 360 gives newXPosition 360. RECOMMENDED and unknown
        // values stay at 0.
        switch (tab) {
            case Tab.RECOMMENDED:
                break;
            case Tab.RECORDS:
                newXPosition = tabWidth;
                break;
            case Tab.RECALLS:
                newXPosition = tabWidth * 2;
                break;

            default:
                break;
        }

        if (animate) {
            // Animates the x property from where the selector is now, so a slide started
            // mid-animation carries on from its current spot.
            ObjectAnimator selectorSlide = ObjectAnimator.ofFloat(tabSelector, "x", tabSelector.getX(), newXPosition);
            selectorSlide.setDuration(ANIMATION_DURATION);
            selectorSlide.start();
        } else {
            // Without animation the offset is applied as a translation, which places the selector
            // at once.
            tabSelector.setTranslationX(newXPosition);
        }
    }

    /**
     * Unknown keys get a recommended fragment, matching getTagForTab's default so that tag and
     * fragment type agree.
     */
    private PelvizoFragment createFragmentForTab(int tab) {
        switch (tab) {
            case Tab.RECOMMENDED:
                return new MaintenanceRecommendedFragmentSectionTabNew();
            case Tab.RECORDS:
                return new MaintenanceRecordsFragmentSectionTab();
            case Tab.RECALLS:
                return new MaintenanceRecallsFragmentSectionTab();

            default:
                return new MaintenanceRecommendedFragmentSectionTabNew();
        }
    }

    /**
     * RECOMMENDED and any unknown value share TAG_SCHEDULE.
     */
    private static String getTagForTab(int tab) {
        switch (tab) {
            case Tab.RECORDS:
                return TAG_RECORDS;
            case Tab.RECALLS:
                return TAG_RECALLS;
            default:
                return TAG_SCHEDULE;
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results only to the visible tab's fragment and relies on setupTabs having
        // stored that entry.
        tabFragments.get(currentlySelectedTab).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getFragmentContainer() {
        // Container id into which setupTabs and switchToTab add the tab fragments.
        return R.id.fragmentContainer;
    }

    @Override
    public void getClickedNavigationDrawerItem(int position) {

        // Each known drawer position posts its action on a new Handler with a 300 millisecond
        // delay. Positions outside 0 to 13 do nothing.
        switch (position) {
            case 0:
                // Your garage
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, YourGarageActivity.class);
                        startActivity(intent);
                        // Replaces the default window animation for the screen being opened. Most
                        // drawer destinations below use the same pair.
                        activity.overridePendingTransition(R.anim.anticipate_overshoot_interpolator, R.anim.decelerate_interpolator);

                    }
                }, 300);
                break;
            case 1:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Position 1 only asks the main activity for location permission, passing
                        // 0.
                        activity.askForLocationPermission(0);

                    }
                }, 300);
                break;
            case 2:
                // Your account
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, YourAccountActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.anticipate_overshoot_interpolator, R.anim.decelerate_interpolator);

                    }
                }, 300);
                break;
            case 3:
                // Company car
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, CompanyCarActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.anticipate_overshoot_interpolator, R.anim.decelerate_interpolator);

                    }
                }, 300);

                break;
            case 4:
                // Fingerprint authentication
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FingerprintAuthenticationActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.anticipate_overshoot_interpolator, R.anim.decelerate_interpolator);

                    }
                }, 300);

                break;
            case 5:
                // FAQs
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FAQActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.anticipate_overshoot_interpolator, R.anim.decelerate_interpolator);
                    }
                }, 300);

                break;

            case 6:
                // Customer care
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, CustomerCareActivity.class);
                        // The launch type is passed as an extra for CustomerCareActivity to
                        // read.
                        intent.putExtra("fragment_customer_care_launch_type", CustomerCareLaunchType.CUSTOMER_CARE);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.anticipate_overshoot_interpolator, R.anim.decelerate_interpolator);
                    }
                }, 300);

                break;

            case 7:
                // Document accident
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, DocumentAccidentActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.anticipate_overshoot_interpolator, R.anim.decelerate_interpolator);

                    }
                }, 300);


                break;

            case 8:
                // Uconnect
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, UConnectActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.anticipate_overshoot_interpolator, R.anim.decelerate_interpolator);
                    }
                }, 300);

                break;

            case 9:
                // Legal info
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        // Legal info and privacy policy both open LegalInfoActivity and differ
                        // only in which boolean extra is set.
                        intent.putExtra("fragment_type_legal_info", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.anticipate_overshoot_interpolator, R.anim.decelerate_interpolator);

                    }
                }, 300);
                break;
            case 10:
                // Privacy policy
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        intent.putExtra("fragment_type_privacy", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.anticipate_overshoot_interpolator, R.anim.decelerate_interpolator);
                    }
                }, 300);
                break;
            case 11:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 300);
                break;

            case 12:
                // Sign out
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //logout
                        if (!pelvizoApp.getCurrentUser().isGuestUser()) {
                            AlertDialogUtil.showDefaultDialog(getActivity(),
                                    R.string.dialog_user_account_sign_out_positive_text,
                                    R.string.dialog_user_account_sign_out_message,
                                    R.string.dialog_user_account_sign_out_positive_text,
                                    R.string.dialog_default_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming records the sign-out as an analytics
                                            // action with its section and subsection, then leaves
                                            // for the landing screen. The negative button only
                                            // dismisses.
                                            dialog.dismiss();
                                            ArrayMap<String, String> contextData = new ArrayMap<>();
                                            contextData.put("section", "sectionOptions");
                                            contextData.put("subsection", "subSectionSignOut");
                                            AnalyticsUtil.adobeTrackAction("subsection", contextData);
                                            NavigationUtil.signOutToLanding(getActivity());
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            NavigationUtil.signOutToLanding(getActivity());
                        }
                    }
                }, 300);

                break;
            case 13:
                // Environment switching
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //show developer options
                        Intent i = new Intent(getActivity(), EnvironmentSwitcher.class);
                        startActivity(i);
                    }
                }, 300);

                break;
        }
        //end check all the menu item clicks
    }


}
