/*
 * Base activity that inflates one shared layout holding a custom toolbar, a navigation drawer and
 * a full-page progress overlay, and lets fragments drive them through the ToolbarProgressCallback
 * methods. onCreate sets the layout and then looks up the toolbar views and the drawer views, so
 * every show or hide method relies on onCreate having run first. The toolbar has a left slot
 * shared by a back icon, a menu icon or a text button, and a right slot shared by an icon or a
 * text button, plus a separate secondary right icon. Showing one view in a slot hides its partner
 * in that slot. While the progress overlay is visible, back presses are ignored.
 */
package com.pelvizo.companion.base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.SubscriptSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.pelvizo.companion.R;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.NavigationDrawerItemView;

/**
 * Abstract Class used for Activities that need a toolbar.
 * <p>
 * Provides Toolbar and NavigationDrawer functionality.
 */
public abstract class ToolbarFragmentActivity extends AppStateListenerActivity implements PelvizoFragment.ToolbarProgressCallback {
    /**
     * Toolbar views are package-private and stay null until setupToolbar runs from onCreate. The
     * left icon and left text share one slot.
     */
    ImageView toolbarLeftButtonIcon;
    CustomFontTextView toolbarLeftButtonText;
    CustomFontTextView toolbarTitle;
    /**
     * This secondary icon is never hidden or shown by the other toolbar methods, only by
     * showToolbarRightButtonSecondaryIcon.
     */
    ImageView toolbarRightButtonIconSecondary;

