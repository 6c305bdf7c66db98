/*
 * Hooks the shared select-dealer page into a host that implements
 * SelectDealerNPickUpDropOffListener. Booking opens vehicle selection with the chosen dealer
 * through that host, and finding another dealer goes through it with 0 as the second argument.
 * Back uses the activity's own back handling.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;

import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.SelectDealerNPickUpDropOffListener;

/**
 * First page of service scheduling in YourDealerActivity; booking and the dealer search go to the
 * host.
 */
public class OssSelectDealerFragmentNew extends OssSelectDealerFragmentBase {

    private SelectDealerNPickUpDropOffListener callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A wrong host fails at attach time with a readable message rather than leaving
            // callback null.
            callback = (SelectDealerNPickUpDropOffListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    protected void onBackClicked() {
        getActivity().onBackPressed();
    }

    @Override
    protected void bookWithDealer(PelvizoDealer dealer) {
        callback.onOpenSelectVehicleFragment(dealer);
    }

    @Override
    protected void findAnotherDealer(boolean permission) {
        callback.onClickFindAnotherDealer(permission, 0);
    }
}
