/*
 * Detail screen for Videos entries, which are identified by a YouTube id rather than a URL. The
 * thumbnail is built from that id, no description is filled in, and a null video sends the user
 * back. Tapping the thumbnail logs a start action and hands the id plus title to the Callback from
 * the activity's tab at index 5, which also receives vehicle-change events.
 */
package com.pelvizo.companion.features.knowledgecenter.howtovideos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obdaren.tweddleclient.data.Videos;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;

public class HowToVideoMSXIDetailFragment extends MainActivityFragment implements View.OnClickListener
{
	private static final String EXTRA_HOW_TO_VIDEO_DETAIL = "EXTRA_HOW_TO_VIDEO_DETAIL";
	private static final String HOW_TO_VIDEO_START_ANALYTICS_KEY = "videoStart";

	/**
	 * Set in onCreate from the arguments; when it is null, onViewCreated navigates back instead of
	 * filling the screen.
	 */
	private Videos howToVideo;
	private Callback callback;
	//
	// Fragment creation lifecycle method overrides
	//

	public static HowToVideoMSXIDetailFragment newInstance(Videos how_to_videos)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_HOW_TO_VIDEO_DETAIL, how_to_videos);
		HowToVideoMSXIDetailFragment fragment = new HowToVideoMSXIDetailFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		howToVideo = getArguments().getParcelable(EXTRA_HOW_TO_VIDEO_DETAIL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_how_to_video_detail, container, false);
	}

	@Override
	public void onViewCreated(final View rootView, final Bundle savedInstanceState)
	{
		super.onViewCreated(rootView, savedInstanceState);
		// The tab at index 5 must implement this class's own Callback, or the cast throws
		// ClassCastException.
		callback = (Callback) activity.getTabs().get(5);
		if (howToVideo != null)
		{
			pelvizoFragmentCallback.setToolbarTitle(howToVideo.getTitle(),
					howToVideo.getTitle() + getString(R.string.toolbar_title_video),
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
			ImageView thumbnailImage = rootView.findViewById(R.id.detail_photo);
			thumbnailImage.setOnClickListener(this);
			// The thumbnail address is built by placing the YouTube id between a fixed prefix and
			// the hqdefault.jpg file name, so no separate thumbnail field is needed.
			Glide.with(getContext())
					.load("http://img.youtube.com/vi/" + howToVideo.getYoutubeId() + "/hqdefault.jpg")
					.centerCrop()
					.into(thumbnailImage);

		}
		else
		{
			activity.goBack();
		}

	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.detail_photo)
		{
			AnalyticsUtil.adobeTrackAction("videoStart", true, HOW_TO_VIDEO_START_ANALYTICS_KEY, howToVideo.getTitle() + " | Start", null);
			// The YouTube id is passed in the url parameter, so the receiver gets an id rather
			// than a playable address.
			callback.onClickPlayHowToVideo(howToVideo.getYoutubeId(), howToVideo.getTitle());
		}
	}


	@Override
	protected void onReceiveCurrentVehicleChangeEvent()
	{
		super.onReceiveCurrentVehicleChangeEvent();
		// Relies on callback having been set in onViewCreated.
		callback.onVehicleChange();
	}

	public interface Callback
	{
		void onVehicleChange();

		void onClickPlayHowToVideo(String url, String videoName);
	}
}