    ImageView toolbarRightButtonIcon;
    CustomFontTextView toolbarRightButtonText;
    /**
     * The drawer fields are filled by setupNavigationDrawer and stay null before onCreate.
     */
    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mActionBarDrawerToggle;
    protected NavigationView mNavigationView;
    protected ImageView mImgBanner;
    /**
     * Each drawer entry is looked up inside the navigation view's header view, not in a menu.
     */
    protected NavigationDrawerItemView mVwYourGarage;
    protected NavigationDrawerItemView mVwYourDealer;
    protected NavigationDrawerItemView mVwYourAccount;
    protected NavigationDrawerItemView mVwCompanyCar;
    protected NavigationDrawerItemView mVwFingerPrintAuthentication;
    protected NavigationDrawerItemView mVwFAQ;
    protected NavigationDrawerItemView mVwCustomerCare;
    protected NavigationDrawerItemView mVwDocumentAnAccident;
    protected NavigationDrawerItemView mVwUConnect;
    protected CustomFontTextView mVwLegalInfo;
    protected CustomFontTextView mVwPrivacy;
    protected CustomFontTextView mVwAppVersion;
    protected NavigationDrawerItemView mVwSignOut;
    protected CustomFontTextView mVwSwitchEnvironment;
    /**
     * This is shared with fragments through getProgressView, and its visibility gates
     * onBackPressed.
     */
    FullPageBrandedProgress fullPageProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the setup calls, because each findViewById looks inside it
        // and would return null otherwise.
        setContentView(R.layout.activity_toolbar_fragment);
        setupToolbar();
        setupNavigationDrawer();
        fullPageProgress = findViewById(R.id.brandedProgress);
    }

    private void setupToolbar() {
        toolbarLeftButtonIcon = findViewById(R.id.toolbarLeftButtonIcon);
        toolbarLeftButtonText = findViewById(R.id.toolbarLeftButtonText);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarRightButtonIcon = findViewById(R.id.toolbarRightButtonIcon);
        toolbarRightButtonIconSecondary = findViewById(R.id.toolbarRightButtonIconSecondary);
        toolbarRightButtonText = findViewById(R.id.toolbarRightButtonText);
    }

    private void setupNavigationDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // No toolbar is passed, so the toggle only serves as a drawer listener; the two strings
        // are its accessibility texts for opening and closing.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.settings_navigation_open, R.string.sub_title_settings);
        // Locked closed, the drawer cannot be swiped open; the default hamburger listener opens
        // and closes it from code instead.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
        // syncState aligns the toggle with the drawer's current open or closed state after the
        // listener is attached.
        mActionBarDrawerToggle.syncState();

        mNavigationView = findViewById(R.id.nav_view);
        // This assumes header view 0 exists and is a ScrollView; any other header type fails the
        // cast here.
        ScrollView header = (ScrollView) mNavigationView.getHeaderView(0);
        mImgBanner = header.findViewById(R.id.img_loader);
        mVwYourGarage = header.findViewById(R.id.vw_your_garage);
        mVwYourDealer = header.findViewById(R.id.vw_your_dealer);
        mVwYourAccount = header.findViewById(R.id.view_your_account);
        mVwCompanyCar = header.findViewById(R.id.vw_your_company_car);
        mVwFingerPrintAuthentication = header.findViewById(R.id.vw_fingerprint_authentication);
        mVwFAQ = header.findViewById(R.id.vw_faqs);
        mVwCustomerCare = header.findViewById(R.id.vw_customer_care);
        mVwDocumentAnAccident = header.findViewById(R.id.vw_document_accident);
        mVwUConnect = header.findViewById(R.id.vw_u_connect);
        mVwLegalInfo = header.findViewById(R.id.vw_legal_information);
        mVwPrivacy = header.findViewById(R.id.vw_privacy_policy);
        mVwAppVersion = header.findViewById(R.id.vw_app_version);
        mVwSignOut = header.findViewById(R.id.vw_sign_out);
        mVwSwitchEnvironment = header.findViewById(R.id.vw_switch_env);
    }

    /**
     * Only the subscript path trims the text, so surrounding whitespace survives when isSubscript
     * is false. A null desc keeps the earlier content description.
     */
    @Override
    public void setToolbarTitle(String text, String desc, boolean isSubscript) {
        if (isSubscript) {
            setSubScript(toolbarTitle, text.trim());
        } else {
            toolbarTitle.setText(text);
        }
        if (desc != null) {
            toolbarTitle.setContentDescription(desc);
        }
    }

    // Renders the first registered-trademark sign (U+00AE) after the first character as subscript.
    private void setSubScript(CustomFontTextView view, String text) {
        SpannableString spannableString = new SpannableString(text);
        // indexOf returns -1 when the sign is absent. A sign at index 0 also falls to the plain
        // branch because of the > 0 test.
        int targetIndex = text.indexOf(174);
        if (targetIndex > 0) {
            // The span covers just the one character at targetIndex. For "Brand®" that is index 5
            // to 6.
            spannableString.setSpan(new SubscriptSpan(), targetIndex, targetIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spannableString);
        } else {
            view.setText(text);
        }
    }

    public void setToolbarTitleGravity(int gravity) {
        toolbarTitle.setGravity(gravity);
    }

    @Override
    public void showToolbarBackButton(boolean show, String contentDescription, View.OnClickListener onClickListener) {
        // Showing the back icon hides the left text, since both share the left slot.
        if (show) {
            toolbarLeftButtonText.setVisibility(View.GONE);
            toolbarLeftButtonIcon.setVisibility(View.VISIBLE);
            if (contentDescription != null) {
                toolbarLeftButtonIcon.setContentDescription(contentDescription);
            }
            toolbarLeftButtonIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_back_24dp));

            // With no listener given, the icon falls back to onBackPressed, which does nothing
            // while the progress overlay is visible.
            if (onClickListener != null) {
                toolbarLeftButtonIcon.setOnClickListener(onClickListener);
            } else {
                toolbarLeftButtonIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        } else {
            toolbarLeftButtonIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void showToolbarHamburgerIcon(boolean show, String contentDescription, View.OnClickListener onClickListener) {
        if (show) {
            toolbarLeftButtonText.setVisibility(View.GONE);
            toolbarLeftButtonIcon.setVisibility(View.VISIBLE);
            // This reuses the same left icon view as the back button, so the later of the two
            // calls sets the image and the listener.
            toolbarLeftButtonIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_menu));
            if (contentDescription != null) {
                toolbarLeftButtonIcon.setContentDescription(contentDescription);
            }
            if (onClickListener != null) {
                toolbarLeftButtonIcon.setOnClickListener(onClickListener);
            } else {
                toolbarLeftButtonIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The test checks the START edge but opens or closes by the view, which
                        // matches when the navigation view sits on the start edge.
                        if (!mDrawerLayout.isDrawerOpen(Gravity.START)) {
                            mDrawerLayout.openDrawer(mNavigationView);
                        } else {
                            mDrawerLayout.closeDrawer(mNavigationView);
                        }
                    }
                });
            }
        } else {
            toolbarLeftButtonIcon.setVisibility(View.GONE);
        }
    }

    public void showToolbarRightButtonSecondaryIcon(boolean show, Drawable drawable, View.OnClickListener onClickListener) {
        if (show) {
            toolbarRightButtonIconSecondary.setVisibility(View.VISIBLE);
            toolbarRightButtonIconSecondary.setImageDrawable(drawable);
            // A null listener leaves whatever listener the view already had.
            if (onClickListener != null) {
                toolbarRightButtonIconSecondary.setOnClickListener(onClickListener);
            }
        } else {
            toolbarRightButtonIconSecondary.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the text hides the left icon. A null listener keeps any earlier click listener on
     * the text.
     */
    public void showToolbarLeftButtonText(boolean show, String text, View.OnClickListener onClickListener) {
        if (show) {
            toolbarLeftButtonIcon.setVisibility(View.GONE);
            toolbarLeftButtonText.setVisibility(View.VISIBLE);
            toolbarLeftButtonText.setText(text);
            if (onClickListener != null) {
                toolbarLeftButtonText.setOnClickListener(onClickListener);
            }
        } else {
            toolbarLeftButtonText.setVisibility(View.GONE);
        }
    }

    /**
     * The close button reuses the right icon view, replacing its image and listener.
     */
    public void showToolbarCloseButton(boolean show) {
        if (show) {
            toolbarLeftButtonText.setVisibility(View.GONE);
            toolbarRightButtonIcon.setVisibility(View.VISIBLE);
            toolbarRightButtonIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_white));
            toolbarRightButtonIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No action on close.
                }
            });
            // Every other slot view except the secondary icon is hidden, leaving the close icon
            // alone among them.
            toolbarLeftButtonIcon.setVisibility(View.GONE);
            toolbarLeftButtonText.setVisibility(View.GONE);
            toolbarRightButtonText.setVisibility(View.GONE);
        } else {
            toolbarRightButtonIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void showToolbarRightButtonText(boolean show, String text, View.OnClickListener onClickListener) {
        if (show) {
            toolbarRightButtonIcon.setVisibility(View.GONE);
            toolbarRightButtonText.setVisibility(View.VISIBLE);
            toolbarRightButtonText.setText(text);
            if (onClickListener != null) {
                toolbarRightButtonText.setOnClickListener(onClickListener);
            }
        } else {
            toolbarRightButtonText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showToolbarRightButtonIcon(boolean show, boolean setContentDescription, String contentDescription, Drawable drawable, View.OnClickListener onClickListener) {
        if (show) {
            toolbarRightButtonText.setVisibility(View.GONE);
            toolbarRightButtonIcon.setVisibility(View.VISIBLE);
            toolbarRightButtonIcon.setImageDrawable(drawable);
            if (onClickListener != null) {
                toolbarRightButtonIcon.setOnClickListener(onClickListener);
            }
            // The flag lets a caller set a null description on purpose. When it is false, the
            // earlier description stays.
            if (setContentDescription) {
                toolbarRightButtonIcon.setContentDescription(contentDescription);
            }
        } else {
            toolbarRightButtonIcon.setVisibility(View.GONE);
        }
    }
    /**
     * These methods forward to the shared FullPageBrandedProgress view.
     */
    @Override public void showFullPageProgress() {
        fullPageProgress.show();
    }
    /**
     * A null listener leaves the overlay as it is; use the no-argument overload for a plain hide.
     */
    @Override public void hideFullPageProgress(FullPageBrandedProgress.HideListener listener) {
        if (listener != null) fullPageProgress.hide(listener);
    }
    @Override public void hideFullPageProgress() {
        fullPageProgress.hide();
    }
    /**
     * The overlay counts as showing only when it is VISIBLE. INVISIBLE and GONE both return false.
     */
    public boolean fullPageProgressVisible() {
        return fullPageProgress.getVisibility() == View.VISIBLE;
    }

    /**
     * While the overlay shows, the press is dropped instead of reaching the default back handling.
     */
    @Override
    public void onBackPressed() {
        if(!fullPageProgressVisible()) {
            super.onBackPressed();
        }
    }

    /**
     * Callers get the same instance this activity shows and hides, not a copy.
     */
    @Override public FullPageBrandedProgress getProgressView() {
        return fullPageProgress;
    }
}
