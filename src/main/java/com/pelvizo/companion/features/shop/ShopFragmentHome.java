/*
 * Shows the shop tab's home screen, where store rows open web pages, and handles navigation drawer
 * taps while this fragment is the tab's home. Views are looked up once in onViewCreated. onResume
 * then calls refreshData, which fills in the brand-dependent images and text and attaches this
 * fragment as the click listener, so the view fields must already be bound. onClick matches the
 * clicked view's ID, logs an analytics CTA event and opens the matching store URL in a web
 * activity. Drawer item positions become delayed launches of other activities, a sign-out flow or
 * an environment screen.
 */
package com.pelvizo.companion.features.shop;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.SubscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.features.main.MainActivity;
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
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Serves as its own click listener for every store row and as the drawer listener, so one instance
 * receives both row taps and drawer item positions.
 */
public class ShopFragmentHome extends MainActivityFragment implements View.OnClickListener,MainActivityFragment.MainActivityTabHomeFragmentInterface,MainActivity.NavigationDrawerListener {
    /**
     * Set from the app singleton in onCreate; the sign-out case reads the current user through it
     * when the item runs, not through currentUser.
     */
    PelvizoApp pelvizoApp;
    /**
     * Captured once in onCreate, so it reflects the user at the time the fragment was created.
     */
    UserManagerInterface currentUser;

    /**
     * Store URLs opened by onClick, each tied to one click branch; DIRECT_CONNECTION serves both
     * direct connection rows.
     */
    private static final String PARTS_STORE = "https://store.shop.example/parts/";
    private static final String ACCESSORIES_STORE = "https://store.shop.example/accessories/";
    private static final String AMAZON_STORE = "https://www.amazon.com/stores/node/2596817011?_encoding=UTF8&field-lbr_brands_browse-bin=Pelvizo&ref_=bl_dp_s_web_2596817011";
    private static final String DIRECT_CONNECTION = "https://performance.shop.example/";

    /**
     * Views for the three main store rows, bound in onViewCreated and filled in refreshData.
     */
    private ImageView imgBanner;
    private LinearLayout llPelvizoPartsStore;
    private LinearLayout llPelvizoAccessoriesStore;
    private LinearLayout llPelvizoAmazonStore;
    private CustomFontTextView txvPartsHeading;
    private CustomFontTextView txvAccessoriesHeading;
    private CustomFontTextView txvAmazonHeading;
    private CustomFontTextView txvPartsDescription;
    private CustomFontTextView txvAccessoriesDescription;
    private CustomFontTextView txvAmazonDescription;
    private ImageView imgPartsStore;
    private ImageView imgAccessoriesStore;
    private ImageView imgAmazonStore;

