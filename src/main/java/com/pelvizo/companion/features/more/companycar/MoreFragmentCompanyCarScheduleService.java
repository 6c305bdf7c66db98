/*
 * Shows the schedule service page. Three rows open online booking pages in a web activity, one
 * styled text offers a phone call, and another opens dealer search. The fragment handles all five
 * clicks itself and dispatches on the view id. The host must be a CompanyCarActivity; it is
 * captured in onAttach and reused in onCreate as the Callback that opens dealer search. The call
 * path first shows a confirm dialog and dials only from its Call button.
 */
package com.pelvizo.companion.features.more.companycar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

public class MoreFragmentCompanyCarScheduleService extends PelvizoFragment implements View
        .OnClickListener {

    /**
     * The three booking URLs differ only in their resourceId parameter.
     */
    private static final String EXPRESS_SERVICE_URL =
            "https://www.timehighway.com/Appointments/AppointmentBook.aspx?vendorId=YOUR_VENDOR_ID&resourceId=1000865";
    private static final String FULL_SERVICE_URL =
            "https://www.timehighway.com/Appointments/AppointmentBook.aspx?vendorId=YOUR_VENDOR_ID&resourceId=1000866";
    private static final String TIRE_WHEEL_SERVICE_URL =
            "https://www.timehighway.com/Appointments/AppointmentBook.aspx?vendorId=YOUR_VENDOR_ID&resourceId=1001526";
    /**
     * Kept punctuated. It is shown as the dialog message and passed to the dialer as it stands.
     */
    private static final String PHONE_NUMBER = "(248)555-0103";

    /**
     * Assigned in onCreate from the activity captured in onAttach, which runs earlier in the
     * fragment lifecycle.
     */
    Callback callback;
    /**
     * Read in onViewCreated and used for span colors, row icons and the call dialog. callTo
     * depends on it, and it is set by then because callTo runs only from a click on this view.
     */
    private int mBrandType;
    private CompanyCarActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.activity = (CompanyCarActivity) context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by CompanyCarActivity");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Works only because CompanyCarActivity implements Callback, and onAttach has already
        // stored activity by this point.
        callback = activity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "subSectionCompanyCar");
        contextData.put("subsection", "subSectionScheduleService");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);
        return inflater.inflate(R.layout.more_fragment_company_car_schedule_service, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_company_car_schedule_title), getString(R.string.more_company_car_schedule_title_description), true);

        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.maint_history_add_edit_back), new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        mBrandType = PelvizoApp.getInstance().getCurrentBrand();

        CustomFontTextView findADealerTV = view.findViewById(R.id.dealer_details_call_texview);
        Spannable findDealerSpan = new SpannableString(getString(R.string.more_company_car_schedule_find_dealer));
        // Characters 58 up to 91 of the find-dealer string get the brand color and an underline.
        // SpannableString.setSpan throws IndexOutOfBoundsException if the text is shorter than 91
        // characters. The range also has to move if the wording changes.
        findDealerSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), BrandUtil
                .getBrandTextColor(mBrandType))), 58, 91, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        findDealerSpan.setSpan(new UnderlineSpan(), 58, 91, 0);
        findADealerTV.setText(findDealerSpan);

        CustomFontTextView callCEITV = view.findViewById(R.id.more_fragment_company_car_tire_repair_call_contact);
        Spannable callCeiSpan = new SpannableString(getString(R.string.more_company_car_schedule_call_cei));
        // Same styling on characters 0 up to 13, so the highlighted part must be the start of the
        // call string.
        callCeiSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), BrandUtil
                .getBrandTextColor(mBrandType))), 0, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        callCeiSpan.setSpan(new UnderlineSpan(), 0, 13, 0);
        callCEITV.setText(callCeiSpan);

        LinearLayout express = view.findViewById(R.id.more_fragment_company_car_schedule_service_express_linearlayout);
        ImageView expressSchedule = view.findViewById(R.id.more_fragment_company_car_schedule_service_express_img);
        expressSchedule.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon
                (mBrandType)));

        LinearLayout fullServiceLinearlayout = view.findViewById(R.id
                .more_fragment_company_car_schedule_service_full_service_linearlayout);
        ImageView fullService = view.findViewById(R.id.more_fragment_company_car_schedule_service_img);
        fullService.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon(mBrandType)));

        LinearLayout tireWheelServiceLinearlayout = view.findViewById(R.id.more_fragment_company_car_schedule_service_tireL_linearlayout);
        ImageView tireWheel = view.findViewById(R.id.more_fragment_company_car_schedule_tire_wheel_img);
        tireWheel.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon(mBrandType)));

        // Whole rows and the two text views all go to onClick below, which chooses the action by
        // view id.
        express.setOnClickListener(this);
        fullServiceLinearlayout.setOnClickListener(this);
        tireWheelServiceLinearlayout.setOnClickListener(this);
        callCEITV.setOnClickListener(this);
        findADealerTV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A view with any other id matches no branch, and the click is ignored.
        int id = v.getId();
        if (id == R.id.more_fragment_company_car_schedule_service_express_linearlayout) {
            Util.startWebActivity(activity, EXPRESS_SERVICE_URL);

        } else if (id == R.id.more_fragment_company_car_schedule_service_full_service_linearlayout) {
            Util.startWebActivity(activity, FULL_SERVICE_URL);

        } else if (id == R.id.more_fragment_company_car_schedule_service_tireL_linearlayout) {
            Util.startWebActivity(activity, TIRE_WHEEL_SERVICE_URL);

        } else if (id == R.id.more_fragment_company_car_tire_repair_call_contact) {
            callTo();

        } else if (id == R.id.dealer_details_call_texview) {
            // The host activity opens dealer search through the Callback set in onCreate.
            callback.openFindDealer();
        }
    }

    /**
     * Shows a dialog whose message is the number. Cancel only dismisses it; Call dials and then
     * dismisses it. The dial title formats the number into a string resource using Locale.US, so
     * it does not vary with the device locale.
     */
    private void callTo() {
        AlertDialogUtil.showDefaultDialog(activity, null, PHONE_NUMBER, "Cancel", "Call",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.makePhoneCallIntent(PHONE_NUMBER, activity, String.format(Locale
                                .US, getString(R.string.more_company_car_call_number_title_format), PHONE_NUMBER), null);
                        dialog.dismiss();

                    }
                }, mBrandType, true);
    }


    public interface Callback {
        void openFindDealer();
    }
}
