package com.garmera.sabyangambus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored playback settings.
 */
public final class PodcastPreferences
{
	private static final String PREFERENCES_NAME = "com.garmera.sabyangambus.PodcastPreferences";
	private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences()
	{
	}

	/**
	 * Returns the stored player type, or STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		SharedPreferences prefs =
			context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException when the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
