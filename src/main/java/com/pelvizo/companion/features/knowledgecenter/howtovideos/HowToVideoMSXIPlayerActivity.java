/*
 * Plays a YouTube video with the YouTube player library and closes itself when the video ends. The
 * start methods put the video id under the URL extra and the title into an Intent. onCreate reads
 * them, initializes the player view with the API key, and on success loads the video and registers
 * this activity for player state changes. onVideoEnded logs a completion action with the title and
 * finishes; the other state callbacks do nothing.
 */
package com.pelvizo.companion.features.knowledgecenter.howtovideos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;

public class HowToVideoMSXIPlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.PlayerStateChangeListener
{
	private static final String EXTRA_VIDEO_URL = "EXTRA_VIDEO_URL";
	private static final String EXTRA_VIDEO_TITLE = "EXTRA_VIDEO_TITLE";
	private static final String EXTRA_VIDEO_FILE_PATH = "EXTRA_VIDEO_FILE_PATH";
	private static final String EXTRA_VIDEO_CURRENT_POSITION = "EXTRA_VIDEO_CURRENT_POSITION";
	private static final String VIDEO_COMPLETE_ANALYTICS_KEY = "videoComplete";
	private static final String YOUTUBE_KEY = "YOUR_YOUTUBE_API_KEY";
	/**
	 * Kept in a field because onVideoEnded, called later by the player, needs the title for
	 * analytics.
	 */
	String videoName;

	/**
	 * The url argument is later passed to loadVideo, so it must be a YouTube video id, not a web
	 * address.
	 */
	public static void startWithUrl(Context context, String url, String videoName)
	{
		Intent i = new Intent(context, HowToVideoMSXIPlayerActivity.class);
		i.putExtra(EXTRA_VIDEO_URL, url);
		i.putExtra(EXTRA_VIDEO_TITLE, videoName);
		context.startActivity(i);
	}

	public static void startWithFilePath(Context context, String filePath, String videoName)
	{
		Intent i = new Intent(context, HowToVideoMSXIPlayerActivity.class);
		i.putExtra(EXTRA_VIDEO_FILE_PATH, filePath);
		i.putExtra(EXTRA_VIDEO_TITLE, videoName);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youtube);

		Intent intent = getIntent();
		// Despite the extra's name, this value is used as a YouTube video id.
		final String videoId = intent.getStringExtra(EXTRA_VIDEO_URL);
		intent.getStringExtra(EXTRA_VIDEO_FILE_PATH);
		videoName = intent.getStringExtra(EXTRA_VIDEO_TITLE);

		YouTubePlayerView youTubeView = findViewById(R.id.youtube_view);
		youTubeView.initialize(YOUTUBE_KEY, new YouTubePlayer.OnInitializedListener()
		{
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
			{
				// A restored player already holds its video and position, so only a fresh player
				// loads the video; loading again would restart it.
				if (!wasRestored)
				{
					player.loadVideo(videoId);
					player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
					player.setPlayerStateChangeListener(HowToVideoMSXIPlayerActivity.this);
				}
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult)
			{
				// Shows the failure reason as a long toast; the activity stays open with no video
				// playing.
				Toast.makeText(HowToVideoMSXIPlayerActivity.this, youTubeInitializationResult.toString(), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onLoading()
	{

	}

	@Override
	public void onLoaded(String s)
	{

	}

	@Override
	public void onAdStarted()
	{

	}

	@Override
	public void onVideoStarted()
	{

	}

	@Override
	public void onVideoEnded()
	{
		// The label is the title plus " | Complete", e.g. "Brakes | Complete"; finishing
		// afterwards returns the user to the previous screen.
		AnalyticsUtil.adobeTrackAction("videoComplete", true, VIDEO_COMPLETE_ANALYTICS_KEY, videoName + " | Complete", null);
		finish();
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason)
	{

	}

}
