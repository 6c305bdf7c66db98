/*
 * Shows the help tab of the Bluetooth pairing screen. It inflates a layout, logs a tab-view
 * analytics action, and wires up three optional parts: a care phone number that starts a confirmed
 * call, and two rows that open the quick-pairing and pairing-performance screens. The brand read
 * from the app singleton in onCreate sets the phone text colour and picks the arrow drawables in
 * onViewCreated, so onCreate must run first. Each view lookup is null-checked, so the layout may
 * leave any of them out.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

public class BluetoothPairingFragmentHelp extends PelvizoFragment {

    PelvizoApp pelvizoApp;
    /**
     * Brand id read once in onCreate and not updated again by this class; it drives the text
     * colour and arrow drawables below.
     */
    protected int filteredBrand;
    private CustomFontTextView careGeneralPhone;
    private RelativeLayout pairingPerformanceContainer;
    private RelativeLayout quickPairingContainer;
    private View rootview;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        // Read here rather than in onViewCreated so the brand is known before any view is styled.
        filteredBrand = pelvizoApp.getCurrentBrand();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_bluetooth_pairing_help, container, false);
        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PropsAndEvars propsAndEvars = new PropsAndEvars();
        // The instructions tab logs the same action name with the value "instructions", so only
        // the value tells the two tabs apart.
        propsAndEvars.addBothEvarAndProp("onBluetoothNavTab", "help");
        AnalyticsUtil.adobeTrackAction("onBluetoothNavTab", propsAndEvars);

        careGeneralPhone = (CustomFontTextView) view.findViewById(R.id.care_general_phone);
        if (careGeneralPhone != null) {
            // BrandUtil maps the brand id to a colour resource, and ContextCompat resolves it
            // against the hosting activity.
            careGeneralPhone.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(filteredBrand)));
            careGeneralPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchCallIntent();
                }
            });
        }

        // Tapping anywhere in the row opens the detail screen, not just the arrow.
        quickPairingContainer = (RelativeLayout) view.findViewById(R.id.quick_pairing_container);
        // Set onclick for quick pairing info
        if (quickPairingContainer != null) {
            quickPairingContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), BluetoothPairingQuickPairingActivity.class);
                    startActivity(intent);
                }
            });
        }

        ImageView quickPairingRightArrow = (ImageView) view.findViewById(R.id.quick_pairing_arrow);
        if (quickPairingRightArrow != null) {
            // Both arrows use the same brand-specific drawable, so the two rows always match.
            quickPairingRightArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandRightArrowDrawable(filteredBrand)));
        }


        pairingPerformanceContainer = (RelativeLayout) view.findViewById(R.id.pairing_performance_container);
        // Set onclick for pairing performance info
        if (pairingPerformanceContainer != null) {
            pairingPerformanceContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), BluetoothPairingPerformanceActivity.class);
                    startActivity(intent);
                }
            });
        }

        ImageView pairingPerformanceRightArrow = (ImageView) view.findViewById(R.id.pairing_performance_arrow);
        if (pairingPerformanceRightArrow != null) {
            pairingPerformanceRightArrow.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandRightArrowDrawable(filteredBrand)));
        }

    }

    @Override
    protected void onFragmentTransactionStart(Animation animation, boolean enter) {
        // The root is hidden while a transition animation runs and shown again when it ends.
        // getView() is null before onCreateView and after the view is destroyed, hence the check.
        View root = getView();
        if (root != null)
            root.setAlpha(0);
    }

    @Override
    protected void onFragmentTransactionEnd(Animation animation, boolean enter) {
        View root = getView();
        if (root != null) {
            // Restores full opacity, undoing the alpha 0 set at transaction start.
            root.setAlpha(1);
        }
    }

    protected void launchCallIntent() {
        // The dialed number comes from a string resource, so it can be changed per locale or build
        // without touching code.
        String number = getString(R.string.intent_care_general_cell);
        // Locale.US keeps number formatting in the message independent of the device locale. The
        // raw number is passed separately to makePhoneCallIntent together with this formatted
        // confirmation text.
        String message = String.format(Locale.US, getString(R.string.service_tracker_call_number_confirmation_fmt), number);
        Util.makePhoneCallIntent(number, getActivity(), message, null);
    }
}
