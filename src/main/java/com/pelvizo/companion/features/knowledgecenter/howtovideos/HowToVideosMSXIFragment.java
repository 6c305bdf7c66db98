/*
 * Shows a searchable two-column grid of how-to videos that are handed in through the fragment
 * arguments, and filters the grid on every keystroke. Video taps and vehicle-change events go to a
 * Callback, which is the activity's tab at index 5. Search analytics are sent when the search
 * field loses focus. The term is compared with the one captured when the field gained focus, so an
 * unchanged search is not reported twice. Create the fragment with newInstance, since
 * onViewCreated reads the video list from its arguments and also sets the callback that later
 * events use.
 */
package com.pelvizo.companion.features.knowledgecenter.howtovideos;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.tweddleclient.data.Videos;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.viewmanagement.HowToVideoMSXIAdapter;
import com.pelvizo.companion.views.CustomFontEditText;

import java.util.ArrayList;

public class HowToVideosMSXIFragment extends MainActivityFragment implements HowToVideoMSXIAdapter.VideoItem.OnHowToVideoClickListener {

    // Constants
    private static final String EXTRA_HOW_TO_VIDEOS = "EXTRA_HOW_TO_VIDEOS";
    private static final String VIDEO_SEARCH_ANALYTICS_KEY = "videoSearch";
    private static final String VIDEO_ENGAGEMENT_ANALYTICS_KEY = "videoEngagement";

    // View Holders
    private CustomFontEditText searchEditText;
    private RecyclerView recyclerView;

    // Member Variables
    private HowToVideoMSXIAdapter adapter;
    private VehicleManagerInterface currentVehicle;
    private Callback callback;
    /**
     * Baseline for search analytics: the field's text when it last gained focus, or the term last
     * passed to analyticsSearch. Starts as "" in onCreate.
     */
    private String currentSearchTerm;

    /**
     * Stores the list under EXTRA_HOW_TO_VIDEOS, which is the key onViewCreated reads back to
     * build the adapter.
     */
    public static HowToVideosMSXIFragment newInstance(ArrayList<Videos> videoData) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_HOW_TO_VIDEOS, videoData);
        HowToVideosMSXIFragment fragment = new HowToVideosMSXIFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment creation; its YMM display name is used for the toolbar title in
        // onViewCreated.
        currentVehicle = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle();
        currentSearchTerm = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_how_to_videos_msxi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Knowledge center tab
        callback = (Callback) activity.getTabs().get(5);
        pelvizoFragmentCallback.setToolbarTitle(currentVehicle.getYMMDisplayName(),
                currentVehicle.getYMMDisplayName() + getString(R.string.knowledge_center_msxi_how_to_videos_toolbar_title_postfix),
                true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.global_toolbar_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goBack();
            }
        });

        searchEditText = (CustomFontEditText) view.findViewById(R.id.search_edit_text);
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.places_ic_search, 0, 0, 0);
        searchEditText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.general_space));
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering happens on each character change rather than on submit, so the grid
                // narrows while the user types.
                adapter.filterData(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do Nothing
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // A span count of 2 gives two columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        ArrayList<Videos> data = getArguments().getParcelableArrayList(EXTRA_HOW_TO_VIDEOS);
        // With no list in the arguments, no adapter is created and the grid is given a null
        // adapter, leaving it empty.
        if (data != null) {
            adapter = new HowToVideoMSXIAdapter(getContext(), HowToVideosMSXIFragment.this, data);
        }
        recyclerView.setAdapter(adapter);


        // Any editor action, such as the keyboard's search or done key, moves focus to the grid
        // and hides the keyboard. This in turn fires the focus-loss analytics below. Returning
        // true consumes the action.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                giveBackgroundFocus();
                return true;
            }
        });

        // Returns false so the touch still reaches the RecyclerView for scrolling and item taps
        // after focus has been moved.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                giveBackgroundFocus();
                return false;
            }
        });

        // Search analytics are tracked when the edit text loses focus.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    currentSearchTerm = searchEditText.getText().toString();
                } else {
                    analyticsSearch(searchEditText.getText().toString());
                }
            }
        });
    }

    /**
     * Requesting focus on the grid takes it from the search field, which triggers onFocusChange
     * with hasFocus false and so analyticsSearch.
     */
    private void giveBackgroundFocus() {
        recyclerView.requestFocus();
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
    }

    /**
     * Example: the field gains focus holding "", the user types "tire", then leaves it, so "tire"
     * is reported and becomes the baseline. If the user refocuses and leaves without editing, the
     * baseline still equals "tire" and nothing is sent. Empty terms are never reported but still
     * reset the baseline.
     */
    private void analyticsSearch(String newSearchTerm) {
        if (!TextUtils.isEmpty(newSearchTerm) && !newSearchTerm.equals(currentSearchTerm)) {
            AnalyticsUtil.adobeTrackAction(VIDEO_SEARCH_ANALYTICS_KEY, true, VIDEO_SEARCH_ANALYTICS_KEY, newSearchTerm, null);
        }
        currentSearchTerm = newSearchTerm;
    }

    @Override
    public void onHowToVideoClick(int position) {
        // The position comes from the adapter, so the video is looked up there rather than in the
        // argument list.
        Videos toPlayVideo = adapter.getItem(position);
        String searchTerm = searchEditText.getText().toString();
        if (!TextUtils.isEmpty(searchTerm)) {
            // The engagement value joins the search term and the video title with a pipe, e.g.
            // "oil" and "Changing Oil" give "oil|Changing Oil". It is only sent while a search
            // term is present.
            AnalyticsUtil.adobeTrackAction(VIDEO_ENGAGEMENT_ANALYTICS_KEY, true, VIDEO_ENGAGEMENT_ANALYTICS_KEY, searchTerm + "|" + toPlayVideo.getTitle(), null);
        }
        callback.onClickHowToVideo(toPlayVideo);
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // Base handling runs first, then the knowledge center tab is told that the vehicle
        // changed.
        super.onReceiveCurrentVehicleChangeEvent();
        callback.onVehicleChange();
    }

    public interface Callback {
        void onClickHowToVideo(Videos video);

        void onVehicleChange();
    }
}
