/*
 * Shows the found-vehicle screen for a VIN match that has no owner on the account. The base class
 * looks up the vehicle, then onCreate fills in the title, the nickname, a VIN line when the VIN is
 * valid, and a camel-cased year/make/model line, hides the owner tab and loads the stored image.
 * The body text embeds the brand's VIN phone number as a bold, brand-colored clickable span, and
 * tapping it opens a call prompt. Done uses the inherited listener, which hands off to app-entry
 * navigation.
 */
package com.pelvizo.companion.features.more.garage.vehicle.found;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

public class AddVehicleFoundActivityNoOwner extends AddVehicleFoundBaseActivity {

    private CallToActionButton doneButton;
    private CustomFontTextView vehicleDetailsTv;
    private CustomFontTextView nickNameTextView;
    private CustomFontTextView vinTextView;
    private CustomFontTextView mainBodyTv;
    /**
     * Tap handler for the phone-number span. At tap time it reads the brand number again from the
     * current user's current vehicle, not from vmi, then passes it both as the number to dial and
     * formatted into the dialog text.
     */
    private NoUnderlineClickableSpan callNumberListener = new NoUnderlineClickableSpan() {
        @Override
        public void onClick(View widget) {
            // Navigate to the phone app with the phone number to call
            String phoneString = BrandUtil.getBrandVINPhoneNumber(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand());
            Util.makePhoneCallIntent(phoneString, AddVehicleFoundActivityNoOwner.this, String.format(AddVehicleFoundActivityNoOwner.this.getString(R.string.contact_brand_vin_dialog_info), phoneString), null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because the base class reads the intent and sets vmi,
        // year, make and model, which every step below reads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_found_no_owner);
        
        titleBarTV = findViewById(R.id.add_vehicle_found_fragment_title_tv);
        titleBarTV.setText("VEHICLE FOUND");
        titleBarTV.setContentDescription(getString(R.string.add_vehicle_found_header_description));
        
        mainBodyTv = findViewById(R.id.add_vehicle_found_fragment_vehicle_message_tv);
        vehicleDetailsTv = findViewById(R.id.add_vehicle_found_details_tv);
        vehicleImage = findViewById(R.id.add_vehicle_found_fragment_bmw_placeholder_iv);
        
        doneButton = findViewById(R.id.add_vehicle_found_fragment_no_owner_done_btn);
        nickNameTextView = findViewById(R.id.add_vehicle_found_fragment_name_tv);
        vinTextView = findViewById(R.id.add_vehicle_found_fragment_vin_tv);

        SpannableString namedTextString = getSpannableString();

        // LinkMovementMethod is what delivers touches to the clickable span; without it the number
        // shows but its onClick never fires.
        mainBodyTv.setMovementMethod(LinkMovementMethod.getInstance());
        mainBodyTv.setText(namedTextString);

        // The fields are overwritten in place, so the combined line goes into toCamelCase all in
        // lowercase, and any later reader of these fields also sees lowercase.
        year = year.toLowerCase();
        make = make.toLowerCase();
        model = model.toLowerCase();

        //Vehicle nick name
        if (vmi != null){
            String nickName = vmi.getNickname();
            nickNameTextView.setText(nickName);

            // VIN text is set only for a valid-VIN vehicle, and the visibility line below hides
            // the view otherwise.
            if (vmi.isValidVINVehicle()) {
                String vin = String.format(Locale.US, getString(R.string.vehicle_vin_format), vmi.getVIN());
                vinTextView.setText(vin);
            }
            vinTextView.setVisibility(vmi.isValidVINVehicle() ? View.VISIBLE : View.GONE);
        }

        //Vehicle details
        String detailsTxt = year + " " + make + " " + model;
        // For example, year "2020", make "BRAND" and model "X" become "2020 brand x" before
        // toCamelCase reformats them.
        String convertedDetailsTxt = Util.toCamelCase(detailsTxt);
        vehicleDetailsTv.setText(convertedDetailsTxt);

        doneButton.setButtonText("DONE");
        doneButton.setOnClickListener(doneListener);

        // The owner/status tab is hidden because this screen is for a vehicle with no owner on the
        // account.
        CustomFontTextView mTitleView = findViewById(R.id.add_vehicle_found_fragment_owner_tab_tv);
        mTitleView.setVisibility(View.GONE);
        setImage();
    }

    /**
     * Builds the body as prefix + phone number + suffix and puts three spans (click, color, bold)
     * over the same range. The range runs from prefix.length() to prefix.length() +
     * phone.length(), so with a prefix of length P and a 12-character number the spans cover
     * indexes P to P+12, which is exactly the number.
     */
    private SpannableString getSpannableString() {

        String brandPhoneNumber = BrandUtil.getBrandVINPhoneNumber(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand());
        String namedString = "We found a vehicle that matches the VIN provided, but there is no owner on the account.  If you're the owner of this vehicle, please call ";
        SpannableString namedTextString = new SpannableString(namedString + brandPhoneNumber + " so we can update the ownership status on your account.");
        // The phone number is clickable, brand colored and bold
        namedTextString.setSpan(callNumberListener, namedString.length(), namedString.length() + brandPhoneNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The text color resource is chosen per brand and resolved through ContextCompat, so it
        // follows the current vehicle's brand.
        namedTextString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand()))), namedString.length(), namedString.length() + brandPhoneNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        namedTextString.setSpan(new StyleSpan(Typeface.BOLD), namedString.length(), namedString.length() + brandPhoneNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return namedTextString;
    }
}
