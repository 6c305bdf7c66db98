/*
 * Runs the add-a-vehicle screen: a three-tab bar (VIN, contact info, model) with a sliding
 * brand-colored selector above a fragment container. Each tab's fragment is created on first use,
 * cached in tabFragments, and swapped by attach/detach, so a returning tab reuses its instance.
 * Guest users get not-signed-in fragments instead of the VIN and contact tabs and start on the
 * model tab. The toolbar help button swaps in a where-to-find-VIN fragment, and back either
 * returns from it to the VIN fragment or leaves the screen. currentlySelectedTab still names the
 * old tab while switchToTab recolors the bar and detaches the old fragment, and is updated only at
 * the end.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.IntDef;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Relies on the layout supplying ll_activity_content, fragment_container and, inside the inflated
 * tab bar, the three tab texts and tab_selector_container.
 */
public class AddVehicleActivity extends ToolbarFragmentActivity {

    // Tab navigation tags
    private final String AddByVinTag = "tag_add_by_vin";
    /**
     * goBack looks this tag up to tell whether the help fragment currently fills the container.
     */
    private final String FindYourVinTag = "tag_find_your_vin";

    /**
     * Keyed by Tab value; an entry appears the first time that tab is shown, and for guests it
     * holds a not-signed-in fragment under the VIN or contact key.
     */
    ArrayMap<Integer, PelvizoFragment> tabFragments;
    FragmentManager fragmentManager;
    PelvizoApp pelvizoApp;
    public static final int VIN_SCANNER_CODE = 202;
    public static final String VIN_RESULT_KEY = "vin_results_key";
    /**
     * Milliseconds the selector takes to slide between tabs.
     */
    static final long ANIMATION_DURATION = 150;
    ArrayMap<Integer, CustomFontTextView> tabs;
    View tabSelector;
    /**
     * A third of the screen width, so each tab's slot is this wide; on a 1080-pixel screen it is
     * 360 and the selector sits at x 0, 360 or 720.
     */
    int tabWidth;
    /**
     * switchTabBarToTab greys the tab held here, which is why switchToTab changes it only after
     * recoloring and detaching.
     */
    @Tab
    int currentlySelectedTab;
    /**
     * Refreshed whenever a garage change event arrives.
     */
    ArrayMap<String, ? extends VehicleManagerInterface> garage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        // Without a current user none of the tabs, fragments or fields are set up.
        if (pelvizoApp.getCurrentUser() != null) {
            garage = pelvizoApp.getCurrentUser().getGarage();
            fragmentManager = getSupportFragmentManager();
            // Starting on VIN means the first switchTabBarToTab call recolors the same tab, and
            // lets the guest switch to the model tab below pass switchToTab's same-tab check.
            currentlySelectedTab = Tab.BY_VIN;
            setToolbarDefault();

            // Add tab bar
            tabWidth = getResources().getDisplayMetrics().widthPixels / 3;
            int tabSelectorHeight = getResources().getDimensionPixelSize(R.dimen.add_vehicle_tab_selector_height);
            View tabBar = getLayoutInflater().inflate(R.layout.add_vehicle_tab_bar, null);
            RelativeLayout tabSelectorContainer = (RelativeLayout) tabBar.findViewById(R.id.tab_selector_container);
            // The selector is a plain view one tab wide, pinned to the bottom of its container;
            // only its horizontal position changes afterwards.
            tabSelector = new View(this);
            tabSelector.setBackgroundColor(ContextCompat.getColor(this, BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand())));
            RelativeLayout.LayoutParams tabSelectorContainerLp = new RelativeLayout.LayoutParams(tabWidth, tabSelectorHeight);
            tabSelectorContainerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tabSelector.setLayoutParams(tabSelectorContainerLp);
            tabSelectorContainer.addView(tabSelector);
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_activity_content);
            if (linearLayout != null) {
                // The tab bar goes in as the second child of ll_activity_content, and only if that
                // container exists.
                linearLayout.addView(tabBar, 1);
            }
            // Must follow the addView above, because the tab texts live in the inflated bar and
            // findViewById on the activity finds them only once it is attached.
            setupTabs();
            if (pelvizoApp.getCurrentUser().isGuestUser()) {
                switchTabBarToTab(Tab.BY_VIN, false);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // add one of the fragments and run the transaction right away.
                PelvizoFragment fragmentToAdd = createFragmentForTab(Tab.NOT_SIGNED_IN);
                // The guest's not-signed-in fragment is stored under the VIN key so that
                // switchToTab detaches it on leaving and reattaches it on returning to VIN.
                tabFragments.put(Tab.BY_VIN, fragmentToAdd);
                fragmentToAdd.setIsCurrentFragment(true);
                fragmentTransaction.add(R.id.fragment_container, fragmentToAdd);
                fragmentTransaction.setCustomAnimations(0,0);
                fragmentTransaction.commitAllowingStateLoss();
                // Finishing the add now lets the following switchToTab detach this fragment in its
                // own transaction.
                fragmentManager.executePendingTransactions();
                // switch to the model tab without the animation switching the selector.
                switchToTab(Tab.BY_MODEL, false);
            } else {
                switchTabBarToTab(Tab.BY_VIN, false);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // add one of the fragments and run the transaction right away.
                PelvizoFragment fragmentToAdd = createFragmentForTab(Tab.BY_VIN);
                tabFragments.put(Tab.BY_VIN, fragmentToAdd);
                fragmentToAdd.setIsCurrentFragment(true);
                fragmentTransaction.add(R.id.fragment_container, fragmentToAdd);
                fragmentTransaction.setCustomAnimations(0,0);
                fragmentTransaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    public void goBack() {
        // While the help fragment is showing, back returns to the tab view instead of leaving the
        // screen.
        Fragment findYourVinFragment = fragmentManager.findFragmentByTag(FindYourVinTag);
        if (findYourVinFragment != null) {
            goToAddAVehicleDefault();
        }else{
            final UserManagerInterface userManager = PelvizoApp.getInstance().getCurrentUser();
            // With no vehicles yet, leaving means abandoning registration: the first listener only
            // closes the dialog, the second closes it and signs out to the landing screen.
            if (userManager.getGarage() == null || userManager.getGarage().isEmpty()) {
                AlertDialogUtil.showDefaultDialog(this, R.string.sign_out_cancel_registration_title,
                        R.string.sign_out_cancel_registration_body, R.string.common_ok, R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                NavigationUtil.signOutToLanding(AddVehicleActivity.this);
                            }
                        }
                );
            }else{
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task,
                // dropping the activities above it, instead of stacking a new one.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                // Called after finish so the exit slides out to the right.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onReceiveGarageChangeEvent(boolean garageUpdated) {
        garage = PelvizoApp.getInstance().getCurrentUser().getGarage();
    }

    private void setToolbarDefault() {
        setToolbarTitle(getString(R.string.garage_garage_toolbar_previous_screen_title), getString(R.string.garage_garage_toolbar_title), true);
        // The help icon on the right of the toolbar opens the where-to-find-VIN screen.
        showToolbarRightButtonIcon(true, true, getString(R.string.toolbar_button_help_content_description), ContextCompat.getDrawable(this, R.drawable.help), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToFindVinFragment();
            }
        });
    }

    private void setupTabs() {
        // The maps are created once; later calls only overwrite the same three tab keys.
        if (tabs == null || tabFragments == null) {
            tabs = new ArrayMap<>();
            tabFragments = new ArrayMap<>();
        }
        tabs.put(Tab.BY_VIN, (CustomFontTextView) findViewById(R.id.tab_text_vin));
        tabs.put(Tab.BY_CONTACT_INFO, (CustomFontTextView) findViewById(R.id.tab_text_contact_info));
        tabs.put(Tab.BY_MODEL, (CustomFontTextView) findViewById(R.id.tab_text_model));

        // Each listener skips taps on the active tab; switchToTab repeats the check for callers
        // that come from elsewhere.
        tabs.get(Tab.BY_VIN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlySelectedTab != Tab.BY_VIN) {
                    switchToTab(Tab.BY_VIN, true);
                }
            }
        });

        tabs.get(Tab.BY_CONTACT_INFO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlySelectedTab != Tab.BY_CONTACT_INFO) {
                    switchToTab(Tab.BY_CONTACT_INFO, true);
                }
            }
        });

        tabs.get(Tab.BY_MODEL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (currentlySelectedTab != Tab.BY_MODEL) {
                   switchToTab(Tab.BY_MODEL, true);
               }
            }
        });
    }

    public void switchToTab(@Tab int newTab, boolean animate) {
        if (currentlySelectedTab == newTab) {
            return;
        }
        switchTabBarToTab(newTab, animate);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A guest sees a not-signed-in fragment on every tab but the model one; its title and body
        // depend on which tab was chosen.
        if (pelvizoApp.getCurrentUser().isGuestUser() && newTab != Tab.BY_MODEL) {
            //  This means there's no user signed in.
            //  Show the not-signed-in fragment
            if (tabFragments.get(newTab) == null) {
                PelvizoFragment fragmentToAdd = createFragmentForTab(Tab.NOT_SIGNED_IN);
                fragmentToAdd.setIsCurrentFragment(true);
                Bundle extras = new Bundle();
                // Only VIN and contact info can reach here, since the model tab takes the other
                // branch.
                switch (newTab) {
                    case Tab.BY_VIN:
                        extras.putString("not_signed_in_title_key", getString(R.string.sign_in_pop_baby_steps_header));
                        extras.putString("not_signed_in_body_key", getString(R.string.sign_in_pop_baby_steps_body_one));
                        break;
                    case Tab.BY_CONTACT_INFO:
                        extras.putString("not_signed_in_title_key", getString(R.string.add_vehicle_share_vehicle_header));
                        extras.putString("not_signed_in_body_key", getString(R.string.add_vehicle_share_vehicle_body));
                        break;
                }
                fragmentToAdd.setArguments(extras);
                tabFragments.put(newTab, fragmentToAdd);
                fragmentTransaction.add(R.id.fragment_container, fragmentToAdd);
            }else{
                // Reattaching restores the cached fragment instead of building a new one.
                fragmentTransaction.attach(tabFragments.get(newTab));
            }
        }else{
            if (tabFragments.get(newTab) == null) {
                PelvizoFragment fragmentToAdd = createFragmentForTab(newTab);
                fragmentToAdd.setIsCurrentFragment(true);
                tabFragments.put(newTab, fragmentToAdd);
                fragmentTransaction.add(R.id.fragment_container, fragmentToAdd);
            }else{
                fragmentTransaction.attach(tabFragments.get(newTab));
            }
        }

        // Detach rather than remove keeps the old tab's fragment in the manager so a later attach
        // can bring it back.
        if (tabFragments.get(currentlySelectedTab) != null) {
            fragmentTransaction.detach(tabFragments.get(currentlySelectedTab));
        }
        fragmentTransaction.setCustomAnimations(0,0);
        fragmentTransaction.commit();
        // Running the transaction at once keeps the fragment state in step with
        // currentlySelectedTab, set on the next line.
        fragmentManager.executePendingTransactions();
        currentlySelectedTab = newTab;
    }

    /**
     * Restores the tab bar and toolbar hidden by the help screen and puts the cached VIN-slot
     * fragment back, tagged so goBack no longer finds the help tag; for guests that cached
     * fragment is the not-signed-in one.
     */
    public void goToAddAVehicleDefault() {
        findViewById(R.id.tab_selector_container).setVisibility(View.VISIBLE);
        setToolbarDefault();
        PelvizoFragment fragment = tabFragments.get(Tab.BY_VIN);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment, AddByVinTag).commit();
    }

    public void goToFindVinFragment() {
        // Hiding the selector container removes the tab bar while the help content fills the
        // screen.
        findViewById(R.id.tab_selector_container).setVisibility(View.GONE);
        AddVehicleFragmentWhereToFindVin nextFragment = new AddVehicleFragmentWhereToFindVin();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, nextFragment, FindYourVinTag).commit();
    }

    /**
     * NOT_SIGNED_IN names a fragment kind only; the bar has no tab view for it.
     */
    @IntDef({Tab.BY_VIN, Tab.BY_CONTACT_INFO, Tab.BY_MODEL, Tab.NOT_SIGNED_IN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Tab {
        int BY_VIN = 1;
        int BY_CONTACT_INFO = 2;
        int BY_MODEL = 3;
        int NOT_SIGNED_IN = 4;
    }

    private void switchTabBarToTab(@Tab int tabToSwitchTo, boolean animate) {
        // No tab view exists for this value, so there is nothing to recolor or move.
        if (tabToSwitchTo == Tab.NOT_SIGNED_IN) {
            return;
        }
        // The old tab goes grey and the new one dark, so only one tab looks active.
        tabs.get(currentlySelectedTab).setTextColor(ContextCompat.getColor(this, R.color.color_b3b3b3));
        tabs.get(tabToSwitchTo).setTextColor(ContextCompat.getColor(this, R.color.color_473B35));
        float targetX = 0f;
        // The selector's left edge equals the tab index times tabWidth; with a width of 360 the
        // model tab gives 720.
        switch (tabToSwitchTo) {
            case Tab.BY_VIN:
                targetX = 0f;
                break;
            case Tab.BY_CONTACT_INFO:
                targetX = tabWidth;
                break;
            case Tab.BY_MODEL:
                targetX = 2 * tabWidth;
                break;
        }

        if (animate) {
            // Slides from the selector's current x to the target; without animation the
            // translation is set directly, which gives the same spot because the selector is laid
            // out at the container's left edge.
            ObjectAnimator indicatorMoveReset = ObjectAnimator.ofFloat(tabSelector, "x", tabSelector.getX(), targetX);
            indicatorMoveReset.setDuration(ANIMATION_DURATION);
            indicatorMoveReset.start();
        }else{
            tabSelector.setTranslationX(targetX);
        }
    }

    /**
     * Any value other than NOT_SIGNED_IN, BY_MODEL or BY_CONTACT_INFO falls through the default to
     * the VIN entry fragment.
     */
    private PelvizoFragment createFragmentForTab(int tab) {
        PelvizoFragment fragment;
        switch (tab) {
            case Tab.NOT_SIGNED_IN:
                fragment = new AddVehicleFragmentNotSignedIn();
                break;
            case Tab.BY_MODEL:
                fragment = new AddVehicleFragmentEnterAModel();
                break;
            case Tab.BY_CONTACT_INFO:
                fragment = new AddVehicleFragmentUpdateContactInfo();
                break;
            default:
            case Tab.BY_VIN:
                fragment = new AddVehicleFragmentEnterAVin();
                break;
        }

        return fragment;
    }
}
