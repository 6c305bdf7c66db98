/*
 * Offline landing page. It sets the offline toolbar, dials the brand's roadside assistance number,
 * and passes manual and video taps to the host activity through Callback.
 */
package com.pelvizo.companion.features.offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;

public class OfflineHomeFragment extends PelvizoFragment {

    private Callback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.offline_title), getString(R.string.offline_subtitle), true);
        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);

        // The host activity must implement Callback; OfflineActivity does. Any other host fails
        // this cast.
        callback = (Callback) getActivity();

        CallToActionButton roadSideAssistance = (CallToActionButton)view.findViewById(R.id.roadside_button);
        roadSideAssistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number comes from the app's current brand, so it changes with the active
                // brand.
                Util.makePhoneCallIntent(BrandUtil.getBrandRoadsideAssistancePhoneNumber(PelvizoApp.getInstance().getCurrentBrand()), getActivity(), getString(R.string.offline_title), null);
            }
        });

        CallToActionButton manualsButton = (CallToActionButton) view.findViewById(R.id.manual_button);
        manualsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.clickedManuals();
            }
        });

        CallToActionButton videoButton = (CallToActionButton) view.findViewById(R.id.video_button);
        // The video button is hidden, so from here only manuals can be reached, although its
        // listener is still set.
        videoButton.setVisibility(View.GONE);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.clickedVideos();
            }
        });
    }

    public interface Callback {
        void clickedManuals();
        void clickedVideos();
    }
}
