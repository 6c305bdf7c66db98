/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
 * registry serves: the player a YouTubePlayerView hands out, with the listeners and values
 * its callers use. No playback.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer
{
	void loadVideo(String videoId);

	void setPlayerStyle(PlayerStyle style);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	enum PlayerStyle
	{
		DEFAULT
	}

	enum ErrorReason
	{
		NOT_PLAYABLE
	}

	interface Provider
	{
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener
	{
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlayerStateChangeListener
	{
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}
}
