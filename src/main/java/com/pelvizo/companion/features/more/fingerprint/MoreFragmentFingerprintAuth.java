/*
 * Settings screen with one switch that turns fingerprint login on or off. Turning it on checks for
 * enrolled fingerprints, then for a signed-in user with a password, then shows
 * FingerprintDialogFragment. That dialog's success callback stores the email and password with the
 * returned Cipher through SecurityUtil. Turning the switch off destroys the stored credentials.
 * Each failed enable path flips the switch back, which re-enters the listener's off branch, so
 * showConfirmation is cleared around each revert to hold back the disabled alert.
 */
package com.pelvizo.companion.features.more.fingerprint;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.startup.fingerprint.ActionSheetFingerprintActivity;
import com.pelvizo.companion.startup.fingerprint.FingerprintDialogFragment;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.SecurityUtil;

import javax.crypto.Cipher;

public class MoreFragmentFingerprintAuth extends PelvizoFragment {

    /**
     * When false, turning the switch off skips the disabled alert. It is cleared only around the
     * switch reverts in the enable flow.
     */
    private boolean showConfirmation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_fingerprint_auth, container, Boolean.FALSE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reset on each view creation, so a new screen starts with the disabled alert allowed.
        showConfirmation = true;

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_fingerprint_auth),
                getString(R.string.toolbar_menu_more_title), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.toolbar_back_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        // One SecurityUtil per view, captured together with pelvizoApp by the listener and by the
        // dialog callbacks.
        final SecurityUtil securityUtil = new SecurityUtil(getContext());
        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();
        final int colorMain = ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(pelvizoApp.getCurrentBrand()));
        final int colorDisabled = ContextCompat.getColor(getContext(), R.color.app_gray_disabled);

        // The tint lists pick a color by checked state. The thumb stays gray either way, and only
        // the track takes the brand color when checked.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked
        };

        int[] thumbColors = new int[] {
                colorDisabled,
                colorDisabled
        };

        int[] trackColors = new int[] {
                colorDisabled,
                colorMain
        };

        final SwitchCompat toggle = (SwitchCompat)view.findViewById(R.id.more_fingerprint_auth_control);

        DrawableCompat.setTintList(toggle.getThumbDrawable(), new ColorStateList(states, thumbColors));
        DrawableCompat.setTintList(toggle.getTrackDrawable(), new ColorStateList(states, trackColors));

        // Set before the listener is attached, so showing the stored state on open runs neither
        // the enable flow nor the disable flow.
        toggle.setChecked(securityUtil.hasStoredLoginCredentials());

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    // The same manager answers the enrollment check and is handed to the dialog
                    // for the scan.
                    FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getActivity());

                    // With no enrolled fingerprints, the switch is reverted and
                    // ActionSheetFingerprintActivity opens. The revert still runs the off branch,
                    // so any stored credentials are destroyed and only the alert is held back.
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                        showConfirmation = false;
                        toggle.setChecked(false);
                        showConfirmation = true;

                        Intent i = new Intent(getActivity(), ActionSheetFingerprintActivity.class);
                        // SINGLE_TOP keeps a second copy from launching when that activity is
                        // already on top of the task.
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);

                    } else {

                        // Storing credentials needs the current user's password in memory. Without
                        // it, show_fingerprint_setupt_prompt_key is set to true in
                        // app_state_shared_preferences and a dialog says no credentials are saved.
                        if (pelvizoApp.getCurrentUser() == null || pelvizoApp.getCurrentUser().getUserPassword() == null) {
                            getActivity().getSharedPreferences("app_state_shared_preferences", Context.MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("show_fingerprint_setupt_prompt_key", Boolean.TRUE)
                                    .apply();

                            AlertDialogUtil.showDefaultDialog(getActivity(), null,
                                    getString(R.string.dialog_no_saved_credentials_for_fingerprint),
                                    getString(R.string.dialog_ok_button),
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                        }
                                    }, null);

                            showConfirmation = false;
                            toggle.setChecked(false);
                            showConfirmation = true;
                            // Returning here keeps the fingerprint dialog from opening.
                            return;
                        }

                        FragmentManager fragmentManager = getActivity().getFragmentManager();

                        // Any dialog still showing under this tag is dismissed first, so two
                        // prompts are not stacked.
                        Fragment fingerprintDialogFragment = fragmentManager.findFragmentByTag("fingerprint_dialog_tag");

                        if (fingerprintDialogFragment != null) {
                            ((DialogFragment) fingerprintDialogFragment).dismiss();
                        }

                        FingerprintDialogFragment newFragment = new FingerprintDialogFragment();
                        newFragment.init(fingerprintManager,
                                "scan_fingerprint_to_auth_saving_data",
                                new FingerprintDialogFragment.Callback() {
                                    @Override
                                    public void success(Cipher cipher) {

                                        // Runs after a successful scan. Email and password are
                                        // read from the current user at this moment, not at the
                                        // time the switch was flipped.
                                        securityUtil.storeLoginCredentials(pelvizoApp.getCurrentUser().getUserEmail(), pelvizoApp.getCurrentUser().getUserPassword(), cipher);

                                        AlertDialogUtil.showDefaultDialog(getActivity(), 0, R.string.more_fingerprint_auth_menu_enabled_alert,
                                                R.string.dialog_ok_button, 0,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }, null);
                                    }

                                    @Override
                                    public void failure() {
                                        // On failure the switch goes back off. The off branch then
                                        // destroys credentials while the alert stays hidden.
                                        showConfirmation = false;

                                        toggle.setChecked(false);

                                        showConfirmation = true;
                                    }
                                },
                                securityUtil,
                                getString(R.string.more_fingerprint_auth).toUpperCase());

                        // Shown under the same tag and manager that the lookup above searches, so
                        // a later toggle can find and dismiss it.
                        newFragment.show(getActivity().getFragmentManager(), "fingerprint_dialog_tag");
                    }

                } else {
                    // Runs on every change to off, including the reverts from the enable flow.
                    securityUtil.destroyStoredCredentials();

                    if (showConfirmation) {
                        AlertDialogUtil.showDefaultDialog(getActivity(), 0, R.string.more_fingerprint_auth_menu_disabled_alert,
                                R.string.dialog_ok_button, 0,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null);
                    }
                }
            }
        });
    }
}
