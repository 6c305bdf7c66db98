package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.pelvizo.companion.R;
import com.pelvizo.companion.data.PelvizoDealer;

/**
 * Map and list search for places (dealers, collision shops) around a zip code, hosted by a drawer
 * activity. The search itself is OssLocationSearchFragmentBase's.
 */
public abstract class OssLocationSearchFragmentNew extends OssLocationSearchFragmentBase<FragmentActivity> {

    /**
     * Implemented by the host, which starts booking with the dealer whose "book now" was tapped
     * in the list.
     */
    public interface OssLocationSearchListener {
        void openSelectVehicleViaDealerListing(PelvizoDealer dealer);
    }

    public OssLocationSearchFragmentNew() {
        super(R.layout.location_search_list_content_new);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (FragmentActivity) context;
    }

    @Override
    protected void postPageSetupTasks(View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    runPageSetupTasks();
                }
            }
        });
    }

    @Override
    public void onBookNowClick(PelvizoDealer dealer) {
        if (activity instanceof OssLocationSearchListener) {
            ((OssLocationSearchListener) activity).openSelectVehicleViaDealerListing(dealer);
        }
    }
}