    /**
     * Two copies of the same direct connection block, one per container; the clickable row in both
     * has the ID linear_layout_stores.
     */
    private ImageView mImgDirectConnection;
    private ImageView mImgDirectConnectionDodge;
    private CustomFontTextView mTxvDirectConnectionDescription;
    private CustomFontTextView mTxvDirectConnectionDodgeDescription;
    private View mDirectConnectionContainer;
    private View mDirectConnectionDodgeContainer;
    private LinearLayout mLlDirectionConnection;
    private LinearLayout mLlDirectionConnectionDodge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved before any view exists, so it is set before onViewCreated and before any drawer
        // callback uses it.
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Logs a shop subsection view each time the view hierarchy is inflated, not once per
        // fragment instance.
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "sectionShop");
        contextData.put("subsection", "subSectionShop");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_shop_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Configures the shared toolbar for a tab root: no back button, the shop title and
        // subtitle, and the hamburger icon with its content description.
        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.shop), getString(R.string.shop_toolbar_subtitle), true);
        pelvizoFragmentCallback.showToolbarHamburgerIcon(true, getString(R.string.content_description_toolbar_navigation_drawer_icon), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Every view field is bound here; refreshData depends on them and runs from onResume,
        // which comes after onViewCreated in the lifecycle.
        imgBanner = (ImageView) view.findViewById(R.id.img_banner);
        txvPartsHeading = (CustomFontTextView) view.findViewById(R.id.txv_parts_heading);
        txvPartsDescription = (CustomFontTextView) view.findViewById(R.id.txv_parts_description);
        txvAccessoriesHeading = (CustomFontTextView) view.findViewById(R.id.txv_accessories_heading);
        txvAccessoriesDescription = (CustomFontTextView) view.findViewById(R.id.txv_accessories_description);
        txvAmazonHeading = (CustomFontTextView) view.findViewById(R.id.txv_amazon_heading);
        txvAmazonDescription = (CustomFontTextView) view.findViewById(R.id.txv_amazon_description);

        llPelvizoPartsStore = (LinearLayout) view.findViewById(R.id.linear_layout_parts_store);
        imgPartsStore = (ImageView) view.findViewById(R.id.img_pelvizo_parts_store);
        llPelvizoAccessoriesStore = (LinearLayout) view.findViewById(R.id.linear_layout_accessories_store);
        imgAccessoriesStore = (ImageView) view.findViewById(R.id.img_pelvizo_accessories_store);
        llPelvizoAmazonStore = (LinearLayout) view.findViewById(R.id.linear_layout_amazon_store);
        imgAmazonStore = (ImageView) view.findViewById(R.id.img_pelvizo_amazon_store);

        // Both containers hold children with the same IDs, so those children are looked up inside
        // each container, because a lookup on the root view returns only the first match.
        mDirectConnectionDodgeContainer = (LinearLayout) view.findViewById(R.id.direct_connection_dodge_container);
        mDirectConnectionContainer = (LinearLayout) view.findViewById(R.id.direct_connection_container);

        mLlDirectionConnectionDodge = (LinearLayout) mDirectConnectionDodgeContainer.findViewById(R.id.linear_layout_stores);
        mImgDirectConnectionDodge = (ImageView) mDirectConnectionDodgeContainer.findViewById(R.id.img_direct_connection);
        mTxvDirectConnectionDodgeDescription = (CustomFontTextView) mDirectConnectionDodgeContainer.findViewById(R.id.direct_connection_txv_description);

        // Same IDs as the three lookups above, resolved in the other container so each field gets
        // its own view.
        mLlDirectionConnection = (LinearLayout) mDirectConnectionContainer.findViewById(R.id.linear_layout_stores);
        mImgDirectConnection = (ImageView) mDirectConnectionContainer.findViewById(R.id.img_direct_connection);
        mTxvDirectConnectionDescription = (CustomFontTextView) mDirectConnectionContainer.findViewById(R.id.direct_connection_txv_description);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the banner, icons and texts follow the current brand even if it
        // changed while the fragment was paused.
        refreshData();
    }

    private void refreshData() {

        // The brand is read from the app on every call rather than cached, and it drives the
        // banner, the accessories description variant and the store icons.
        int brandID = PelvizoApp.getInstance().getCurrentBrand();

        // BrandUtil returns a drawable for the banner, but returns a resource ID for the store
        // icons below, which ContextCompat resolves.
        imgBanner.setImageDrawable(BrandUtil.getShopBannerImage(getContext(), brandID));

        // Headings and the amazon description go through setSubScript, which lowers a registered
        // mark; the parts description is set as plain text.
        setSubScript(txvPartsHeading, getResources().getString(R.string.pelvizo_parts_store));
        txvPartsDescription.setText(getResources().getString(R.string.pelvizo_parts_store_description));
        setSubScript(txvAccessoriesHeading, getResources().getString(R.string.shop_pelvizo_accessories_store));
        // Brand ID 4 selects the _ram description string; every other ID, unknown ones included,
        // falls back to the all-brands text.
        if (brandID == 4) {
            setSubScriptWithBold(txvAccessoriesDescription, getResources().getString(R.string.shop_pelvizo_accessories_store_description_ram));
        } else {
            setSubScriptWithBold(txvAccessoriesDescription, getResources().getString(R.string.shop_pelvizo_accessories_store_description_all_brands));
        }
        setSubScript(txvAmazonHeading, getResources().getString(R.string.shop_pelvizo_accessories_amazon));
        setSubScript(txvAmazonDescription, getResources().getString(R.string.shop_pelvizo_accessories_amazon_description));

        // All three store rows show the same brand icon.
        imgPartsStore.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon(brandID)));
        imgAccessoriesStore.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon(brandID)));
        imgAmazonStore.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon(brandID)));

        // Listeners are set again on each refresh; setOnClickListener replaces the previous
        // listener, so repeated resumes do not stack handlers.
        llPelvizoPartsStore.setOnClickListener(this);
        llPelvizoAccessoriesStore.setOnClickListener(this);
        llPelvizoAmazonStore.setOnClickListener(this);
        mLlDirectionConnection.setOnClickListener(this);
        mLlDirectionConnectionDodge.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view's ID; each branch logs a ctaClick event with a
        // row-specific label and the shop title, then opens one constant URL.
        if (v.getId() == R.id.linear_layout_parts_store) {

            AnalyticsUtil.adobeTrackAction("ctaClick",
                    true,
                    "ctaClick",
                    "Shop Now Parts",
                    getString(R.string.shop));

            // Adding a store row needs a layout ID, a listener in refreshData and a branch here;
            // an ID with no branch is ignored.
            Util.startWebActivity(activity, PARTS_STORE);

        } else if (v.getId() == R.id.linear_layout_accessories_store) {

            AnalyticsUtil.adobeTrackAction("ctaClick",
                    true,
                    "ctaClick",
                    "Shop Now Accessories",
                    getString(R.string.shop));

            Util.startWebActivity(activity, ACCESSORIES_STORE);


        } else if (v.getId() == R.id.linear_layout_amazon_store) {

            AnalyticsUtil.adobeTrackAction("ctaClick",
                    true,
                    "ctaClick",
                    "Shop Now Amazon",
                    getString(R.string.shop));

            Util.startWebActivity(activity, AMAZON_STORE);

        } else if (v.getId() == R.id.linear_layout_stores) {
            AnalyticsUtil.adobeTrackAction("ctaClick",
                    true,
                    "ctaClick",
                    "Shop Now Direct Connection",
                    getString(R.string.shop));

            Util.startWebActivity(activity, DIRECT_CONNECTION);
        }

    }

    /**
     * Wraps the text in a SpannableString and applies a SubscriptSpan to the first '®' only. For
     * "Parts® Store", indexOf gives 5, so the span covers [5, 6). indexOf returns -1 when the
     * symbol is absent and 0 when it starts the string; both fail the > 0 test, and the plain
     * string is set.
     */
    private void setSubScript(CustomFontTextView textView, String text) {
        SpannableString spannable = new SpannableString(text);
        int trademarkIndex = text.indexOf('®');
        if (trademarkIndex > 0) {
            spannable.setSpan(new SubscriptSpan(), trademarkIndex, trademarkIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        } else {
            textView.setText(text);
        }
    }

    /**
     * Follows the same first-'®' subscript rule as setSubScript, so a missing symbol or one at the
     * start of the string is likewise left without a span.
     */
    private void setSubScriptWithBold(CustomFontTextView textView, String text) {
        SpannableString spannable = new SpannableString(text);
        int trademarkIndex = text.indexOf('®');
        if (trademarkIndex > 0) {
            spannable.setSpan(new SubscriptSpan(), trademarkIndex, trademarkIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        } else {
            textView.setText(text);
        }
    }

    // nav drawer listener callback

    @Override
    public void getClickedNavigationDrawerItem(int position) {
        // Maps a drawer position to an action. Each case posts its work to a new Handler, which a
        // no-argument constructor binds to the calling thread's Looper, and the work runs 300 ms
        // later. Positions outside 0 to 13 match no case and do nothing.
        switch (position) {
            case 0: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // overridePendingTransition must follow startActivity to apply to that
                        // launch; it gives every drawer activity here the same right-to-left
                        // slide.
                        Intent yourGarageIntent = new Intent(activity, YourGarageActivity.class);
                        startActivity(yourGarageIntent);
                        activity.overridePendingTransition(R.anim.anim_slide_in_right_to_left,
                                R.anim.anim_slide_out_left_to_right);
                    }
                }, 300);
            }
            break;
            case 1: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Position 1 starts no activity directly; it hands off to the host
                        // activity's location permission request with argument 0.
                        activity.askForLocationPermission(0);
                    }
                }, 300);
            }
            break;
            case 2: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent yourAccountIntent = new Intent(activity, YourAccountActivity.class);
                        startActivity(yourAccountIntent);
                        activity.overridePendingTransition(R.anim.anim_slide_in_right_to_left,
                                R.anim.anim_slide_out_left_to_right);
                    }
                }, 300);
            }
            break;

            case 3: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent fleetIntent = new Intent(activity, CompanyCarActivity.class);
                        startActivity(fleetIntent);
                        activity.overridePendingTransition(R.anim.anim_slide_in_right_to_left,
                                R.anim.anim_slide_out_left_to_right);
                    }
                }, 300);
            }
            break;
            case 4: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent fingerprintAuthenticationIntent = new Intent(activity, FingerprintAuthenticationActivity.class);
                        startActivity(fingerprintAuthenticationIntent);
                        activity.overridePendingTransition(R.anim.anim_slide_in_right_to_left,
                                R.anim.anim_slide_out_left_to_right);
                    }
                }, 300);
            }
            break;
            case 5: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent logInFAQActivity = new Intent(activity, FAQActivity.class);
                        startActivity(logInFAQActivity);
                        activity.overridePendingTransition(R.anim.anim_slide_in_right_to_left,
                                R.anim.anim_slide_out_left_to_right);
                    }
                }, 300);
            }
            break;
            case 6: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent customerCareIntent = new Intent(activity, CustomerCareActivity.class);
                        // The launch type is passed as an int under this key.
                        customerCareIntent.putExtra("fragment_customer_care_launch_type", CustomerCareLaunchType.CUSTOMER_CARE);
                        startActivity(customerCareIntent);
                        activity.overridePendingTransition(R.anim.anim_slide_in_right_to_left,
                                R.anim.anim_slide_out_left_to_right);
                    }
                }, 300);
            }
            break;
            case 7: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent documentAccidentIntentAleart = new Intent(activity, DocumentAccidentActivity.class);
                        startActivity(documentAccidentIntentAleart);
                        activity.overridePendingTransition(R.anim.anim_slide_in_right_to_left,
                                R.anim.anim_slide_out_left_to_right);
                    }
                }, 300);
            }
            break;
            case 8: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent uconnectIntent = new Intent(activity, UConnectActivity.class);
                        startActivity(uconnectIntent);
                        activity.overridePendingTransition(R.anim.anim_slide_in_right_to_left,
                                R.anim.anim_slide_out_left_to_right);
                    }
                }, 300);
            }
            break;
            case 9: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent legalInfoIntent = new Intent(activity, LegalInfoActivity.class);
                        // Positions 9 and 10 open the same activity and differ only in which
                        // boolean extra is set to true, legal info or privacy.
                        legalInfoIntent.putExtra("fragment_type_legal_info", true);

                        startActivity(legalInfoIntent);
                        activity.overridePendingTransition(R.anim.anim_slide_in_right_to_left,
                                R.anim.anim_slide_out_left_to_right);
                    }
                }, 300);
            }
            break;

            case 10: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent privacyPolicyIntent = new Intent(activity, LegalInfoActivity.class);
                        privacyPolicyIntent.putExtra("fragment_type_privacy", true);
                        startActivity(privacyPolicyIntent);
                        activity.overridePendingTransition(R.anim.anim_slide_in_right_to_left,
                                R.anim.anim_slide_out_left_to_right);
                    }
                }, 300);
            }
            break;

            case 11: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 300);


            }
            break;

            case 12: {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Registered users must confirm sign-out in a dialog, while guests are
                        // signed out at once; both paths end in signOutToLanding.
                        if (!pelvizoApp.getCurrentUser().isGuestUser()) {
                            AlertDialogUtil.showDefaultDialog(getActivity(),
                                    R.string.sign_out_diaog_title,
                                    R.string.alert_dialog_message_positive_negative,
                                    R.string.sign_out_diaog_title,
                                    R.string.sign_out, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming dismisses the dialog first, logs a
                                            // sign-out subsection event, then signs out from the
                                            // current activity.
                                            dialog.dismiss();
                                            ArrayMap<String, String> contextData = new ArrayMap<String, String>();
                                            contextData.put("section", "sectionOptions");
                                            contextData.put("subsection", "subSectionSignOut");
                                            AnalyticsUtil.adobeTrackAction("subsection", contextData);
                                            NavigationUtil.signOutToLanding(getActivity());
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancelling only dismisses the dialog, so the user
                                            // stays signed in.
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            NavigationUtil.signOutToLanding(getActivity());
                        }

                    }
                }, 300);


            }
            break;
            case 13: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses getActivity() as the context and sets no transition animation,
                        // unlike the other launches.
                        Intent environment_switcher = new Intent(getActivity(), EnvironmentSwitcher.class);
                        startActivity(environment_switcher);
                    }
                }, 300);


            }
            break;
        }
    }
}
