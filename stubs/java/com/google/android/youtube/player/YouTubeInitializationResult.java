/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no
 * registry serves: why a YouTubePlayerView could not be initialised.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult
{
	DEVELOPER_KEY_INVALID
}
