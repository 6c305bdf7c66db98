package com.pelvizo.companion.features.more;

import com.pelvizo.companion.data.PelvizoDealer;

/**
 * Implemented by the host of the dealer selection and pick-up and drop-off pages
 * (YourDealerActivity), which opens the next page of the flow for them.
 */
public interface SelectDealerNPickUpDropOffListener {

    /**
     * Starts the appointment flow at the vehicle selection step, with this dealer.
     */
    void onOpenSelectVehicleFragment(PelvizoDealer dealer);

    /**
     * Opens the dealer search.
     * @param isPermission whether location permission is granted, so the search can locate.
     * @param fragmentType the YourDealerActivity "fragment_type" of the page asking (1 = pick-up
     *                     and drop-off, whose search lists only dealers offering it).
     */
    void onClickFindAnotherDealer(boolean isPermission, int fragmentType);
}
