package com.pelvizo.companion.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvizo.companion.R;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalGuest;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalNoPreferred;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalUnsupportedDealer;
import com.pelvizo.companion.features.more.dealer.oss.servicemodals.OSSActivityModalVin;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

/**
 * The checks before online service scheduling, each failed one answered by its modal screen,
 * and the dealer block those modal screens show.
 */
public class OSSModalUtil {
    public static final int REQUEST_GUEST = 9101;
    public static final int REQUEST_NO_PREFERRED = 9102;
    public static final int REQUEST_UNSUPPORTED_DEALER = 9103;
    public static final int REQUEST_VIN = 9104;

    public interface Callback {
        /** Every check passed: the appointment can be made. */
        void passedChecks();
    }

    private OSSModalUtil() {
    }

    /**
     * Checks, in order: a signed-in user (a guest sees the guest modal), a dealer (the given one,
     * else the preferred one; none shows the no-preferred modal), that the dealer schedules
     * online (else the unsupported-dealer modal), and a current vehicle with a real VIN (else the
     * VIN modal). Only when all pass does the callback hear of it.
     */
    public static void scheduleAppointment(Activity activity, UserManagerInterface user, PelvizoDealer dealer, Callback callback) {
        if (activity == null || user == null) {
            return;
        }
        if (user.isGuestUser()) {
            activity.startActivityForResult(new Intent(activity, OSSActivityModalGuest.class), REQUEST_GUEST);
            return;
        }
        boolean isPreferred = dealer == null;
        PelvizoDealer chosen = dealer != null ? dealer : user.getPreferredDealer();
        if (chosen == null) {
            activity.startActivityForResult(new Intent(activity, OSSActivityModalNoPreferred.class), REQUEST_NO_PREFERRED);
            return;
        }
        if (!chosen.supportsOSS()) {
            OSSActivityModalUnsupportedDealer.startForResultWithDealer(activity, chosen, isPreferred, REQUEST_UNSUPPORTED_DEALER);
            return;
        }
        VehicleManagerInterface vehicle = user.getCurrentVehicle();
        if (vehicle == null || !vehicle.isValidVINVehicle()) {
            activity.startActivityForResult(new Intent(activity, OSSActivityModalVin.class), REQUEST_VIN);
            return;
        }
        if (callback != null) {
            callback.passedChecks();
        }
    }

    /**
     * Fills the modal's dealer block from the dealer_*_key extras (header, name, address, city
     * line, phone); a tap on the phone offers to call it. Views without a value are hidden.
     */
    public static void populateModalDealershipInformation(final Activity activity, View root, Bundle extras) {
        setText(root, R.id.oss_modal_dealer_header, extras.getString("dealer_header_text_key"));
        setText(root, R.id.oss_modal_dealer_name, extras.getString("dealer_name_key"));
        setText(root, R.id.oss_modal_dealer_address, extras.getString("dealer_address_key"));
        setText(root, R.id.oss_modal_dealer_city, extras.getString("dealer_city_key"));
        final String phone = extras.getString("dealer_phone_key");
        TextView phoneView = setText(root, R.id.oss_modal_dealer_phone, phone);
        if (phoneView != null && !TextUtils.isEmpty(phone)) {
            phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.makePhoneCallIntent(phone, activity, activity.getString(R.string.oss_modal_call_dealer_message, phone), null);
                }
            });
        }
    }

    private static TextView setText(View root, int id, String text) {
        TextView view = root.findViewById(id);
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        return view;
    }
}
