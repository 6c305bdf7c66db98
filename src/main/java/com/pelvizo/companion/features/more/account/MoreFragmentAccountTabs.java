package com.pelvizo.companion.features.more.account;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.IntDef;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MoreFragmentAccountTabs extends PelvizoFragment implements TabManager.Listener {

    /**
     * Tab that is currently selected.
     */
    @Tab
    int currentlySelectedTab;

    /**
     * Child Fragment Manager for this fragment.
     */
    FragmentManager childFragmentManager;

    /**
     * Top bar to hold the tabs and tab selector.
     */
    RelativeLayout tabBar;

    /**
     * Tabs for this fragment.
     */
    ArrayMap<Integer, CustomFontTextView> tabs;

    /**
     * Indicator that slides under the selected tab.
     */
    View tabSelector;

    /**
     * Width of each tab.
     */
    int tabWidth;

    /**
     * Map of tab values and the fragment that is contained within the tab.
     */
    ArrayMap<Integer, PelvizoFragment> tabFragments;

    /**
     * PelvizoApp global property.
     */
    PelvizoApp pelvizoApp;

    /**
     * Duration in milliseconds of the tab selector animation.
     */
    static final long ANIMATION_DURATION = 150;

    /**
     * Saved state key for the selected tab.
     */
    static final String KEY_SELECTED_TAB = "selectedTab";

    @Override
    public boolean preventFragmentPop(int backType) {
        // Delegates to the visible tab's fragment. setupTabs always stores a fragment for
        // currentlySelectedTab, so the lookup has an entry.
        return tabFragments.get(currentlySelectedTab).preventFragmentPop(backType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        childFragmentManager = getChildFragmentManager();
        // Set once per instance, so the chosen tab survives view recreation and setupTabs restores
        // it.
        currentlySelectedTab = Tab.ACCOUNT_INFORMATION;
        if (savedInstanceState != null) {
            currentlySelectedTab = savedInstanceState.getInt(KEY_SELECTED_TAB, Tab.ACCOUNT_INFORMATION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_TAB, currentlySelectedTab);
    }

    private static String getTabTag(int tab) {
        return "tab_" + tab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adobe Analytics.
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "sectionOptions");
        contextData.put("subsection", "subSectionYourAccount");
        // Sent every time the view is inflated, including when the view is recreated.
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        return inflater.inflate(R.layout.fragment_more_account_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_account_title), getString(R.string.more_account_information_title), true);
        tabBar = view.findViewById(R.id.more_account_process_tabs_tab_bar);

        // Calculate the width of the tabs.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // Two tabs share the screen width equally. For example, 1080 px gives 540 px per tab, and
        // the second tab's selector sits at x = 540.
        tabWidth = screenWidth / 2;

        // Configure tab selector.
        int tabSelectorHeight = getResources().getDimensionPixelSize(R.dimen.tab_selector_height);
        tabSelector = new View(getActivity());
        tabSelector.setBackgroundColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand())));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tabWidth, tabSelectorHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tabSelector.setLayoutParams(layoutParams);
        tabBar.addView(tabSelector);

        setupTabs(view);
        // Move tab selector to the current tab.
        switchTabBarToTab(currentlySelectedTab, false);
    }

    /**
     * Prepare tabs and set initial view state.
     *
     * @param view view of the fragment.
     */
    private void setupTabs(View view) {
        // Prepare ArrayMap to house tabs and tab fragments.
        // If they already exist, then this is a reconfiguration and we should not reset them.
        if (tabs == null || tabFragments == null) {
            // The maps are created only once per fragment instance. When the view is rebuilt, the
            // existing tab fragments are kept and reattached instead of recreated.
            tabs = new ArrayMap<>();
            tabFragments = new ArrayMap<>();
            for (int tab : new int[]{Tab.ACCOUNT_INFORMATION, Tab.UPDATE_PASSWORD}) {
                PelvizoFragment restored = (PelvizoFragment) childFragmentManager.findFragmentByTag(getTabTag(tab));
                if (restored != null) {
                    tabFragments.put(tab, restored);
                }
            }
        }

        // Configure tabs.
        tabs.put(Tab.ACCOUNT_INFORMATION, (CustomFontTextView) view.findViewById(R.id.more_account_process_tabs_information_button));
        CustomFontTextView updatePasswordButton = (CustomFontTextView) view.findViewById(R.id.more_account_process_tabs_password_button);
        // Social-only users get a different label on the same password tab.
        if (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().isSocialOnlyUser()) {
            updatePasswordButton.setText(getString(R.string.more_account_update_password_title_social));
        }
        tabs.put(Tab.UPDATE_PASSWORD, updatePasswordButton);
        tabs.get(Tab.ACCOUNT_INFORMATION).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the tab that is already selected are ignored.
                if (currentlySelectedTab != Tab.ACCOUNT_INFORMATION) {
                    switchToTab(Tab.ACCOUNT_INFORMATION, true);
                }
            }
        });
        tabs.get(Tab.UPDATE_PASSWORD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentlySelectedTab != Tab.UPDATE_PASSWORD) {
                    switchToTab(Tab.UPDATE_PASSWORD, true);
                }
            }
        });

        // Initialize starting fragment.
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        if (tabFragments.get(currentlySelectedTab) == null) { // Create New Fragment and add it to TabFragment Map
            PelvizoFragment fragment = createFragmentForTab(currentlySelectedTab);
            fragmentTransaction.add(getFragmentContainer(), fragment, getTabTag(currentlySelectedTab));
            fragmentTransaction.setCustomAnimations(0, 0);
            fragment.setIsCurrentFragment(true);
            tabFragments.put(currentlySelectedTab, fragment);
        } else { // Add existing fragment and attach it to the view.
            // Reattaching rebuilds the view of the fragment the child manager already holds, so
            // the same instance is reused.
            fragmentTransaction.attach(tabFragments.get(currentlySelectedTab));
        }
        fragmentTransaction.commitAllowingStateLoss();
        // Runs the commit now so the tab's fragment is in place before onViewCreated continues.
        childFragmentManager.executePendingTransactions();
    }

    /**
     * This will switch to the passed tab on this fragment.
     *
     * @param tabToGoto   position of tab to goto.
     * @param selectedTab whether tab button is being selected or not.
     */
    public void switchToTab(@Tab int tabToGoto, boolean selectedTab) {
        // Returning here also keeps the same fragment from being attached and detached in one
        // transaction.
        if (currentlySelectedTab == tabToGoto) {
            return;
        }

        // Tab bar configuration.
        switchTabBarToTab(tabToGoto, selectedTab);

        // Handle fragment configuration.
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        if (tabFragments.get(tabToGoto) == null) { // Create new fragment for tab.
            PelvizoFragment fragment = createFragmentForTab(tabToGoto);
            fragment.setIsCurrentFragment(true);
            tabFragments.put(tabToGoto, fragment);
            fragmentTransaction.add(getFragmentContainer(), fragment, getTabTag(tabToGoto));
        } else { // Use existing fragment for tab.
            // Fragments are only ever detached when leaving a tab, so a revisited tab is attached
            // again rather than added twice.
            fragmentTransaction.attach(tabFragments.get(tabToGoto));
        }

        // Detach current fragment.
        if (tabFragments.get(currentlySelectedTab) != null) {
            fragmentTransaction.detach(tabFragments.get(currentlySelectedTab));
        }

        // Complete Fragment Transaction.
        fragmentTransaction.setCustomAnimations(0, 0);
        fragmentTransaction.commit();
        // The switch completes before currentlySelectedTab changes, so preventFragmentPop never
        // reaches a fragment that is not yet added.
        childFragmentManager.executePendingTransactions();

        // Updated last, since the tab bar change and the detach above both need the tab being
        // left.
        currentlySelectedTab = tabToGoto;
    }

    /**
     * Changes tab bar configuration based on passed tab.
     *
     * @param tabToGoto   position of tab to goto.
     * @param selectedTab whether tab button is being selected or not.
     */
    private void switchTabBarToTab(int tabToGoto, boolean selectedTab) {
        // Tab bar text colors.
        tabs.get(currentlySelectedTab).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_text_unselected));
        tabs.get(tabToGoto).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_text_selected));

        int destinationX = 0;
        switch (tabToGoto) {
            case Tab.ACCOUNT_INFORMATION:
                destinationX = 0;
                break;
            case Tab.UPDATE_PASSWORD:
                destinationX = tabWidth;
                break;
        }

        if (selectedTab) {
            // The selector has no horizontal layout rule, so its left is 0 and "x" equals
            // translationX. The animated and instant paths therefore end at the same place.
            ObjectAnimator animation = ObjectAnimator.ofFloat(tabSelector, "x", new float[]{tabSelector.getX(), destinationX});
            animation.setDuration(ANIMATION_DURATION);
            animation.start();
        } else {
            tabSelector.setTranslationX(destinationX);
        }
    }

    /**
     * Creates the fragment for the passed tab.
     *
     * @param tabToCreate tab we want to create the fragment for.
     * @return fragment for the passed tab.
     */
    private PelvizoFragment createFragmentForTab(@Tab int tabToCreate) {
        PelvizoFragment fragment;
        switch (tabToCreate) {
            case Tab.ACCOUNT_INFORMATION:
            // Any value outside @Tab falls back to the account information fragment.
            default:
                fragment = new YourAccountAccountInformationFragmentTab();
                break;
            case Tab.UPDATE_PASSWORD:
                fragment = new YourAccountUpdatePasswordFragmentTab();
                break;
        }

        return fragment;
    }

    @Override
    public int getFragmentContainer() {
        return R.id.more_account_process_tabs_fragment_container;
    }

    /**
     * SOURCE retention means only lint checks these values. At runtime they are plain ints used as
     * map keys.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Tab.ACCOUNT_INFORMATION, Tab.UPDATE_PASSWORD})
    public @interface Tab {
        int ACCOUNT_INFORMATION = 1;
        int UPDATE_PASSWORD = 2;
    }
}
