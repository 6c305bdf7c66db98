/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
 * registry serves: the activity base that YouTubePlayerView needs. It keeps the players' saved
 * state (the video each one was given) across recreation. No playback.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.os.Bundle;

public class YouTubeBaseActivity extends Activity
{
	private static final String KEY_PLAYER_VIEW_STATE = "YouTubeBaseActivity.KEY_PLAYER_VIEW_STATE";

	private Bundle playerViewState;
	private YouTubePlayerView playerView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		playerViewState = savedInstanceState != null ? savedInstanceState.getBundle(KEY_PLAYER_VIEW_STATE) : null;
	}

	/** Called by YouTubePlayerView.initialize: the state saved for it before recreation, if any. */
	Bundle attachPlayerView(YouTubePlayerView view)
	{
		playerView = view;
		Bundle state = playerViewState;
		playerViewState = null;
		return state;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (playerView != null)
		{
			outState.putBundle(KEY_PLAYER_VIEW_STATE, playerView.saveState());
		}
	}
}
