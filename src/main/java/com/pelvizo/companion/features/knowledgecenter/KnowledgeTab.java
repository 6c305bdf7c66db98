/*
 * Drives navigation inside one tab. It supplies the tab's home fragment and, as the callback
 * target for the home, manual and video fragments, turns their clicks into forward page pushes
 * named by the TAG constants. Playing a video opens a separate player activity, and a vehicle
 * change steps the tab back through goBack. Permission results reach only the home fragment.
 */
package com.pelvizo.companion.features.knowledgecenter;

import com.obdaren.tweddleclient.data.Videos;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.knowledgecenter.dynamicmanual.DynamicManualFragment;
import com.pelvizo.companion.features.knowledgecenter.howtovideos.HowToVideoMSXIDetailFragment;
import com.pelvizo.companion.features.knowledgecenter.howtovideos.HowToVideoMSXIPlayerActivity;
import com.pelvizo.companion.features.knowledgecenter.howtovideos.HowToVideosMSXIFragment;

import java.util.ArrayList;

public class KnowledgeTab extends TabManager implements KnowledgeFragmentHome.KnowledgeHomeCallbacks, DynamicManualFragment.Callback, HowToVideoMSXIDetailFragment.Callback, HowToVideosMSXIFragment.Callback {

    /**
     * Returned by getFragmentDequeKey. The TAG constants below name each page passed to
     * goForwardToPage.
     */
    public final static String KEY_FRAGMENT_DEQUE = "key_fragment_deque_knowledge";

    public final static String TAG_FRAGMENT_HOME = "tag_fragment_knowledge_home";
    public final static String TAG_FRAGMENT_DYNAMIC_MANUAL_HOME = "tag_fragment_knowledge_dynamic_manual_home";
    public final static String TAG_FRAGMENT_HOW_TO_VIDEOS = "tag_fragment_knowledge_how_to_videos";
    public final static String TAG_FRAGMENT_HOW_TO_VIDEO_DETAIL = "tag_fragment_knowledge_how_to_video_detail";

    /**
     * Assigned only in createHomeFragment, so it stays null until the home page is built.
     * onRequestPermissionResult checks for that.
     */
    private KnowledgeFragmentHome knowledgeFragmentHome;

    public KnowledgeTab(ToolbarFragmentActivity activity) {
        super(activity);
    }

    @Override
    public Object getTab() {
        return 5;
    }

    @Override
    public PelvizoFragment createHomeFragment() {
        knowledgeFragmentHome = new KnowledgeFragmentHome();
        return knowledgeFragmentHome;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // A finishing activity gets no forwarded result, so the fragment is not updated while the
        // screen is torn down.
        if(activity.isFinishing()) return;
        if(knowledgeFragmentHome != null) {
            knowledgeFragmentHome.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClickExploreManual(DynamicManualFragment fragment) {
        goForwardToPage(fragment, TAG_FRAGMENT_DYNAMIC_MANUAL_HOME, false);
    }

    @Override
    public void onClickHowToVideos(ArrayList<Videos> videosList) {

        // The list reaches the fragment through its newInstance factory before the page is pushed.
        HowToVideosMSXIFragment fragment = HowToVideosMSXIFragment.newInstance(videosList);

        goForwardToPage(fragment, TAG_FRAGMENT_HOW_TO_VIDEOS, false);
    }

    @Override
    public void onClickHowToVideo(Videos video) {

        // The chosen video goes into the detail fragment's factory and is pushed under its own
        // tag, so it is separate from the list page.
        HowToVideoMSXIDetailFragment fragment = HowToVideoMSXIDetailFragment.newInstance(video);

        goForwardToPage(fragment, TAG_FRAGMENT_HOW_TO_VIDEO_DETAIL, false);
    }

    @Override
    public void onClickPlayHowToVideo(String videoUrl, String videoTitle) {
        // Playback does not go through goForwardToPage. It starts its own activity with the URL
        // and title.
        HowToVideoMSXIPlayerActivity.startWithUrl(activity, videoUrl, videoTitle);
    }

    @Override
    public void onVehicleChange() {
        // A vehicle change makes the tab go back through goBack with these fixed arguments,
        // whatever page is open.
        goBack(false, 0, 0);
    }

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }


}
