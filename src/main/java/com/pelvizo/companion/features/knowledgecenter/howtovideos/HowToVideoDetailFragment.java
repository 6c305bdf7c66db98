/*
 * Shows one how-to video's thumbnail and description and hands playback to a host callback.
 * newInstance stores the video as a parcelable argument, onCreate reads it back, and onViewCreated
 * fills the toolbar and views from it, or navigates back when it is null. Tapping the thumbnail
 * logs a start action and passes the video's URL and title to the Callback taken from the
 * activity's tab at index 5, which also receives vehicle-change events.
 */
package com.pelvizo.companion.features.knowledgecenter.howtovideos;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obdaren.tweddleclient.data.HowToVideo;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.views.CustomFontTextView;

public class HowToVideoDetailFragment extends MainActivityFragment implements View.OnClickListener
{
	/**
	 * Argument key under which newInstance stores the video and onCreate reads it back; both sides
	 * must use the same key.
	 */
	private static final String EXTRA_HOW_TO_VIDEO_DETAIL = "EXTRA_HOW_TO_VIDEO_DETAIL";
	private static final String HOW_TO_VIDEO_START_ANALYTICS_KEY = "videoStart";

	private HowToVideo howToVideo;
	private Callback callback;
	//
	// Fragment creation lifecycle method overrides
	//

	public static HowToVideoDetailFragment newInstance(HowToVideo how_to_videos)
	{
		Bundle bundle = new Bundle();
		// Passing the video through arguments lets the framework restore it when the fragment is
		// recreated, which a constructor parameter would not survive.
		bundle.putParcelable(EXTRA_HOW_TO_VIDEO_DETAIL, how_to_videos);
		HowToVideoDetailFragment fragment = new HowToVideoDetailFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requires arguments to be set, as newInstance does; a missing entry yields null, which
		// onViewCreated handles by going back.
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
		// The tab at index 5 must implement Callback, or this cast throws ClassCastException;
		// onClick and vehicle-change events both depend on this field being set here.
		callback = (Callback) activity.getTabs().get(5);
		if (howToVideo != null)
		{
			// The second argument is the title with the toolbar_title_video string appended, so a
			// video titled "Jack" gets "Jack" followed by that suffix as its longer form.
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
			Glide.with(getContext())
					.load(Uri.parse(howToVideo.getThumbnail()))
					.centerCrop()
					.into(thumbnailImage);
			CustomFontTextView description = rootView.findViewById(R.id.detail_description);
			// A null or empty description shows "N/A" rather than leaving the area blank.
			description.setText(TextUtils.isEmpty(howToVideo.getDescription()) ? "N/A" : howToVideo.getDescription());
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
			// The label is the title plus " | Start", so a video titled "Tire change" is logged as
			// "Tire change | Start".
			AnalyticsUtil.adobeTrackAction("videoStart", true, HOW_TO_VIDEO_START_ANALYTICS_KEY, howToVideo.getTitle() + " | Start", null);
			callback.onClickPlayHowToVideo(howToVideo.getUrl(), howToVideo.getTitle());
		}
	}


	@Override
	protected void onReceiveCurrentVehicleChangeEvent()
	{
		super.onReceiveCurrentVehicleChangeEvent();
		// Forwards the change to the host callback after the base class has handled it.
		callback.onVehicleChange();
	}

	public interface Callback
	{
		void onVehicleChange();

		void onClickPlayHowToVideo(String url, String videoName);
	}
}
