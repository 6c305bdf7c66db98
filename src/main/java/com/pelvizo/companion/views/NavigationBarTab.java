/*
 * One bottom-bar tab: an inflated icon and label whose text, icons and accessibility description
 * follow its numeric tab id. Construction sets the label and loads both brand icons; NavigationBar
 * then calls setIconSelected and setTextSelected to switch between the loaded drawables and
 * colours. The brand is read from the app each time icons or colours are applied, so rebranding
 * means calling setDrawablesAndTextColor again and then the two selection setters.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;

// Tab ids: 1 dashboard, 2 maintenance, 3 offers, 4 shop, 5 manual, 6 more
public class NavigationBarTab extends FrameLayout {

    RelativeLayout tabView;
	ImageView icon;
	CustomFontTextView text;
	Drawable selectedIcon, unselectedIcon;
	int tab;

	public NavigationBarTab(Context context, int tab) {
		super(context);
		init(tab);
	}

	/**
	 * Inflates the tab layout and applies its text and icons
	 */
	private void init(int tab) {

		inflate(getContext(), R.layout.navbar_tab, this);
		tabView = (RelativeLayout) findViewById(R.id.tab_relativelayout);
		icon = (ImageView) findViewById(R.id.navbar_icon);
		text = (CustomFontTextView) findViewById(R.id.navbar_text);
        this.tab = tab;
        setText();
		// After this call the label has the brand colour, and no icon is shown until
		// setIconSelected runs.
		setDrawablesAndTextColor();
	}

	public void setTextSelected(boolean selected) {

		if(selected) {
			// Selected text takes the current brand's colour; unselected text uses a fixed gray.
			text.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
		} else {
			text.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray_198_unselected_text));
		}
	}

	public void setIconSelected(boolean selected) {
		// Uses whichever pair setDrawablesAndTextColor loaded most recently.
		icon.setImageDrawable(selected ? selectedIcon : unselectedIcon);
        if(selected) {
            // The description is set on the inner tabView rather than on this FrameLayout; ids
            // outside 1 to 6 leave it unchanged.
            switch (tab) {
                case 3:
                    tabView.setContentDescription("Offers Tab Selected");
                    break;
                case 1:
                    tabView.setContentDescription("Dashboard Tab Selected");
                    break;
                case 5:
                    tabView.setContentDescription("Manual Tab Selected");
                    break;
                case 2:
                    tabView.setContentDescription("Maintenance Tab Selected");
                    break;
                case 6:
                    tabView.setContentDescription("More Tab Selected");
                    break;
                case 4:
                    tabView.setContentDescription("Shop Tab Selected");
                    break;
            }
        }else{
            switch (tab) {
                case 3:
                    tabView.setContentDescription("Offers Tab");
                    break;
                case 1:
                    tabView.setContentDescription("Dashboard Tab");
                    break;
                case 5:
                    tabView.setContentDescription("Manual Tab");
                    break;
                case 2:
                    tabView.setContentDescription("Maintenance Tab");
                    break;
                case 6:
                    tabView.setContentDescription("More Tab");
                    break;
                case 4:
                    tabView.setContentDescription("Shop Tab");
                    break;
            }
        }
	}

	private void setText() {
		switch (tab) {
			case 1:
				text.setText(R.string.bar_tab_dashboard);
				break;
			case 2:
				text.setText(R.string.bar_tab_maintenance);
				break;
			case 3:
				text.setText(R.string.bar_tab_offers);
				break;
			case 4:
				text.setText(R.string.bar_tab_shop);
				break;
			case 5:
				text.setText(R.string.bar_tab_manual);
				break;
			case 6:
				text.setText(R.string.bar_tab_more);
				break;
			// Any id other than 1 to 6 also shows the More label.
			default:
				text.setText(R.string.bar_tab_more);
				break;
		}
	}

	public void setDrawablesAndTextColor() {
		int brand = PelvizoApp.getInstance().getCurrentBrand();
		// The label is set to the brand colour whatever the selection, so callers apply
		// setTextSelected afterwards, as NavigationBar.rebrand does.
		text.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(brand)));

		// Selected icons vary by brand for every tab; among unselected icons only the dashboard's
		// varies, and any id other than 1 to 5 gets the More pair.
		switch(tab) {
			case 1: {
				selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandDashboardSelectedIcon(brand));
				unselectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandDashboardUnselectedIcon(brand));
				break;
			}
			case 2: {
				selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandMaintenanceSelectedIcon(brand));
				unselectedIcon = ContextCompat.getDrawable(getContext(), R.drawable.tab_bar_tools);
				break;
			}
			case 3: {
				selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandOfferSelectedIcon(brand));
				unselectedIcon = ContextCompat.getDrawable(getContext(), R.drawable.tab_bar_offers);
				break;
			}
			case 4: {
				selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShopSelectedIcon(brand));
				unselectedIcon = ContextCompat.getDrawable(getContext(), R.drawable.tab_bar_shop);
				break;
			}
			case 5: {
				selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandKnowledgeSelectedIcon(brand));
				unselectedIcon = ContextCompat.getDrawable(getContext(), R.drawable.tab_bar_book);
				break;
			}
			default: {
				selectedIcon = ContextCompat.getDrawable(getContext(), BrandUtil.getBrandMoreSelectedIcon(brand));
				unselectedIcon = ContextCompat.getDrawable(getContext(), R.drawable.tab_bar_more);
				break;
			}
		}
	}

    public int getTab(){
        return tab;
    }

	public ImageView getIcon() {
		return icon;
	}

	/**
	 * NavigationBar uses this view to reset the label's scale and alpha.
	 */
	public CustomFontTextView getTitle() { return text; }
}
