/*
 * Navigation for offline mode, built on TabManager. OfflineActivity creates it and forwards the
 * fragments' callbacks to the MainOfflineCallback methods here. These methods put OfflineData, or
 * one vehicle's manuals, into a fragment's argument Bundle and push it with goForwardToPage.
 * Selecting a video opens HowToVideoPlayerActivity on the local file instead of a fragment.
 */
package com.pelvizo.companion.features.offline;

import android.os.Bundle;

import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.knowledgecenter.howtovideos.HowToVideoPlayerActivity;
import com.pelvizo.companion.features.offline.data.model.OfflineData;
import com.pelvizo.companion.features.offline.data.model.OfflineManual;

import java.util.ArrayList;

public class OfflineTabManager extends TabManager implements OfflineActivity.MainOfflineCallback {

    private static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_more";
    private static final String TAG_FRAGMENT_HOME = "tag_fragment_offline_home";
    private static final String TAG_FRAGMENT_VEHICLES_WITH_MANUALS = "tag_fragment_offline_vehicles_with_manuals";
    private static final String TAG_FRAGMENT_VIDEO = "tag_fragment_offline_video";
    private static final String TAG_MANUALS_FOR_VEHICLE = "tag_fragment_offline_manuals_for_vehicles";

    public static final String KEY_OFFLINE_VEHICLE_NAME = "offline_vehicle_name_key";
    public static final String KEY_OFFLINE_MANUALS = "offline_manuals_key";
    public static final String KEY_OFFLINE_DATA = "offline_data_key";

    public OfflineTabManager(ToolbarFragmentActivity activity) {
        super(activity);
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public Object getTab() {
        return 7;
    }


    @Override
    public PelvizoFragment createHomeFragment() {
        return new OfflineHomeFragment();
    }

    /**
     * Unknown tags fall back to the home fragment. TAG_MANUALS_FOR_VEHICLE is not handled here,
     * because drillDownToMultipleManuals builds that fragment itself with its own arguments.
     */
    private PelvizoFragment getFragmentFromTag(String tag) {
        switch (tag) {
            case TAG_FRAGMENT_VEHICLES_WITH_MANUALS:
                return new OfflineVehiclesWithManuals();
            case TAG_FRAGMENT_VIDEO:
                return new OfflineVideosFragment();
            case TAG_FRAGMENT_HOME:
            default:
                return new OfflineHomeFragment();
        }
    }

    @Override
    public void selectedVideo(String filePath, String filename) {
        // Plays the local file in the how-to video player instead of pushing a fragment.
        HowToVideoPlayerActivity.startWithFilePath(activity, filePath, filename);
    }

    @Override
    public void clickedManuals(OfflineData offlineData) {
        goForwardWithOfflineData(offlineData, TAG_FRAGMENT_VEHICLES_WITH_MANUALS);
    }

    @Override
    public void clickedVideos(OfflineData offlineData) {
        goForwardWithOfflineData(offlineData, TAG_FRAGMENT_VIDEO);

    }

    @Override
    public void drillDownToMultipleManuals(ArrayList<OfflineManual> manuals, String vehicleName) {
        Bundle bundle = new Bundle();
        // These keys are the ones OfflineManualsForVehicle reads back in onViewCreated.
        bundle.putSerializable(KEY_OFFLINE_MANUALS, manuals);
        bundle.putSerializable(KEY_OFFLINE_VEHICLE_NAME, vehicleName);
        PelvizoFragment fragment = new OfflineManualsForVehicle();
        fragment.setArguments(bundle);
        goForwardToPage(fragment, TAG_MANUALS_FOR_VEHICLE, false);
    }

    /**
     * Puts the whole OfflineData into the arguments. Each receiving fragment filters it, for
     * example OfflineVehiclesWithManuals keeps only vehicles that have manuals.
     */
    private void goForwardWithOfflineData(OfflineData offlineData, String tag) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_OFFLINE_DATA, offlineData);
        PelvizoFragment fragment = getFragmentFromTag(tag);
        fragment.setArguments(bundle);
        goForwardToPage(fragment, tag, false);
    }
}
