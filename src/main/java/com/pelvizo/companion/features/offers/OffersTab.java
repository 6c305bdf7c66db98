/*
 * Offers tab's manager: supplies tab id 3, its fragment-deque key and home tag, and builds the
 * home fragment with the current location-permission flag in its arguments.
 */
package com.pelvizo.companion.features.offers;

import android.os.Bundle;

import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;

public class OffersTab extends TabManager {

    public static final String TAG_FRAGMENT_HOME = "tag_fragment_offers_home";

    private static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_shop";

    /**
     * Read only when createHomeFragment runs. It must be set before then, and later changes do not
     * reach an already created fragment.
     */
    private boolean mLocationPermissionGranted;

    public OffersTab(ToolbarFragmentActivity toolbarFragmentActivity) {
        super(toolbarFragmentActivity);
    }

    @Override
    public Object getTab() {
        return 3;
    }

    public void setLocationPermissionGranted(boolean locationPermissionGranted) {
        mLocationPermissionGranted = locationPermissionGranted;
    }

    @Override
    public PelvizoFragment createHomeFragment() {
        Bundle args = new Bundle();
        // The flag travels to the fragment under this argument key.
        args.putBoolean("location_search_arg_location_permissions_granted", mLocationPermissionGranted);
        DealerDetailAndCouponListFragment fragment = new DealerDetailAndCouponListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }
}
