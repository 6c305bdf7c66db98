/*
 * Runs the roadside assistance action sheet, choosing one of two layouts by whether the current
 * user's vehicle is a company car. getContentLayout picks the layout and also stores
 * currentVehicle, which onCreate reads to decide which buttons to wire and which number to dial.
 * The accident and collision-shop choices are not handled here. They finish the activity with
 * RESULT_OK and an Intent whose "key_road_side_assist_action_click" extra holds a
 * RoadAssistActionClick value, so the caller acts on them. Phone calls start directly through
 * Util.makePhoneCallIntent.
 */
package com.pelvizo.companion.features.roadassist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.ActionSheetDialog;
import com.pelvizo.companion.views.CallToActionButton;

public class ActionSheetRoadAssistActivity extends ActionSheetDialogActivity {

    public static final String FCA_CLAIMS_PHONE_NUMBER = "1-555-010-0199";
    public static final String COMPANY_CAR_PHONE_NUMBER = "1-555-010-0100";
    /**
     * Request code for the shop button's location permission request; onRequestPermissionsResult
     * matches on it.
     */
    public static final int REQUEST_PERMISSION_COLLISION_SHOP_LOCATION = 1;

    CallToActionButton callButton;
    CallToActionButton accidentButton;
    CallToActionButton shopButton;

    VehicleManagerInterface currentVehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callButton = (CallToActionButton) findViewById(R.id.action_sheet_road_assist_button_call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the brand's roadside number, except for a company car, which gets
                // COMPANY_CAR_PHONE_NUMBER instead.
                String phoneNumber = BrandUtil.getBrandRoadsideAssistancePhoneNumber(PelvizoApp.getInstance().getCurrentBrand());
                if (currentVehicle != null) {
                    if (currentVehicle.isCompanyCar()) {
                        phoneNumber = COMPANY_CAR_PHONE_NUMBER;
                    }
                }

                Util.makePhoneCallIntent(phoneNumber, ActionSheetRoadAssistActivity.this, String.format(getString(R.string.call_number), phoneNumber), null);
            }
        });

        accidentButton = (CallToActionButton) findViewById(R.id.action_sheet_road_assist_button_accident);
        accidentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set before dismiss, so the dismissal callback returns
                // DOCUMENT_AN_ACCIDENT and closes the activity with a slide-down exit.
                getActionSheet().setActionSheetListener(new ActionSheetDialog.ActionSheetListener() {
                    @Override
                    public void onActionSheetShown() {
                    }

                    @Override
                    public void onActionSheetDismissed() {
                        Intent intent = new Intent();
                        intent.putExtra("key_road_side_assist_action_click", RoadAssistActionClick.DOCUMENT_AN_ACCIDENT);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.do_nothing, R.anim.bottom_action_sheet_slide_down);
                    }
                });
                getActionSheet().dismiss();
            }
        });

        // currentVehicle is assigned only in getContentLayout. If it is still null here, neither
        // the shop button nor the claims button gets a listener. Both branches test company-car
        // status the same way getContentLayout did when it chose the layout.
        if (currentVehicle != null && !currentVehicle.isCompanyCar()) {
            shopButton = (CallToActionButton) findViewById(R.id.action_sheet_road_assist_button_shop);
            shopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.adobeTrackAction("findCertifiedShop", Boolean.TRUE,
                            "findCertifiedShop", "default", null);
                    // The answer comes back in onRequestPermissionsResult under
                    // REQUEST_PERMISSION_COLLISION_SHOP_LOCATION, not here.
                    PermissionsManager.getPermission(ActionSheetRoadAssistActivity.this, REQUEST_PERMISSION_COLLISION_SHOP_LOCATION, R.string.location_permission_title, R.string.location_permission_details,
                            new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"});
                }
            });
        } else if (currentVehicle != null && currentVehicle.isCompanyCar()) {
            CallToActionButton fcaClaimsCall = (CallToActionButton) findViewById(R.id.action_sheet_road_assist_button_fca_claims);
            fcaClaimsCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.makePhoneCallIntent(FCA_CLAIMS_PHONE_NUMBER, ActionSheetRoadAssistActivity.this, String.format(getString(R.string.call_number), FCA_CLAIMS_PHONE_NUMBER), null);
                }
            });
        }

        // The message is read from the layout's own text and restyled, so that string marks bold
        // parts with #B...#.
        TextView messageTextView = (TextView) findViewById(R.id.action_sheet_road_assist_message_text);
        String message = messageTextView.getText().toString();
        messageTextView.setText(styleString(message));
    }

    @Override
    public int getContentLayout() {
        // Besides returning the layout id, this stores the current vehicle for onCreate. A missing
        // user or vehicle falls back to the standard layout.
        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        if (currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();
            if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                return R.layout.layout_action_sheet_road_assist_fca;
            }
        }

        return R.layout.layout_action_sheet_road_assist;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An activity that is already finishing neither sets a result nor finishes a second time.
        if (isFinishing()) {
            return;
        }

        switch(requestCode) {
            case REQUEST_PERMISSION_COLLISION_SHOP_LOCATION:
                Intent intent = new Intent();
                // Only the first grant result is checked, which is the coarse location entry of
                // the shop button's request. An empty array, as when the request is cancelled,
                // counts as denied. In both cases the activity returns COLLISION_SHOP, and the
                // caller decides how to proceed.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    intent.putExtra("location_search_arg_location_permissions_granted", true);
                } else {
                    intent.putExtra("location_search_arg_location_permissions_granted", false);
                }

                intent.putExtra("key_road_side_assist_action_click", RoadAssistActionClick.COLLISION_SHOP);
                setResult(Activity.RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.do_nothing, R.anim.bottom_action_sheet_slide_down);
                break;
            default:
                break;
        }
    }

    // Renders text wrapped in #B...# as bold black.
    private SpannableStringBuilder styleString(String str) {
        // An empty message yields null rather than an empty builder.
        if (str.length() == 0) {
            return null;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // lastBoldIdx is the index of the last closing '#' consumed. Starting at -1 makes the
        // first plain slice begin at 0.
        int lastBoldIdx = -1;
        int idx = 0;
        while (idx < str.length()) {
            // Example: in "Call #Bnow# ok" this finds '#B' at 5 and the closing '#' at 10. It
            // appends "Call ", then a bold "now", and later the tail " ok". A '#B' with no later
            // '#' stays in the text unchanged.
            if (str.charAt(idx) == '#' && idx + 1 < str.length() && str.charAt(idx + 1) == 'B') {
                int newIdx = str.indexOf('#', idx+2);
                if (newIdx != -1) {
                    builder.append(str.substring(lastBoldIdx+1, idx));
                    int start = builder.length();
                    builder.append(str.substring(idx+2, newIdx));
                    builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Moves to the closing '#'. The idx++ below then advances past it.
                    idx = newIdx;
                    lastBoldIdx = newIdx;
                }
            }

            idx++;
        }

        // Appends whatever follows the last closing '#', or the whole string when no marker was
        // found.
        if (lastBoldIdx < str.length()) {
            builder.append(str.substring(lastBoldIdx+1));
        }

        return builder;
    }
}
