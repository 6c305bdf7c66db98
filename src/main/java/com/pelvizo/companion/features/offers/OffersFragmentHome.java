/*
 * Home screen of the offers tab, hosted in the main activity. It caches the app and current user
 * when created. Creating its view records a section/subsection analytics action, then sets up the
 * toolbar. It also answers navigation drawer taps: each known position posts a runnable that runs
 * 300 ms later. That runnable opens a screen with a slide transition, asks for location
 * permission, or signs the user out. Sign-out asks non-guests to confirm first.
 */
package com.pelvizo.companion.features.offers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;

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
import com.pelvizo.companion.util.NavigationUtil;

public class OffersFragmentHome extends MainActivityFragment implements View.OnClickListener, MainActivity.NavigationDrawerListener{
    /**
     * Read by the sign-out runnable when it runs, to get the user at that moment.
     */
    PelvizoApp pelvizoApp;
    UserManagerInterface currentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app instance and the user are cached once here. Sign-out reads the user again from
        // pelvizoApp when the tap runs.
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate layout from XML
        View view = inflater.inflate(R.layout.fragment_offers_home, container, false);

        // Analytics context for this screen: section key and subsection key, sent as a
        // "subsection" action.
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "sectionOffers");
        contextData.put("subsection", "subSectionOffers");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The toolbar is set on every view creation: back button hidden, title and subtitle from
        // string resources, and hamburger shown with its menu label.
        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.REEF_OFFERS), getString(R.string.NON_TRANSLATABLE_PELVIZO), true);
        pelvizoFragmentCallback.showToolbarHamburgerIcon(true, getString(R.string.ALL_MENU_TEXT), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    private void refreshData() {
        PelvizoApp.getInstance().getCurrentBrand();
    }

    @Override
    public void onClick(View view) {
        view.getId();

    }

    @Override
    public void getClickedNavigationDrawerItem(int position) {

        //pos:0 for My Garage navigation drawer
        // pos:1 for Find nearby locations
        //pos:2 for your Account
        // pos:3 for Your company Car
        //pos:4 for Authentications
        //pos:5 for Need Help
        //pos:6 for Customer Care
        //pos:7 for Document Accident
        //pos:8 for Uconnect My Car
        //pos:9 for Legal Info
        //pos:10 for Privacy
        //pos:11 does nothing
        //pos:12 for Sign out
        //pos:13 for Environment switcher

        switch (position)
        {
            case 0:
                // new Handler() binds to the looper of the calling thread. The activity field is
                // read when the runnable runs, 300 ms later, not at tap time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //My Garage Activity page.
                        Intent intent = new Intent(activity, YourGarageActivity.class);
                        startActivity(intent);
                        // Called right after startActivity so the slide-in-from-right animations
                        // apply to this launch.
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }, 300L);
                break;
            case 1:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Asks the host activity for location permission instead of opening a
                        // screen.
                        activity.askForLocationPermission(0);
                    }
                }, 300L);
                break;

            case 2:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // open the account page.
                        Intent intent = new Intent(activity, YourAccountActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }, 300L);
                break;
            case 3:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, CompanyCarActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }, 300L);
                break;
            case 4:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, FingerprintAuthenticationActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }, 300L);

                break;
            case 5:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // open the needhelp faq page.
                        Intent intent = new Intent(activity, FAQActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }, 300L);
                break;

            case 6:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, CustomerCareActivity.class);
                        // Passes the CUSTOMER_CARE launch type under the extra key that the
                        // customer care screen receives.
                        intent.putExtra("fragment_customer_care_launch_type", CustomerCareLaunchType.CUSTOMER_CARE);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }, 300L);
                break;

            case 7:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Document Accident Activity page.
                        Intent intent = new Intent(activity, DocumentAccidentActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }, 300L);
                break;

            case 8:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, UConnectActivity.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }, 300L);
                break;
            case 9:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // open the Legal and Info page.
                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        // LegalInfoActivity opens for both legal info and privacy. The boolean
                        // extra set here is the only difference.
                        intent.putExtra("fragment_type_legal_info", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }, 300L);
                break;

            case 10:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // open the Privacy page.
                        Intent intent = new Intent(activity, LegalInfoActivity.class);
                        // Privacy uses the same activity as case 9, with the privacy flag instead
                        // of the legal-info flag.
                        intent.putExtra("fragment_type_privacy", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                }, 300L);
                break;

           case 11:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 300L);
                break;

            case 12:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Guests sign out without confirmation
                        if(!pelvizoApp.getCurrentUser().isGuestUser()) {
                            // The title and the positive button share one string. Confirming
                            // records the sign-out analytics action and then signs out. Cancelling
                            // only closes the dialog.
                            AlertDialogUtil.showDefaultDialog(getActivity(),
                                    R.string.NON_TRANSLATABLE_SIGN_OUT_TITLE,
                                    R.string.NAVIGATION_DRAWER_ITEM_LAST_ENTRY,
                                    R.string.NON_TRANSLATABLE_SIGN_OUT_TITLE,
                                    R.string.CANCEL,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The dialog is closed before analytics and sign-out
                                            // run.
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
                        }
                        else {
                            // Guests skip both the dialog and the sign-out analytics action.
                            NavigationUtil.signOutToLanding(getActivity());
                        }
                    }
                }, 300L);
                break;

            case 13:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses getActivity() and sets no transition override, unlike the other
                        // launches.
                        Intent intent = new Intent(getActivity(), EnvironmentSwitcher.class);
                        startActivity(intent);
                    }
                }, 300L);

                break;

            default:
                break;
        }
    }
}
