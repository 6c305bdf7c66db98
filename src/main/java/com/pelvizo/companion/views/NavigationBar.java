/*
 * Bottom tab bar laid out horizontally, with per-brand tab sets and a selected tab wider than the
 * rest. The constructor sizes the slots from the screen width and reads margin and height
 * dimensions. startWithSelected inflates the tabs on its first call and later only restyles them;
 * animateToSelected and rebrand act only once tabs exist. Tabs are kept in a map by tab id,
 * currentlySelectedTab holds the selected id, and tab 8 is skipped while suppressUconnect is set,
 * which init always does.
 */
package com.pelvizo.companion.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;

import com.pelvizo.companion.R;

public class NavigationBar extends LinearLayout {

	ArrayMap<Integer, NavigationBarTab> tabs;
	int mBrand;
	int currentlySelectedTab;
	boolean suppressUconnect;

	int selectedIconBottomMargin, unselectedIconBottomMargin, navbarHeight,
            selectedItemWidth, unselectedItemWidth, itemWidthDifference;
	/**
	 * Set by the first startWithSelected; animateToSelected and rebrand check it before looking
	 * tabs up in the map.
	 */
	boolean tabsAdded;

	// Tab ids as used by NavigationBarTab and MainActivity.createTabManager (6 = More); 8 is the UConnect tab
	private static int[] defTabs = new int[]{1, 2, 3, 4, 5, 6};
    private static int[] alfaDefaultTabs = new int[]{1, 2, 5, 6};

    /**
     * Returns a fresh copy, so callers can change the array without altering the shared defaults.
     */
    public static int[] getDefTabs(int brand){
        // Brand 2 uses the Alfa tab set
        if(brand==2){
            int[] copy=new int[alfaDefaultTabs.length];
            System.arraycopy(alfaDefaultTabs, 0, copy, 0, alfaDefaultTabs.length);
            return copy;
        }

        int[] copy= new int[defTabs.length];
        System.arraycopy(defTabs,0,copy,0,defTabs.length);
        return copy;
    }

	public NavigationBar(Context context, int brand) {
		super(context);
		init(brand);
	}

	/**
	 * Sets up the bar for the given brand
	 */
	private void init(int brand) {

        // Both fields must be set before calculateItemWidths, which reads them to choose the slot
        // count.
        suppressUconnect=true;
		mBrand = brand;
        this.setOrientation(LinearLayout.HORIZONTAL);
		calculateItemWidths();

        this.selectedIconBottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.navbar_selected_icon_bottom_margin);
        this.unselectedIconBottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.navbar_icon_bottom_margin);
        this.navbarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.navbar_height);
	    this.tabs = new ArrayMap<>();
	}

	public ArrayMap<Integer, NavigationBarTab> getTabs() {
		return tabs;
	}

	public int getCurrentDefTab() {
		return currentlySelectedTab;
	}

	public NavigationBarTab getCurrentTab() {
		// Gives null until tabs are added, or when the selected id is not in the map.
		return tabs.get(currentlySelectedTab);
	}

	public void startWithSelected(int tab) {

        // This local array shadows the tabs field, so the map is reached as this.tabs below.
        int[] tabs = getDefTabs(mBrand);

		if(!tabsAdded) {
			for(int tabDef : tabs) {
			    if(!(suppressUconnect && tabDef==8)) {
                    // Tabs are added as child views in array order, which fixes their
                    // left-to-right order.
                    inflateTab(tabDef, tabDef == tab);
                }
			}
			tabsAdded = true;
		} else if(currentlySelectedTab != tab) {
			for(int tabDef : tabs) {
                if(!(suppressUconnect && tabDef==8)) {
				    setTabSelected(this.tabs.get(tabDef), tabDef == tab);
                }
			}
		}

		currentlySelectedTab = tab;
    }

	public void animateToSelected(int tab) {
		// Nothing happens before tabs exist or when the tab is already selected.
		if(!tabsAdded || currentlySelectedTab == tab) {
			return;
		}

		final NavigationBarTab oldTab = tabs.get(currentlySelectedTab);
		final NavigationBarTab newTab = tabs.get(tab);
		// Only icon and text state are swapped here; widths and icon padding stay as
		// setTabSelected last left them.
		oldTab.setIconSelected(false);
		oldTab.setTextSelected(false);
		newTab.setIconSelected(true);
		newTab.setTextSelected(true);
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1.0f);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
			}
		});
		animator.setDuration(150);
		animator.start();

		currentlySelectedTab = tab;
	}

	private NavigationBarTab inflateTab(final int tabDef, boolean selected) {
		NavigationBarTab tab = new NavigationBarTab(getContext(), tabDef);
		tab.setClickable(true);
		setTabSelected(tab, selected);
		addView(tab);
		// Stored under its id so later selection and rebrand calls can find it.
		tabs.put(tabDef, tab);
		return tab;
	}

	private void setTabSelected(NavigationBarTab tab, boolean selected) {
		tab.setIconSelected(selected);
		tab.setTextSelected(selected);
		// Width is selectedItemWidth or unselectedItemWidth, height is navbarHeight; the title's
		// scale and alpha are reset to 1.
		tab.setLayoutParams(new LayoutParams(selected ? selectedItemWidth : unselectedItemWidth,  navbarHeight));
		tab.getTitle().setScaleX(1.0f);
		tab.getTitle().setScaleY(1.0f);
		tab.getTitle().setAlpha(1.0f);
		tab.getIcon().setPadding(0, 0, 0, selected ? selectedIconBottomMargin : unselectedIconBottomMargin);
	}

	public void rebrand() {
		if(!tabsAdded) {
			return;
		}

        int[] tabs = getDefTabs(mBrand);
		for(int tabDef : tabs) {
            if(!(suppressUconnect && tabDef==8)) {
                // setDrawablesAndTextColor sets the label to the brand colour, so the selection
                // state is applied again right after it.
                this.tabs.get(tabDef).setDrawablesAndTextColor();
                this.tabs.get(tabDef).setIconSelected(tabDef == currentlySelectedTab);
                this.tabs.get(tabDef).setTextSelected(tabDef == currentlySelectedTab);
            }
		}
	}

	private void calculateItemWidths() {
		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int screenWidth = metrics.widthPixels;

		// Six tab slots by default; the selected tab is 1.25 times as wide as the others
		int numEls = 6;
		// One slot per tab of the tab list: four for the Alfa set, with UConnect hidden
		if(mBrand==2) {

			if (suppressUconnect) {
				numEls=4;
			}
		}else {
            if (suppressUconnect) {
                numEls=6;
            }
        }

		// Example with a 1080-pixel screen and 6 slots: 1080 / (5 + 1.25) = 172.8, which rounds to
		// 173; the selected width is 173 × 1.25 = 216.25, which rounds to 216.
		unselectedItemWidth = (int) Math.round(screenWidth / ((numEls - 1) * 1.0 + 1.25));
		selectedItemWidth = (int) Math.round(unselectedItemWidth * 1.25);
		itemWidthDifference = selectedItemWidth - unselectedItemWidth;
	}

	/**
	 * Ids 1 to 8 map to themselves; any other value gives 1.
	 */
	public static int getDefTabForInt(int curTab){
        switch (curTab){
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 5: return 5;
            case 6: return 6;
            case 7: return 7;
            case 8: return 8;
        }
        return 1;
    }
}
