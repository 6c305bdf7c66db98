package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;

import com.pelvizo.companion.R;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.main.MainActivity;

/**
 * Map and list search for places (dealers, collision shops) around a zip code, hosted by
 * MainActivity (the older generation of OssLocationSearchFragmentNew). The search itself is
 * OssLocationSearchFragmentBase's.
 */
public abstract class OssLocationSearchFragment extends OssLocationSearchFragmentBase<MainActivity> {

    public OssLocationSearchFragment() {
        super(R.layout.location_search_list_content);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be MainActivity. The cast failure is rethrown with a readable message.
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be hosted by MainActivity");
        }
    }

    @Override
    public void onBookNowClick(PelvizoDealer dealer) {
        // MainActivity books from the dealer's details.
        showDetailsSheet(dealer, true);
    }
}
