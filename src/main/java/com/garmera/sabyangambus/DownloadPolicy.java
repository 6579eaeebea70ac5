package com.garmera.sabyangambus;

import android.app.ActivityThread;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's download settings, kept in the default shared preferences; a setting never written
 * is on. The callers ask without a Context, so the application's own is used.
 */
public final class DownloadPolicy
{
	private DownloadPolicy()
	{
	}

	/**
	 * Read anew on every call, so a changed setting counts at the next question.
	 */
	private static boolean isSet(String key)
	{
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(ActivityThread.currentApplication());
		return prefs.getBoolean(key, true);
	}

	/**
	 * Whether the cache may download and delete files at all.
	 */
	public static boolean isAllowed()
	{
		return isSet("downloads_allowed");
	}

	/**
	 * Whether a cached file may stand in for the stream; when not, cached files count as absent.
	 */
	public static boolean isStreamingAllowed()
	{
		return isSet("streaming_allowed");
	}

	/**
	 * Whether queued downloads are started.
	 */
	public static boolean isCachingEnabled()
	{
		return isSet("caching_enabled");
	}
}
