/*
 * A dialog fragment that inflates a caller-chosen layout, links whichever known buttons it finds
 * to one click handler, and either reports continue or dismiss to an optional callback, starts a
 * phone call, or asks for location permission. Instances should come from newInstance, since
 * onCreateView reads the layout and background from the arguments bundle. A location permission
 * result is passed back through the host activity's result, and the activity is then finished.
 */
package com.pelvizo.companion.features.more.accident;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.Util;

public class InfoOverlayDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Passed to PermissionsManager on the find-shop click and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_COLLISION_SHOP_LOCATION = 101;

    static final String ARGS_REF_ID = "ARGSREFID";
    static final String ARGS_BACKGROUND = "ARGSBACKGROUND";
    static final String FCA_CLAIMS = "1-800-555-0100";

    private View continueBtn;
    private View cancelBtn;
    private View closeBtn;
    /**
     * Set only in onCreateView, when the layout has the claims button, and read in onClick to pick
     * the card-assistance number.
     */
    private boolean hasCompanyCarFields = false;
    /**
     * May stay null; onClick checks it before each call.
     */
    private InfoOverlayCallback callback;

    /**
     * refId is a layout resource inflated in onCreateView, and background is a color int painted
     * on the dialog window; both go in the arguments bundle so they survive the fragment being
     * re-created.
     */
    public static InfoOverlayDialog newInstance(int refId, int background) {
        final InfoOverlayDialog dialog = new InfoOverlayDialog();

        final Bundle args = new Bundle();
        args.putInt(ARGS_REF_ID, refId);
        args.putInt(ARGS_BACKGROUND, background);

        dialog.setArguments(args);
        return dialog;
    }

    public static InfoOverlayDialog newInstance(int refId) {
        final InfoOverlayDialog dialog = new InfoOverlayDialog();

        final Bundle args = new Bundle();
        args.putInt(ARGS_REF_ID, refId);
        // Same value as the fallback in onCreateView, so both paths give the same window color.
        args.putInt(ARGS_BACKGROUND, -13549487);

        dialog.setArguments(args);
        return dialog;
    }

    public void setCallback(InfoOverlayCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments() is non-null only when the dialog was built through newInstance.
        final View v = inflater.inflate(getArguments().getInt(ARGS_REF_ID), null);
        // Layouts differ, so each button is looked up and gets the listener only if it is present.
        continueBtn = v.findViewById(R.id.tv_continue);
        if (continueBtn != null) {
            continueBtn.setOnClickListener(this);
        }

        cancelBtn = v.findViewById(R.id.tv_cancel);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(this);
        }

        closeBtn = v.findViewById(R.id.iv_close);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(this);
        }

        final View ok = v.findViewById(R.id.tv_ok);
        if (ok != null) {
            ok.setOnClickListener(this);
        }

        final View cardBtn = v.findViewById(R.id.tv_call_card_assistance);
        if (cardBtn != null) {
            cardBtn.setOnClickListener(this);
        }
        final View findShop = v.findViewById(R.id.tv_find_shop);
        if (findShop != null) {
            findShop.setOnClickListener(this);
        }

        // Only company car layouts contain the claims button.
        final View companyCarAssistance = v.findViewById(R.id.tv_call_claims_assistance_2);
        if (companyCarAssistance != null) {
            companyCarAssistance.setOnClickListener(this);
            hasCompanyCarFields = true;
        }

        final int background = getArguments().getInt(ARGS_BACKGROUND, -13549487);
        // getDialog() is only available while the fragment shows as a dialog, so this needs
        // showsDialog to be true.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(background));

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Skips handling once the host is already finishing.
        if (getActivity().isFinishing()) {
            return;
        }

        switch (requestCode) {
            // The result is RESULT_OK whether or not permission was granted; the boolean extra
            // carries the outcome, and only the first grant result, for the first requested
            // permission, is checked. An empty array, as on a cancelled request, counts as denied.
            case REQUEST_PERMISSION_COLLISION_SHOP_LOCATION: {
                final Intent returnData = new Intent();
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted
                    returnData.putExtra("location_search_arg_location_permissions_granted", true);

                } else {

                    // Permission denied
                    returnData.putExtra("location_search_arg_location_permissions_granted", false);
                }

                getActivity().setResult(Activity.RESULT_OK, returnData);
                getActivity().finish();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Continue calls overlayContinue after dismissing; cancel, close and ok all share the
            // overlayDismissed path below.
            case R.id.tv_continue: {
                dismiss();
                if (null != callback) {
                    callback.overlayContinue();
                }
                break;
            }

            case R.id.tv_cancel:
            case R.id.iv_close:
            case R.id.tv_ok: {
                dismiss();
                if (null != callback) {
                    callback.overlayDismissed();
                }
                break;
            }

            case R.id.tv_call_card_assistance: {
                final PelvizoApp pelvizoApp = PelvizoApp.getInstance();
                // The brand's roadside number is the default, replaced by a fixed number when the
                // layout had the claims button, so one button serves both layout kinds.
                String phoneNumber = BrandUtil.getBrandRoadsideAssistancePhoneNumber(pelvizoApp.getCurrentBrand());
                if (hasCompanyCarFields) {
                    phoneNumber = "1-800-555-0123";
                }
                // The title format takes the chosen phone number as its only argument.
                final String title = String.format(getString(R.string.more_accident_call_number_title_format), phoneNumber);
                Util.makePhoneCallIntent(phoneNumber, getActivity(), title, null);
                break;
            }

            case R.id.tv_call_claims_assistance_2: {
                final String title = String.format(getString(R.string.more_accident_call_number_title_format), FCA_CLAIMS);
                Util.makePhoneCallIntent(FCA_CLAIMS, getActivity(), title, null);
                break;
            }

            case R.id.tv_find_shop: {
                AnalyticsUtil.adobeTrackAction("findCertifiedShop", true, "findCertifiedShop", "default", null);
                // Requests coarse and fine location under request code 101; the result comes back
                // through onRequestPermissionsResult, which finishes the host activity.
                PermissionsManager.getPermission(
                        (AppCompatActivity)getActivity(),
                        REQUEST_PERMISSION_COLLISION_SHOP_LOCATION,
                        R.string.more_accident_location_permission_title,
                        R.string.more_accident_location_permission_message,
                        new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});

                // The dialog closes right after the request is made, without using the callback.
                dismiss();
                break;
            }
        }
    }

    /**
     * Set through setCallback; continue and dismiss clicks call these only after dismiss().
     */
    public interface InfoOverlayCallback {
        void overlayContinue();
        void overlayDismissed();
    }
}
