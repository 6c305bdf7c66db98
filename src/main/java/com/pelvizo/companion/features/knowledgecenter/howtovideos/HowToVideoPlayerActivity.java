/*
 * Plays a video from a URL or a local file path in a VideoView with standard media controls, and
 * keeps the playback position across recreation. The start methods pass the source and title in
 * the Intent. onCreate picks the URL when present, otherwise the file path, and registers a
 * completion listener that logs a completion action and finishes. onPause records the position,
 * onSaveInstanceState stores it, and onStart resumes playback, seeking back to it.
 */
package com.pelvizo.companion.features.knowledgecenter.howtovideos;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.DebugLoggingActivity;

public class HowToVideoPlayerActivity extends DebugLoggingActivity
{
	private static final String EXTRA_VIDEO_URL = "EXTRA_VIDEO_URL";
	private static final String EXTRA_VIDEO_TITLE = "EXTRA_VIDEO_TITLE";
	private static final String EXTRA_VIDEO_FILE_PATH = "EXTRA_VIDEO_FILE_PATH";
	private static final String EXTRA_VIDEO_CURRENT_POSITION = "EXTRA_VIDEO_CURRENT_POSITION";
	private static final String VIDEO_COMPLETE_ANALYTICS_KEY = "videoComplete";


	private VideoView videoView;
	/**
	 * Position in milliseconds, as returned by getCurrentPosition; 0 means play from the start.
	 */
	private int currentPosition;

	public static void startWithUrl(Context context, String url, String videoName)
	{
		Intent i = new Intent(context, HowToVideoPlayerActivity.class);
		i.putExtra(EXTRA_VIDEO_URL, url);
		i.putExtra(EXTRA_VIDEO_TITLE, videoName);
		context.startActivity(i);
	}

	public static void startWithFilePath(Context context, String filePath, String videoName)
	{
		Intent i = new Intent(context, HowToVideoPlayerActivity.class);
		i.putExtra(EXTRA_VIDEO_FILE_PATH, filePath);
		i.putExtra(EXTRA_VIDEO_TITLE, videoName);
		context.startActivity(i);
	}


	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		setContentView(R.layout.activity_video_player);

		// Declares no interest in connectivity updates, and ignores any change it is told about.
		connectivityCallback = new ConnectivityCallback()
		{
			@Override
			public void connectionChanged(boolean isConnected)
			{
			}

			@Override
			public boolean interestedInConnectivityUpdates()
			{
				return false;
			}
		};

		// The view with id youtube_view in activity_video_player is a VideoView.
		videoView = (VideoView) findViewById(R.id.youtube_view);

		Intent intent = getIntent();
		final String movieURL = intent.getStringExtra(EXTRA_VIDEO_URL);
		final String movieFilePath = intent.getStringExtra(EXTRA_VIDEO_FILE_PATH);
		final String videoName = intent.getStringExtra(EXTRA_VIDEO_TITLE);

		// Restores the position written in onSaveInstanceState; a fresh launch starts at 0.
		if (savedInstance != null)
		{
			currentPosition = savedInstance.getInt(EXTRA_VIDEO_CURRENT_POSITION);
		}
		else
		{
			currentPosition = 0;
		}

		if (videoView != null)
		{
			MediaController mediaController = new MediaController(this);
			// When both extras are present the URL wins; when neither is present no source is set.
			String path = movieURL != null ? movieURL : movieFilePath;
			if (path != null)
			{
				videoView.setVideoURI(Uri.parse(path));
			}
			// Linking the controller to the VideoView lets its play, pause and seek buttons drive
			// playback.
			mediaController.setMediaPlayer(videoView);
			videoView.setMediaController(mediaController);
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mediaPlayer)
				{
					AnalyticsUtil.adobeTrackAction("videoComplete", true, VIDEO_COMPLETE_ANALYTICS_KEY, videoName + " | Complete", null);
					finish();
				}
			});
		}
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// Playback starts first and then seeks; a position of 0 skips the seek. For example,
		// pausing at 42000 ms and rotating restores 42000 and seeks there.
		videoView.start();
		if (currentPosition > 0)
		{
			videoView.seekTo(currentPosition);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Captured on every pause, so both onSaveInstanceState and a later onStart in the same
		// instance resume from this point.
		currentPosition = videoView.getCurrentPosition();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(EXTRA_VIDEO_CURRENT_POSITION, currentPosition);
	}

}
