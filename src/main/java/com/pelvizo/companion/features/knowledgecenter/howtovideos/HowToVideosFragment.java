/*
 * Lists how-to videos in a two-column grid under a search box, with the toolbar titled by the
 * current vehicle's YMM display name. Text typed into the box goes to the adapter's filterData on
 * each change. Search analytics are sent only when the box loses focus and its text differs from
 * what it held when focus was gained. Pressing the keyboard action key or touching the grid moves
 * focus to the grid and hides the keyboard, which triggers that check. Vehicle changes are
 * forwarded to the Callback from the activity's tab at index 5.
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

import com.obdaren.tweddleclient.data.HowToVideo;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.viewmanagement.HowToVideoMSXIAdapter;
import com.pelvizo.companion.views.CustomFontEditText;

import java.util.ArrayList;

public class HowToVideosFragment extends MainActivityFragment implements HowToVideoMSXIAdapter.VideoItem.OnHowToVideoClickListener
{
	private static final String EXTRA_HOW_TO_VIDEOS = "EXTRA_HOW_TO_VIDEOS";

	private static final String VIDEO_ENGAGEMENT_ANALYTICS_KEY = "videoEngagement";
	private static final String VIDEO_SEARCH_ANALYTICS_KEY = "videoSearch";
	/**
	 * Read once in onCreate; the toolbar title is taken from it.
	 */
	private VehicleManagerInterface currentVehicle;
	private CustomFontEditText searchEditText;
	private RecyclerView recyclerView;
	private Callback callback;
	private HowToVideoMSXIAdapter adapter;
	/**
	 * Search text as of the last focus gain or the last analytics check; analyticsSearch compares
	 * against it so that an unchanged query is not logged again.
	 */
	private String currentSearchTerm;

	//
	// Fragment creation lifecycle method overrides
	//

	public static HowToVideosFragment newInstance(ArrayList<HowToVideo> videos)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(EXTRA_HOW_TO_VIDEOS, videos);
		HowToVideosFragment fragment = new HowToVideosFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requires a logged-in user with a current vehicle, because onViewCreated dereferences
		// this value.
		currentVehicle = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle();
		currentSearchTerm = "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_how_to_videos, container, false);
	}

	@Override
	public void onViewCreated(final View rootView, final Bundle savedInstanceState)
	{
		super.onViewCreated(rootView, savedInstanceState);
		// The tab at index 5 must implement this fragment's Callback, or the cast throws
		// ClassCastException.
		callback = (Callback) activity.getTabs().get(5);

		pelvizoFragmentCallback.setToolbarTitle(currentVehicle.getYMMDisplayName(),
				currentVehicle.getYMMDisplayName() + getString(R.string.toolbar_title_video),
				true);
		pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
		pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.accessibility_back), new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				activity.goBack();
			}
		});
		searchEditText = rootView.findViewById(R.id.how_to_videos_search_view);
		// Places the search icon at the start; the zeros mean no drawable on the other three
		// sides.
		searchEditText.setCompoundDrawablesWithIntrinsicBounds(com.google.android.gms.location.places.R.drawable.places_ic_search, 0, 0, 0);
		searchEditText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.how_to_video_padding_between_edittext_icon));
		searchEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{
				// Filtering is skipped while no adapter is set.
				if (adapter != null)
				{
					adapter.filterData(charSequence.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable editable)
			{
			}
		});
		recyclerView = rootView.findViewById(R.id.how_to_videos_recycler_view);
		// A span count of 2 gives two columns.
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
		getArguments().getParcelableArrayList(EXTRA_HOW_TO_VIDEOS);
		recyclerView.setAdapter(adapter);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
			{
				giveBackgroundFocus();
				// Returning true consumes the editor action, so the keyboard's default action does
				// not also run.
				return true;
			}
		});
		recyclerView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				giveBackgroundFocus();
				// Returning false lets the grid still scroll and handle touches on its items.
				return false;
			}
		});
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				// Example: the box holds "oil" when focused and "tire" when focus leaves, so
				// "tire" is logged; leaving with "oil" unchanged logs nothing.
				if (hasFocus)
				{
					currentSearchTerm = searchEditText.getText().toString();
				}
				else
				{
					analyticsSearch(searchEditText.getText().toString());
				}
			}
		});
	}

	private void giveBackgroundFocus()
	{
		// Taking focus from the search box fires its focus listener, which runs analyticsSearch.
		recyclerView.requestFocus();
		SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
	}

	@Override
	public void onHowToVideoClick(int position)
	{
	}

	private void analyticsSearch(String queriedText)
	{
		// Empty text is never logged.
		if (!TextUtils.isEmpty(queriedText) && !queriedText.equals(currentSearchTerm))
		{
			AnalyticsUtil.adobeTrackAction("videoSearch", true, VIDEO_SEARCH_ANALYTICS_KEY, queriedText, null);
		}
		// Stored even when nothing is logged, so leaving the box empty sets it to an empty string.
		currentSearchTerm = queriedText;
	}

	@Override
	protected void onReceiveCurrentVehicleChangeEvent()
	{
		super.onReceiveCurrentVehicleChangeEvent();
		// Relies on callback having been set in onViewCreated.
		callback.onVehicleChange();
	}

	/**
	 * Implemented by the host tab; this fragment calls onVehicleChange on it.
	 */
	public interface Callback
	{
		void onClickHowToVideo(HowToVideo howToVideo);

		void onVehicleChange();
	}
}
