/*
 * Serves as the base for fragments hosted by `MainActivity`. `onAttach` casts the host to
 * `MainActivity` and notes whether the fragment implements the marker interface. Tab home
 * fragments then get a toolbar in `onViewCreated` with no back button and a right icon that opens
 * accident assist. That icon either shows an intro overlay first or goes straight to the action
 * sheet activity.
 */
package com.pelvizo.companion.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.accident.InfoOverlayDialog;
import com.pelvizo.companion.features.roadassist.ActionSheetRoadAssistActivity;

/**
 * These fragments are meant to be hosted by MainActivity
 */
public abstract class MainActivityFragment extends PelvizoFragment {

    /**
     * An empty marker interface. Implementing it opts a fragment into the tab home toolbar setup.
     */
    public interface MainActivityTabHomeFragmentInterface {
    }

    protected MainActivity activity;
    protected MainActivityTabHomeFragmentInterface thisMainActivityTabHomeFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Runs after `super.onAttach`, which has already cast the context to
            // `ToolbarProgressCallback`. A host that is not a `MainActivity` fails here with a
            // clearer message.
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be hosted by MainActivity");
        }
        if (this instanceof MainActivityTabHomeFragmentInterface) {
            thisMainActivityTabHomeFragment = (MainActivityTabHomeFragmentInterface) this;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // pelvizoFragmentCallback was assigned in PelvizoFragment.onAttach, so it is non-null here.
        if (thisMainActivityTabHomeFragment != null) {
            //tab home fragments show no back button, only the accident assist icon on the right
            pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
            pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.car_icon_label_crash), ContextCompat.getDrawable(getActivity(), R.drawable.ic_menu_hybrid), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //bring up the action sheet activity
                    AnalyticsUtil.adobeTrackAction("AccAssistAlert", "AccAssistAlert", "default", null);
                    // If the app asks for the dialog, the overlay is shown and the sheet opens
                    // only on continue. Otherwise the sheet opens at once.
                    if (PelvizoApp.getInstance().showAccidentDialog()) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        InfoOverlayDialog frag = InfoOverlayDialog.newInstance(R.layout.accidentassist_info_text, -232839117);
                        frag.setCallback(new InfoOverlayDialog.InfoOverlayCallback() {
                            @Override
                            public void overlayDismissed() {
                                // Dismissing records that the intro was not completed. Continuing,
                                // below, records that it was, then opens the sheet.
                                PelvizoApp.getInstance().accidentAssistIntroShown = false;
                            }

                            @Override
                            public void overlayContinue() {
                                PelvizoApp.getInstance().accidentAssistIntroShown = true;
                                showAccidentAssistSheet();
                            }
                        });
                        frag.show(fm, "overlay_info_dialog");

                    } else {
                        showAccidentAssistSheet();
                    }
                }
            });
        }
    }

    private void showAccidentAssistSheet() {

        Intent intent = new Intent(getActivity(), ActionSheetRoadAssistActivity.class);
        // With `SINGLE_TOP`, a second tap while the sheet is already on top does not stack another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The sheet is started from the activity rather than the fragment, so the result arrives
        // in `MainActivity` with request code `OPEN_COLLISION_FRAGMENT`.
        activity.startActivityForResult(intent, MainActivity.OPEN_COLLISION_FRAGMENT);
        // Called right after starting the sheet, so the custom enter and exit animations replace
        // the default transition.
        activity.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);

    }


}
