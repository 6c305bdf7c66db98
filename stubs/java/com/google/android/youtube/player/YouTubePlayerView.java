/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
 * registry serves: a view that shows which video it was given, in words. No playback: a loaded
 * video reports onLoading and onLoaded, never onVideoStarted or onVideoEnded.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider
{
	private static final String KEY_VIDEO_ID = "video_id";

	private final TextView label;
	private String videoId;
	private YouTubePlayer.PlayerStyle style = YouTubePlayer.PlayerStyle.DEFAULT;

	public YouTubePlayerView(Context context)
	{
		this(context, null);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		show(null);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener)
	{
		if (TextUtils.isEmpty(developerKey))
		{
			listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
			return;
		}
		Bundle state = getContext() instanceof YouTubeBaseActivity
				? ((YouTubeBaseActivity) getContext()).attachPlayerView(this) : null;
		if (state != null)
		{
			show(state.getString(KEY_VIDEO_ID));
		}
		listener.onInitializationSuccess(this, new Player(), state != null);
	}

	Bundle saveState()
	{
		Bundle state = new Bundle();
		state.putString(KEY_VIDEO_ID, videoId);
		return state;
	}

	private void show(String id)
	{
		videoId = id;
		label.setText(id == null ? "YouTube player: no video" : "YouTube video: " + id + " (" + style + " style)");
	}

	private class Player implements YouTubePlayer
	{
		private PlayerStateChangeListener listener;

		@Override
		public void loadVideo(final String id)
		{
			show(id);
			// Events come after the call returns, as from the real player, so that a listener
			// set right after loadVideo hears them.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener == null)
					{
						return;
					}
					if (TextUtils.isEmpty(id))
					{
						listener.onError(ErrorReason.NOT_PLAYABLE);
						return;
					}
					listener.onLoading();
					listener.onLoaded(id);
				}
			});
		}

		@Override
		public void setPlayerStyle(PlayerStyle playerStyle)
		{
			style = playerStyle;
			show(videoId);
		}

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener stateListener)
		{
			listener = stateListener;
		}
	}
}
