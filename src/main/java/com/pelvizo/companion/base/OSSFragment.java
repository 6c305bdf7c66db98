package com.pelvizo.companion.base;

import android.content.Context;

import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;

/**
 * Common base for OSS fragments. These must be hosted from the more tab of MainActivity.
 */
public abstract class OSSFragment extends MainActivityFragment {

    protected abstract OSSFragment newInstance();

    protected OSSHostInterface OSSHost;

    @Override
    public void onAttach(Context context) {
        // Set before super.onAttach so the whole attach chain logs.
        setLogLifeCycleCallbacks(true);

        super.onAttach(context);
        // activity is assigned in MainActivityFragment.onAttach, so this must run after super. An
        // index out of range is not caught here.
        try {
            // index 6 is the more tab
            OSSHost = (OSSHostInterface) activity.getTabs().get(6);
        } catch (ClassCastException e) {
            throw new RuntimeException("Most be hosted from the more tab", e);
        }
    }
}
